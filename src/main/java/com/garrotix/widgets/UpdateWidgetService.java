/*
 * Handles start requests that carry widget ids: it builds one PendingIntent that opens the browser
 * activity and, for each id, pushes a fresh widget_layout whose widget_open view fires it. A
 * request without ids updates nothing. Each request ends by stopping the service.
 */
package com.garrotix.widgets;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.garrotix.filebrowser.FilebrowserULTRAActivity;
import com.garrotix.filebrowser.R;

/**
 * Updates the widgets whose ids come in EXTRA_APPWIDGET_IDS: each shows widget_layout, and a tap
 * opens the file browser. Stops itself when done.
 */
public class UpdateWidgetService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        int[] allWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

        if (allWidgetIds != null) {
            Intent browserIntent = new Intent(getApplicationContext(), FilebrowserULTRAActivity.class);
            // One PendingIntent serves every widget; FLAG_UPDATE_CURRENT reuses a matching one,
            // and FLAG_IMMUTABLE stops senders from filling in the intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, browserIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            for (int widgetId : allWidgetIds) {
                RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget_layout);
                remoteViews.setOnClickPendingIntent(R.id.widget_open, pendingIntent);
                appWidgetManager.updateAppWidget(widgetId, remoteViews);
            }
        }
        // stopSelf with startId stops only if no newer start request has arrived, so a later
        // update is not cut short.
        stopSelf(startId);
        // The system will not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
