/*
 * A stand-in for the app's hosted backend at project.example, which can't be had here: a TLS
 * server on 127.0.0.1:443 (stubs/hosts and the trust store be.p12 point the test JVM at it) that
 * serves only the calls the app makes: the refresh-token grant, the REST read of docs by cid,
 * the realtime websocket with postgres_changes on docs, and the crashlog function. Tests play
 * the partner through session() and write().
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;

public class Backend implements Closeable {
	final SSLServerSocket ss;
	// refresh and access tokens, each to its user; a refresh token is used once
	final Map<String, String> rts = new HashMap<>(), ats = new HashMap<>();
	final Map<String, JSONObject> docs = new LinkedHashMap<>();
	final List<Ws> socks = new CopyOnWriteArrayList<>();
	/** Each crash report posted, as its x-diag header, a new line and the body. */
	public final List<String> crashes = new CopyOnWriteArrayList<>();

	public Backend() throws Exception {
		char[] pw = "backend".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/be.p12")) { ks.load(in, pw); }
		KeyManagerFactory kf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kf.init(ks, pw);
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(kf.getKeyManagers(), null, null);
		ss = (SSLServerSocket) sc.getServerSocketFactory().createServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress("127.0.0.1", 443));
		Thread t = new Thread(() -> {
			try { for (;;) { Socket s = ss.accept(); new Thread(() -> serve(s)).start(); } } catch (Exception closed) {}
		});
		t.setDaemon(true);
		t.start();
	}

	/** Signs a user in: the refresh token of a new session. */
	public String session(String uid) { return token(rts, uid); }

	/** A doc written by a user: stored, and sent to each socket joined on its cid. */
	public void write(String uid, String cid, String id) throws Exception {
		JSONObject row = new JSONObject().put("id", id).put("cid", cid)
			.put("data", new JSONObject().put("from", uid)).put("updated_at", Instant.now().toString());
		String type;
		synchronized (this) { type = docs.put(id, row) == null ? "INSERT" : "UPDATE"; }
		for (Ws w : socks) if (cid.equals(w.cid)) w.send(1, new JSONObject().put("topic", w.topic).put("event", "postgres_changes")
			.put("payload", new JSONObject().put("ids", new JSONArray().put(1)).put("data", new JSONObject().put("schema", "public")
				.put("table", "docs").put("type", type).put("commit_timestamp", row.get("updated_at")).put("record", row))).toString());
	}

	/** How many sockets have joined a channel. */
	public int joined() {
		int n = 0;
		for (Ws w : socks) if (w.cid != null) n++;
		return n;
	}

	/** Stops serving; open sockets get a close frame (1001, going away). */
	@Override public void close() {
		for (Ws w : socks) try { w.send(8, "\u0003\u00e9"); w.s.close(); } catch (Exception e) {}
		try { ss.close(); } catch (Exception e) {}
	}

	void serve(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			StringBuilder b = new StringBuilder();
			while (!b.toString().endsWith("\r\n\r\n")) { int c = in.read(); if (c < 0) return; b.append((char) c); }
			String[] ls = b.toString().split("\r\n"), rl = ls[0].split(" ");
			Map<String, String> h = new HashMap<>();
			for (int i = 1; i < ls.length; i++) { int k = ls[i].indexOf(':'); h.put(ls[i].substring(0, k).trim().toLowerCase(), ls[i].substring(k + 1).trim()); }
			String path = rl[1];
			if ("websocket".equalsIgnoreCase(h.get("upgrade"))) { ws(s, in, h.get("sec-websocket-key")); return; }
			byte[] body = new byte[Integer.parseInt(h.getOrDefault("content-length", "0"))];
			in.readFully(body);
			String at = h.getOrDefault("authorization", "").replace("Bearer ", "");
			int code = 200;
			String out;
			if (rl[0].equals("POST") && path.equals("/auth/v1/token?grant_type=refresh_token")) {
				String uid;
				synchronized (this) { uid = rts.remove(new JSONObject(new String(body, "UTF-8")).optString("refresh_token")); }
				if (uid == null) { code = 400; out = "{\"error\":\"invalid_grant\"}"; }
				else out = new JSONObject().put("access_token", token(ats, uid)).put("token_type", "bearer")
					.put("expires_in", 3600).put("refresh_token", token(rts, uid)).toString();
			} else if (rl[0].equals("GET") && path.startsWith("/rest/v1/docs?")) {
				String cid = null;
				for (String q : path.substring(14).split("&")) if (q.startsWith("cid=eq.")) cid = URLDecoder.decode(q.substring(7), "UTF-8");
				JSONArray rows = new JSONArray();
				synchronized (this) {
					if (!ats.containsKey(at)) code = 401;
					else for (JSONObject r : docs.values()) if (r.getString("cid").equals(cid)) rows.put(r);
				}
				out = code == 200 ? rows.toString() : "{\"message\":\"JWT expired\"}";
			} else if (rl[0].equals("POST") && path.equals("/functions/v1/crashlog")) {
				crashes.add(h.get("x-diag") + "\n" + new String(body, "UTF-8"));
				out = "{}";
			} else { code = 404; out = "{}"; }
			byte[] o = out.getBytes("UTF-8");
			OutputStream os = s.getOutputStream();
			os.write(("HTTP/1.1 " + code + " X\r\nContent-Type: application/json\r\nContent-Length: " + o.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
			os.write(o);
			os.flush();
		} catch (Exception e) {
		} finally { try { s.close(); } catch (Exception e) {} }
	}

	synchronized String token(Map<String, String> m, String uid) {
		String t = UUID.randomUUID().toString();
		m.put(t, uid);
		return t;
	}

	// the realtime socket: Phoenix messages in text frames, masked from the client
	void ws(Socket s, DataInputStream in, String key) throws Exception {
		String acc = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
			.digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC11B85").getBytes("UTF-8")));
		Ws w = new Ws(s);
		w.os.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: " + acc + "\r\n\r\n").getBytes("UTF-8"));
		socks.add(w);
		try {
			for (;;) {
				int b0 = in.readUnsignedByte(), b1 = in.readUnsignedByte(), op = b0 & 0x0f;
				long len = b1 & 0x7f;
				if (len == 126) len = in.readUnsignedShort();
				else if (len == 127) len = in.readLong();
				byte[] m = new byte[4], d = new byte[(int) len];
				if ((b1 & 0x80) != 0) in.readFully(m);
				in.readFully(d);
				for (int i = 0; i < d.length; i++) d[i] ^= m[i % 4];
				if (op == 8) return;
				if (op == 9) { w.send(10, new String(d, "ISO-8859-1")); continue; }
				if (op != 1) continue;
				JSONObject msg = new JSONObject(new String(d, "UTF-8")), p = msg.optJSONObject("payload"), r = new JSONObject().put("status", "ok");
				if ("phx_join".equals(msg.optString("event"))) {
					boolean ok;
					synchronized (this) { ok = ats.containsKey(p.optString("access_token")); }
					JSONArray pc = p.getJSONObject("config").optJSONArray("postgres_changes");
					String f = pc == null ? "" : pc.getJSONObject(0).optString("filter");
					if (!ok || !f.startsWith("cid=eq.")) r.put("status", "error").put("response", new JSONObject().put("reason", "unauthorized"));
					else { w.topic = msg.getString("topic"); w.cid = f.substring(7); r.put("response", new JSONObject().put("postgres_changes", pc)); }
				}
				// joins and heartbeats alike are answered by phx_reply
				w.send(1, new JSONObject().put("topic", msg.optString("topic")).put("event", "phx_reply").put("payload", r)
					.put("ref", msg.opt("ref")).toString());
			}
		} catch (Exception gone) {
		} finally { socks.remove(w); s.close(); }
	}

	static class Ws {
		final Socket s;
		final OutputStream os;
		volatile String topic, cid;
		Ws(Socket s) throws Exception { this.s = s; os = s.getOutputStream(); }

		// server frames go unmasked; ISO-8859-1 carries control payloads byte for byte
		synchronized void send(int op, String text) throws Exception {
			byte[] d = text.getBytes(op == 1 ? "UTF-8" : "ISO-8859-1");
			ByteArrayOutputStream f = new ByteArrayOutputStream();
			f.write(0x80 | op);
			if (d.length < 126) f.write(d.length);
			else if (d.length < 65536) { f.write(126); f.write(d.length >> 8); f.write(d.length & 0xff); }
			else { f.write(127); for (int i = 56; i >= 0; i -= 8) f.write((int) ((long) d.length >> i)); }
			f.write(d);
			os.write(f.toByteArray());
			os.flush();
		}
	}
}
