/*
 * Runs a foreground service whose single worker loops while "rt" and "cid" are stored. It idles
 * while Main.fg is set; otherwise it opens a websocket through stream, and when that yields
 * nothing it runs a Poll.work pass and waits 20 s. The static run flag and th reference are shared
 * by the worker, onStartCommand and onDestroy, so an old loop sees a stop or replacement on its
 * next check.
 */
package com.talnotor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Foreground service: while the app is not in the foreground, hold a realtime
// socket on docs changes; fall back to a poll every 20s when the socket fails.
public class Live extends Service {
	/**
	 * Cleared by onDestroy and by a worker that ends; both the worker loop and the stream loop
	 * test it.
	 */
	static volatile boolean run = false;
	// static so a worker left from a destroyed instance sees that a newer one has replaced it
	static volatile Thread th;
	static final SecureRandom RND = new SecureRandom();

	@Override public IBinder onBind(Intent i) { return null; }

	@Override public int onStartCommand(Intent i, int f, int id) {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26)
			nm.createNotificationChannel(new NotificationChannel("live", "Live connection", NotificationManager.IMPORTANCE_MIN));
		PendingIntent tap = PendingIntent.getActivity(this, 3, new Intent(this, Main.class),
			PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, "live") : new Notification.Builder(this);
		b.setSmallIcon(android.R.drawable.btn_star_big_on).setContentTitle("Lovers Streak")
			.setContentText("Live: listening for your partner").setContentIntent(tap).setOngoing(true);
		try {
			if (Build.VERSION.SDK_INT >= 29) startForeground(7, b.build(),
				Build.VERSION.SDK_INT >= 34 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING : ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
			else startForeground(7, b.build());
		} catch (Exception e) {
			// the foreground start can be refused; give up
			stopSelf(); return START_NOT_STICKY;
		}
		Poll.dbg(this, "d_svc", "service start");
		// Repeated start commands reuse a living worker instead of starting a second one; after
		// a stop (run cleared) a new worker takes over from one that may still be sleeping.
		if (th == null || !th.isAlive() || !run) {
			run = true;
			final Context ctx = this;
			th = new Thread(new Runnable() { public void run() {
				Poll p = new Poll();
				// Checking th on each pass makes an older worker exit as soon as a newer one is
				// assigned.
				while (run && th == Thread.currentThread()) {
					SharedPreferences s = ctx.getSharedPreferences("r", MODE_PRIVATE);
					if (s.getString("rt", "").isEmpty() || s.getString("cid", "").isEmpty()) break;
					if (Main.fg) { try { Thread.sleep(4000); } catch (Exception e) { break; } continue; }
					boolean streamed = false;
					try { streamed = stream(ctx, p, s); } catch (Exception e) { Poll.dbg(ctx, "d_err", "stream " + e); }
					// A failed or empty stream falls back to a poll every 20 s; after a stream
					// that delivered messages the worker reconnects after 1.5 s.
					if (!streamed) {
						try { p.quiet = Main.fg; p.work(ctx); } catch (Exception e) { Poll.dbg(ctx, "d_err", "work " + e); }
						try { Thread.sleep(20000); } catch (Exception e) { break; }
					} else {
						try { Thread.sleep(1500); } catch (Exception e) { break; }
					}
				}
				// Reached when session values are cleared, run is false, a sleep is
				// interrupted, or a newer worker took over (which keeps run and the service).
				if (th == Thread.currentThread()) { run = false; stopSelf(); }
			}});
			th.start();
		}
		return START_STICKY;
	}

	/**
	 * Builds one client frame: FIN set, the given opcode, the mask bit, and a random 4-byte mask
	 * XORed over the payload, since client frames must be masked. Lengths up to 125 fit in the
	 * second byte; larger ones use the 126 marker plus a 16-bit length, e.g. 300 bytes writes
	 * 0xFE, 0x01, 0x2C.
	 */
	static void wsSend(OutputStream os, int op, byte[] data) throws Exception {
		int len = data.length;
		ByteArrayOutputStream fr = new ByteArrayOutputStream();
		fr.write(0x80 | op);
		if (len < 126) fr.write(0x80 | len);
		else { fr.write(0x80 | 126); fr.write(len >> 8); fr.write(len & 0xff); }
		byte[] m = new byte[4]; RND.nextBytes(m);
		fr.write(m);
		for (int i = 0; i < len; i++) fr.write(data[i] ^ m[i % 4]);
		os.write(fr.toByteArray());
		os.flush();
	}

	/**
	 * Reads exactly n bytes into b, looping over short reads; end of stream before n bytes throws
	 * EOFException.
	 */
	static void rf(InputStream is, byte[] b, int n) throws Exception {
		int o = 0; while (o < n) { int r = is.read(b, o, n - o); if (r < 0) throw new EOFException(); o += r; }
	}

