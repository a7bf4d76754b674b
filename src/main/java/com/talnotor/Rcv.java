/*
 * Posts one notification each time this receiver is triggered. It reads the title and text from
 * the private preferences store "r", and falls back to a default title and empty text. Tapping the
 * notification opens Main and dismisses it.
 */
package com.talnotor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public class Rcv extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent i) {
        SharedPreferences p = c.getSharedPreferences("r", Context.MODE_PRIVATE);
        NotificationManager m = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26, so the channel is created on every broadcast before the
        // builder below uses its id.
        if (Build.VERSION.SDK_INT >= 26) m.createNotificationChannel(new NotificationChannel("love", "Daily love reminder", NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent pi = PendingIntent.getActivity(c, 0, new Intent(c, Main.class), PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(c, "love") : new Notification.Builder(c);
        b.setSmallIcon(android.R.drawable.btn_star_big_on).setContentTitle(p.getString("t", "Lovers Streak")).setContentText(p.getString("x", "")).setContentIntent(pi).setAutoCancel(true);
        // Because the id is fixed at 1, each broadcast replaces the previous notification instead
        // of adding another.
        m.notify(1, b.build());
    }
}
