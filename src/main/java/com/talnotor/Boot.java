/*
 * Starts the Live service from a broadcast, but only when both "rt" and "cid" are stored in the
 * "r" preferences; any failure is logged through Poll.dbg instead of thrown.
 */
package com.talnotor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public class Boot extends BroadcastReceiver {
	@Override
	public void onReceive(Context ctx, Intent in) {
		try {
			// start the live service only once the stored session values are set
			SharedPreferences s = ctx.getSharedPreferences("r", Context.MODE_PRIVATE);
			if (s.getString("rt", "").isEmpty() || s.getString("cid", "").isEmpty()) return;
			Intent svc = new Intent(ctx, Live.class);
			// API 26 and later need a foreground start, which Live answers with startForeground.
			if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(svc);
			else ctx.startService(svc);
			Poll.dbg(ctx, "d_svc", "started by boot/update");
		} catch (Exception e) {
			Poll.dbg(ctx, "d_err", "boot " + e);
		}
	}
}
