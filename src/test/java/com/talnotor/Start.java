package com.talnotor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.Arrays;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Starts the app in its host: Robolectric launches Main as the launcher would, and this prints what
// the screen holds and what the launch set going. Its name keeps it out of the test run (see README).
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test public void main() throws Exception {
		Application a = RuntimeEnvironment.getApplication();
		Main m = Robolectric.buildActivity(Main.class).setup().get();
		String page = new Scanner(a.getAssets().open("index.html")).useDelimiter("\\A").next();
		Intent live = shadowOf(a).getNextStartedService();
		System.out.println("title bar: " + m.getTitle());
		System.out.println("page: " + shadowOf(m.wv).getLastLoadedUrl() + ", showing: " + page.replaceAll("(?s)<script.*</script>|<[^>]+>", "").trim());
		System.out.println("asks for: " + Arrays.toString(shadowOf(m).getLastRequestedPermission().requestedPermissions));
		System.out.println("in the foreground: " + Main.fg + "; Live: " + (live == null ? "not started, no session stored" : "started"));
	}
}
