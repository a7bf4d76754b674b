package com.talnotor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

// The app's jobs that need no backend, each reached as the manifest joins it.
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	final Application a = RuntimeEnvironment.getApplication();
	final SharedPreferences r = a.getSharedPreferences("r", 0);

	void send(Intent i) { a.sendBroadcast(i); shadowOf(Looper.getMainLooper()).idle(); }

	@Test public void bootStartsLiveOnlyWithTheSessionStored() {
		r.edit().putString("rt", "x").putString("cid", "").commit();
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(a).getNextStartedService());
		r.edit().putString("cid", "c1").commit();
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(Live.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
	}

	@Test public void reminderTakesStoredTextOrDefaults() {
		NotificationManager nm = a.getSystemService(NotificationManager.class);
		send(new Intent(a, Rcv.class));
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals("Lovers Streak", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("", n.extras.getString(Notification.EXTRA_TEXT));
		r.edit().putString("t", "Hi").putString("x", "Day 3").commit();
		send(new Intent(a, Rcv.class));
		n = shadowOf(nm).getNotification(1);
		assertEquals("Hi", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Day 3", n.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test public void installConfirmsAsNewTaskAndReportsCleanedFailure() {
		Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
		send(new Intent(a, InstallRcv.class).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
			.putExtra(Intent.EXTRA_INTENT, confirm));
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(confirm.getAction(), started.getAction());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		Main m = Robolectric.buildActivity(Main.class).setup().get();
		send(new Intent(a, InstallRcv.class).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
			.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "it's <bad>');x('"));
		assertEquals("updErr('its badx')", shadowOf(m.wv).getLastEvaluatedJavascript());
	}

	@Test public void widgetShowsStreakOnlyWithPlusAndOpensMain() {
		ShadowAppWidgetManager w = shadowOf(android.appwidget.AppWidgetManager.getInstance(a));
		int id = w.createWidget(Widget.class, R.layout.widget);
		View v = w.getViewFor(id);
		assertEquals("❤", ((TextView) v.findViewById(R.id.wn)).getText().toString());
		assertEquals("Lovers Streak Plus", ((TextView) v.findViewById(R.id.wl)).getText().toString());
		// only a purchase sets plus; the test stands in for it
		a.getSharedPreferences("w", 0).edit().putInt("plus", 1).putInt("s", 12).commit();
		Widget.upd(a);
		v = w.getViewFor(id);
		assertEquals("❤ 12", ((TextView) v.findViewById(R.id.wn)).getText().toString());
		assertEquals("Lovers Streak", ((TextView) v.findViewById(R.id.wl)).getText().toString());
		v.findViewById(R.id.wroot).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Main.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test public void toneWritesWavAndLoopsUntilStopped() throws Exception {
		File f = Tone.wav(a, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(4700, 0));
		assertTrue(Tone.play(a, 0));
		assertEquals(44 + 103635 * 2, f.length());
		assertEquals("RIFF", new String(java.nio.file.Files.readAllBytes(f.toPath()), 0, 4, "US-ASCII"));
		assertTrue(Tone.mp.isPlaying() && Tone.mp.isLooping());
		android.media.MediaPlayer p = Tone.mp;
		Tone.stop();
		assertNull(Tone.mp);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
	}

	@Test public void mainShowsPageRunsScriptsWhileOpen() throws Exception {
		ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
		Main m = c.get();
		assertTrue(Main.fg);
		assertEquals("file:///android_asset/index.html", shadowOf(m.wv).getLastLoadedUrl());
		assertTrue(new Scanner(a.getAssets().open("index.html")).useDelimiter("\\A").next().contains("function updErr(m)"));
		assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(m).getLastRequestedPermission().requestedPermissions[0]);
		Main.js("updErr('x')");
		assertEquals("updErr('x')", shadowOf(m.wv).getLastEvaluatedJavascript());
		c.pause().stop().destroy();
		assertFalse(Main.fg);
		Main.js("updErr('y')");
		assertEquals("updErr('x')", shadowOf(m.wv).getLastEvaluatedJavascript());
	}

	@Test public void newPushTokenIsStored() {
		Robolectric.setupService(FcmService.class).onNewToken("t1");
		assertEquals("t1", r.getString("fcm", ""));
	}
}
