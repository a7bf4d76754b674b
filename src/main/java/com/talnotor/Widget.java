/*
 * Renders the home-screen widget from the private preferences store "w", looking up the layout and
 * view ids by name at run time. upd pushes a fresh view to every placed instance, and onUpdate
 * does the same for the ids the system passes in.
 */
package com.talnotor;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.widget.RemoteViews;

public class Widget extends AppWidgetProvider {
    static void upd(Context c) {
        try {
            AppWidgetManager m = AppWidgetManager.getInstance(c);
            int[] ids = m.getAppWidgetIds(new ComponentName(c, Widget.class));
            for (int id : ids) m.updateAppWidget(id, build(c));
        } catch (Exception ignored) {}
    }
    static RemoteViews build(Context c) {
        // When plus is 1, the widget shows the heart with count s and label l; otherwise it shows
        // the heart alone with label lk. Tapping the root opens Main using request code 5.
        SharedPreferences p=c.getSharedPreferences("w", 0); String pkg=c.getPackageName(); Resources r=c.getResources(); int layout=r.getIdentifier("widget","layout",pkg), nid=r.getIdentifier("wn","id",pkg), lid=r.getIdentifier("wl","id",pkg), rid=r.getIdentifier("wroot","id",pkg); RemoteViews v=new RemoteViews(pkg,layout); boolean unlocked=p.getInt("plus",0)==1; if(unlocked){v.setTextViewText(nid,"❤ "+p.getInt("s",0));v.setTextViewText(lid,p.getString("l","Lovers Streak"));} else {v.setTextViewText(nid,"❤");v.setTextViewText(lid,p.getString("lk","Lovers Streak Plus"));} v.setOnClickPendingIntent(rid,PendingIntent.getActivity(c,5,new Intent(c,Main.class),PendingIntent.FLAG_IMMUTABLE)); return v;
    }
    @Override
    public void onUpdate(Context c, AppWidgetManager m, int[] ids) { for(int id:ids) m.updateAppWidget(id,build(c)); }
}
