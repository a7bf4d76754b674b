/*
 * Reacts to each push message by running one Poll.work pass with quiet cleared, skipped while
 * Main.fg is set, and stores each new messaging token under "fcm" in the "r" preferences.
 */
package com.talnotor;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FcmService extends FirebaseMessagingService {
	@Override public void onMessageReceived(RemoteMessage msg) {
		try { Poll.dbg(this, "d_fcm", "push"); } catch (Exception ignored) {}
		if (Main.fg) return;
		try {
			Poll p = new Poll();
			p.quiet = false; // a received signal always alerts
			p.work(this);
		} catch (Exception e) {
			try { Poll.dbg(this, "d_err", "fcm " + e); } catch (Exception ignored) {}
		}
	}
	@Override public void onNewToken(String t) {
		try { getSharedPreferences("r", MODE_PRIVATE).edit().putString("fcm", t).apply(); Poll.dbg(this, "d_fcm", "token"); } catch (Exception ignored) {}
	}
}
