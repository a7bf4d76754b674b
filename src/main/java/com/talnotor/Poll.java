package com.talnotor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

// One poll of the couple's docs over the backend's REST API, and the session's access token.
public class Poll {
	static final String API = "https://project.example", KEY = "YOUR_SUPABASE_ANON_KEY";
	boolean quiet;

	/**
	 * Keeps the latest line for each key with its time in prefs "r". Never throws: receivers call
	 * it from their catch blocks.
	 */
	static void dbg(Context c, String k, String m) {
		try {
			c.getSharedPreferences("r", Context.MODE_PRIVATE).edit().putString(k, System.currentTimeMillis() + " " + m).apply();
			Log.i("ls", k + " " + m);
		} catch (Exception ignored) {}
	}

	/**
	 * synchronized because refresh tokens rotate: two refreshes with one rt would lose the session.
	 */
	static synchronized String token(Context c) {
		SharedPreferences s = c.getSharedPreferences("r", Context.MODE_PRIVATE);
		String rt = s.getString("rt", "");
		if (rt.isEmpty()) return "";
		// the stored token serves until a minute before it expires
		if (s.getLong("ax", 0) > System.currentTimeMillis() + 60000) return s.getString("at", "");
		try {
			JSONObject j = new JSONObject(req("POST", "/auth/v1/token?grant_type=refresh_token", null,
				new JSONObject().put("refresh_token", rt).toString()));
			String at = j.getString("access_token");
			s.edit().putString("at", at).putString("rt", j.getString("refresh_token"))
				.putLong("ax", System.currentTimeMillis() + j.getLong("expires_in") * 1000).commit();
			return at;
		} catch (Exception e) { dbg(c, "d_err", "token " + e); return ""; }
	}

	static String req(String method, String path, String tk, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(API + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("apikey", KEY);
		if (tk != null) c.setRequestProperty("Authorization", "Bearer " + tk);
		c.setConnectTimeout(10000);
		c.setReadTimeout(10000);
		if (body != null) {
			c.setRequestProperty("Content-Type", "application/json");
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes("UTF-8"));
		}
		try {
			if (c.getResponseCode() != 200) throw new IOException(method + " " + path + ": " + c.getResponseCode());
			return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		} finally { c.disconnect(); }
	}

	void work(Context c) throws Exception {
		SharedPreferences s = c.getSharedPreferences("r", Context.MODE_PRIVATE);
		String cid = s.getString("cid", ""), uid = s.getString("uid", "");
		if (cid.isEmpty()) return;
		// token gives "" when signed out (no rt)
		String tk = token(c);
		if (tk.isEmpty()) return;
		JSONArray rows = new JSONArray(req("GET", "/rest/v1/docs?select=id,data,updated_at&cid=eq." + URLEncoder.encode(cid, "UTF-8"), tk, null));
		// "seen" maps each doc to the updated_at last polled, so each change alerts once
		JSONObject seen = new JSONObject(s.getString("seen", "{}"));
		boolean partner = false;
		for (int i = 0; i < rows.length(); i++) {
			JSONObject r = rows.getJSONObject(i), d = r.optJSONObject("data");
			String id = r.getString("id"), at = r.optString("updated_at");
			if (at.equals(seen.optString(id, null))) continue;
			seen.put(id, at);
			if (!(d == null ? "" : d.optString("from", "")).equals(uid)) partner = true;
		}
		s.edit().putString("seen", seen.toString()).commit();
		if (partner && !quiet) alert(c);
	}

	static void alert(Context c) {
		NotificationManager m = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) m.createNotificationChannel(new NotificationChannel("partner", "Partner's news", NotificationManager.IMPORTANCE_HIGH));
		PendingIntent pi = PendingIntent.getActivity(c, 2, new Intent(c, Main.class), PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(c, "partner") : new Notification.Builder(c);
		b.setSmallIcon(android.R.drawable.btn_star_big_on).setContentTitle("Lovers Streak").setContentText("Your partner wrote to you")
			.setContentIntent(pi).setAutoCancel(true);
		m.notify(2, b.build());
	}
}
