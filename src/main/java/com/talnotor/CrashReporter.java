/*
 * Installs a process-wide uncaught-exception handler from a content provider's onCreate, which
 * runs early at process start, and then initializes Firebase. On a crash the handler saves the
 * device line and stack trace under "crash" in the "r" preferences. It also posts them as JSON to
 * a crash-log endpoint from a helper thread and waits up to six seconds before passing the error
 * on. Firebase init failures go to reportInit, which posts without waiting, and the provider's
 * data methods return null or zero.
 */
package com.talnotor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.FirebaseApp;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class CrashReporter extends ContentProvider {
	@Override public boolean onCreate() {
		final Context ctx = getContext();
		// Captured before the handler is replaced, so the chain can still reach the earlier
		// handler; it is null when none was set.
		final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override public void uncaughtException(Thread t, final Throwable e) {
				try {
					final StringWriter sw = new StringWriter();
					e.printStackTrace(new PrintWriter(sw));
					// Written first and separately: a preferences failure is swallowed so the post
					// below still runs.
					try {
						ctx.getSharedPreferences("r", Context.MODE_PRIVATE).edit()
							.putString("crash", Build.MANUFACTURER + " " + Build.MODEL + " sdk" + Build.VERSION.SDK_INT + " sb0.15\n" + sw.toString())
							.apply();
					} catch (Exception ignored) {}
					// block until the report is posted (or 6s cap)
					Thread poster = new Thread(new Runnable() { @Override public void run() {
						try {
							JSONObject j = new JSONObject();
							j.put("t",
								Build.MANUFACTURER + " " + Build.MODEL + " sdk" + Build.VERSION.SDK_INT + " sb0.15");
							j.put("e", sw.toString());
							HttpURLConnection c = (HttpURLConnection) new URL(
								"https://project.example/functions/v1/crashlog")
								.openConnection();
							c.setRequestMethod("POST");
							c.setRequestProperty("Content-Type", "application/json");
							c.setRequestProperty("x-diag", "YOUR_DIAG_KEY");
							c.setConnectTimeout(5000);
							c.setReadTimeout(5000);
							c.setDoOutput(true);
							c.getOutputStream().write(j.toString().getBytes("UTF-8"));
							// Reading the response code makes the request go out and finish before
							// disconnect.
							c.getResponseCode();
							c.disconnect();
						} catch (Exception ignored) {}
					}});
					poster.start();
					// join caps the wait at 6000 ms, so a slow or unreachable server delays the
					// crash by at most about six seconds.
					poster.join(6000);
				} catch (Exception ignored) {}
				// hand over to the previous handler so the system crash flow still runs
				if (prev != null) prev.uncaughtException(t, e);
				else { android.os.Process.killProcess(android.os.Process.myPid()); System.exit(10); }
			}
		});
		// init Firebase after the handler is installed; failures are reported
		try {
			FirebaseApp.initializeApp(ctx);
		} catch (Throwable fe) {
			reportInit(fe);
		}
		// Returning true marks the provider as loaded even when Firebase init failed.
		return true;
	}

	// reports a Firebase init failure to the crash log
	static void reportInit(final Throwable e) {
		try {
			final StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			JSONObject j = new JSONObject();
			j.put("t", "finit " + Build.MODEL + " sdk" + Build.VERSION.SDK_INT);
			j.put("e", sw.toString());
			final HttpURLConnection c = (HttpURLConnection) new URL(
				"https://project.example/functions/v1/crashlog").openConnection();
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "application/json");
			c.setRequestProperty("x-diag", "YOUR_DIAG_KEY");
			c.setConnectTimeout(5000);
			c.setReadTimeout(5000);
			c.setDoOutput(true);
			// The connection is set up on the caller's thread, but the write and the response wait
			// run on a new thread, so onCreate does not wait for the post.
			final byte[] body = j.toString().getBytes("UTF-8");
			new Thread(new Runnable() { @Override public void run() {
				try {
					c.getOutputStream().write(body);
					c.getResponseCode();
					c.disconnect();
				} catch (Exception ignored) {}
			}}).start();
		} catch (Exception ignored) {}
	}
	@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
	@Override public String getType(Uri u) { return null; }
	@Override public Uri insert(Uri u, ContentValues v) { return null; }
	@Override public int delete(Uri u, String s, String[] a) { return 0; }
	@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