	// returns true if any message came over the socket, false on hard fail
	static boolean stream(final Context ctx, Poll poll, SharedPreferences s) throws Exception {
		String cid = s.getString("cid", ""), uid = s.getString("uid", "");
		String tk = Poll.token(ctx);
		if (tk.isEmpty() || cid.isEmpty()) return false;
		long t0 = System.currentTimeMillis(), lastWork = t0, lastBeat = t0;
		// Drops the first 8 characters of Poll.API to get the host name used for the socket and
		// the Host header.
		String host = Poll.API.substring(8);
		SSLSocket sk =
			(SSLSocket) SSLSocketFactory.getDefault().createSocket(host, 443);
		sk.setSoTimeout(20000);
		OutputStream os = sk.getOutputStream();
		InputStream is = sk.getInputStream();
		try {
			sk.startHandshake();
			// A raw SSLSocket does not check the host name itself, so the default HTTPS verifier
			// is applied to the session after the handshake.
			if (!javax.net.ssl.HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sk.getSession()))
				throw new javax.net.ssl.SSLPeerUnverifiedException("hostname mismatch: " + host);
			byte[] k = new byte[16]; RND.nextBytes(k);
			String key = Base64.encodeToString(k, Base64.NO_WRAP);
			String hs = "GET /realtime/v1/websocket?apikey=" + Poll.KEY + "&vsn=1.0.0 HTTP/1.1\r\n"
				+ "Host: " + host + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
				+ "Sec-WebSocket-Key: " + key + "\r\nSec-WebSocket-Version: 13\r\n\r\n";
			os.write(hs.getBytes("UTF-8")); os.flush();
			StringBuilder hr = new StringBuilder();
			// Reads the HTTP reply byte by byte up to the blank line; a reply over 4000 characters
			// or a closed stream counts as a hard fail.
			for (;;) { int c = is.read(); if (c < 0) return false; hr.append((char) c);
				if (hr.length() > 4000) return false; if (hr.toString().endsWith("\r\n\r\n")) break; }
			// Only a 101 status means the upgrade to websocket was accepted.
			if (!hr.toString().contains(" 101")) return false;
			// Joins the realtime:ls topic, asking for every change to public.docs rows whose cid
			// equals the stored one, with the token as access_token.
			JSONObject join = new JSONObject()
				.put("topic", "realtime:ls").put("event", "phx_join").put("ref", "1").put("join_ref", "1")
				.put("payload", new JSONObject().put("access_token", tk)
					.put("config", new JSONObject().put("postgres_changes", new JSONArray()
						.put(new JSONObject().put("event", "*").put("schema", "public").put("table", "docs")
							.put("filter", "cid=eq." + cid)))));
			wsSend(os, 1, join.toString().getBytes("UTF-8"));
			Poll.dbg(ctx, "d_str", "stream connected");
			boolean got = false;
			// A session ends after 2,700,000 ms (45 minutes), when Main.fg gets set, or when this
			// worker is stopped or replaced; the outer loop then reconnects.
			while (run && th == Thread.currentThread() && !Main.fg && System.currentTimeMillis() - t0 < 2700000L) {
				if (System.currentTimeMillis() - lastWork > 600000L) { // periodic safety-net poll
					lastWork = System.currentTimeMillis();
					try { poll.quiet = false; poll.work(ctx); } catch (Exception e) { Poll.dbg(ctx, "d_err", "safety " + e); }
				}
				// A heartbeat every 25 s keeps the channel alive; the 20 s read timeout lets this
				// check run even when nothing arrives.
				if (System.currentTimeMillis() - lastBeat > 25000L) {
					lastBeat = System.currentTimeMillis();
					wsSend(os, 1, "{\"topic\":\"phoenix\",\"event\":\"heartbeat\",\"payload\":{},\"ref\":\"h\"}".getBytes("UTF-8"));
				}
				byte[] h = new byte[2];
				try { rf(is, h, 2); } catch (SocketTimeoutException e) { continue; }
				int op = h[0] & 0x0f;
				long len = h[1] & 0x7f;
				// Extended lengths: 126 means a 16-bit length follows and 127 a 64-bit one, both
				// big-endian; e.g. bytes 0x01 0x2C give 300.
				if (len == 126) { byte[] l = new byte[2]; rf(is, l, 2);
					len = ((l[0] & 0xff) << 8) | (l[1] & 0xff); }
				else if (len == 127) { byte[] l = new byte[8]; rf(is, l, 8);
					len = 0; for (int i = 0; i < 8; i++) len = (len << 8) | (l[i] & 0xff); }
				if (len > 2000000) return got;
				byte[] data = new byte[(int) len];
				rf(is, data, (int) len);
				// Opcode 8 is close and 9 is a ping, answered with a pong carrying the same data;
				// other non-text frames are skipped.
				if (op == 8) break;
				if (op == 9) { wsSend(os, 10, data); continue; }
				if (op != 1 && op != 0) continue;
				JSONObject msg; try { msg = new JSONObject(new String(data, "UTF-8")); } catch (JSONException e) { continue; }
				if (!"postgres_changes".equals(msg.optString("event"))) { got = true; continue; }
				String who = "";
				try {
					JSONObject rec = msg.getJSONObject("payload").getJSONObject("data").optJSONObject("record");
					JSONObject d = rec == null ? null : rec.optJSONObject("data");
					who = d == null ? "" : d.optString("from", "");
				} catch (Exception e) {}
				Poll.dbg(ctx, "d_sig", "signal from " + (who.equals(uid) ? "me" : "partner"));
				// Changes whose record data has a from equal to this uid are only logged; any
				// other change triggers a Poll.work pass with quiet cleared.
				if (!who.equals(uid)) { try { poll.quiet = false; poll.work(ctx); } catch (Exception e) { Poll.dbg(ctx, "d_err", "work " + e); } }
				got = true;
			}
			return got;
		} finally { try { sk.close(); } catch (Exception e) {} }
	}

	/**
	 * Clearing run ends the worker loop and any open stream loop at their next check.
	 */
	@Override public void onDestroy() { run = false; super.onDestroy(); }
}
