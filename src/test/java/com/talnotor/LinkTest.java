package com.talnotor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Bundle;

import backend.Backend;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

// The jobs that reach the backend, run against its stand-in (stubs/backend); the tests play the partner.
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
	final Application a = RuntimeEnvironment.getApplication();
	final SharedPreferences r = a.getSharedPreferences("r", 0);
	final NotificationManager nm = a.getSystemService(NotificationManager.class);
	Backend be;

	@Before public void up() throws Exception {
		be = new Backend();
		Main.fg = false;
		r.edit().putString("rt", be.session("me")).putString("cid", "c1").putString("uid", "me").commit();
	}
	@After public void down() { be.close(); }

	boolean alerted() { return shadowOf(nm).getNotification(2) != null; }

	static void await(Callable<Boolean> c) throws Exception {
		for (int i = 0; i < 200 && !c.call(); i++) Thread.sleep(50);
		assertTrue(c.call());
	}

	@Test public void pushAlertsUnlessMainIsShown() throws Exception {
		be.write("her", "c1", "d1");
		FcmService f = Robolectric.setupService(FcmService.class);
		Main.fg = true;
		f.onMessageReceived(new RemoteMessage(new Bundle()));
		assertFalse(alerted());
		assertFalse(r.contains("seen"));
		Main.fg = false;
		f.onMessageReceived(new RemoteMessage(new Bundle()));
		assertTrue(alerted());
	}

	@Test public void liveAlertsOnPartnersWritesAndStopsWhenSignedOut() throws Exception {
		ServiceController<Live> c = Robolectric.buildService(Live.class).create().startCommand(0, 1);
		await(() -> be.joined() == 1);
		// a restart while the first worker still streams leaves one worker
		Thread old = Live.th;
		c.destroy();
		c = Robolectric.buildService(Live.class).create().startCommand(0, 1);
		await(() -> be.joined() == 2);
		be.write("her", "c1", "d1");
		await(this::alerted);
		old.join(10000);
		assertFalse(old.isAlive());
		nm.cancelAll();
		be.write("me", "c1", "d2");
		await(() -> r.getString("d_sig", "").endsWith("signal from me"));
		assertFalse(alerted());
		r.edit().remove("rt").commit();
		// the socket closes; with no session the worker ends and the service stops
		be.close();
		Live.th.join(10000);
		assertTrue(shadowOf(c.get()).isStoppedBySelf());
		assertFalse(Live.run);
	}

	@Test public void pollAlertsOncePerChangeAndQuietKeepsIt() throws Exception {
		Poll p = new Poll();
		be.write("her", "c1", "d1");
		p.work(a);
		assertEquals(Main.class.getName(), shadowOf(shadowOf(nm).getNotification(2).contentIntent).getSavedIntent().getComponent().getClassName());
		nm.cancelAll();
		p.work(a);
		assertFalse(alerted());
		be.write("her", "c1", "d1");
		p.quiet = true;
		p.work(a);
		p.quiet = false;
		p.work(a);
		assertFalse(alerted());
		be.write("me", "c1", "d2");
		p.work(a);
		assertFalse(alerted());
	}

	@Test public void tokenRefreshRotatesAndRefusedGivesEmpty() {
		String rt = r.getString("rt", ""), tk = Poll.token(a);
		assertFalse(tk.isEmpty());
		assertNotEquals(rt, r.getString("rt", ""));
		assertEquals(tk, Poll.token(a));
		// near expiry, the used refresh token is refused
		r.edit().putLong("ax", 0).putString("rt", rt).commit();
		assertEquals("", Poll.token(a));
	}

	@Test public void crashIsKeptPostedAndHandedOn() throws Exception {
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		Throwable[] got = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> got[0] = e);
		try {
			Robolectric.setupContentProvider(CrashReporter.class, "com.talnotor.crash");
			assertFalse(FirebaseApp.getApps(a).isEmpty());
			RuntimeException boom = new RuntimeException("boom");
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
			assertSame(boom, got[0]);
			assertTrue(r.getString("crash", "").contains("RuntimeException: boom"));
			assertEquals(1, be.crashes.size());
			assertTrue(be.crashes.get(0).startsWith("YOUR_DIAG_KEY\n{\"t\""));
			assertTrue(be.crashes.get(0).contains("RuntimeException: boom"));
		} finally { Thread.setDefaultUncaughtExceptionHandler(old); }
	}

	@Test public void framesAreMaskedWithTheirLengthAndShortStreamsEnd() throws Exception {
		for (int n : new int[] {5, 300}) {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			byte[] d = new byte[n];
			Live.wsSend(o, 1, d);
			byte[] f = o.toByteArray();
			int h = n < 126 ? 2 : 4;
			assertEquals(0x81, f[0] & 0xff);
			if (n < 126) assertEquals(0x80 | n, f[1] & 0xff);
			else assertArrayEquals(new byte[] {(byte) 0xfe, 1, 0x2c}, new byte[] {f[1], f[2], f[3]});
			assertEquals(h + 4 + n, f.length);
			// the payload was all zeros, so each byte is its mask byte
			for (int i = 0; i < n; i++) assertEquals(f[h + i % 4], f[h + 4 + i]);
		}
		try { Live.rf(new ByteArrayInputStream(new byte[1]), new byte[2], 2); fail(); } catch (EOFException e) {}
	}
}
