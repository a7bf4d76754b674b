/*
 * Handles package-installer status callbacks: a pending user action launches the system
 * confirmation screen in a new task, success does nothing, and any other status reaches the page
 * through Main.js as updErr with a reason.
 */
package com.talnotor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

public class InstallRcv extends BroadcastReceiver {
	@Override public void onReceive(Context c, Intent i) {
		int st = i.getIntExtra(PackageInstaller.EXTRA_STATUS, -1);
		if (st == PackageInstaller.STATUS_PENDING_USER_ACTION) {
			Intent confirm = i.getParcelableExtra(Intent.EXTRA_INTENT);
			if (confirm != null) {
				confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try { c.startActivity(confirm); } catch (Exception e) { Main.js("updErr('launch')"); }
			}
		} else if (st != PackageInstaller.STATUS_SUCCESS) {
			// any other status is a failure; strip the message down to safe characters
			String m = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
			// Dropping every character outside the allowed set keeps quotes and backslashes out of
			// the script string built below.
			if (m != null) m = m.replaceAll("[^A-Za-z0-9 .,_-]", "");
			Main.js("updErr('" + (m == null ? "" : m) + "')");
		}
	}
}
