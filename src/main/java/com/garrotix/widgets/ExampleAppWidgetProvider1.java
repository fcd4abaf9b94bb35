/*
 * Follows the same update path as the other provider, but is tied to its own widget class. On each
 * update it looks up every widget id registered for ExampleAppWidgetProvider1 and starts
 * UpdateWidgetService1 with them.
 */
package com.garrotix.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Provider for widget instance 1
 *
 */
public class ExampleAppWidgetProvider1 extends AppWidgetProvider {
    private static final String LOG = "com.garrotix.filebrowser";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        Log.w(LOG, "onUpdate method called");

        // The appWidgetIds argument is not used; the manager is asked for every id of this
        // provider class.
        int[] appWidgetIds1 = appWidgetManager.getAppWidgetIds(new ComponentName(context, ExampleAppWidgetProvider1.class));

        Intent intent = new Intent(context.getApplicationContext(), UpdateWidgetService1.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds1);
        context.startService(intent);
    }
}
