/*
 * Responds to widget update broadcasts by collecting the ids of every widget placed for this
 * provider. It passes them, under the standard widget-ids extra, to UpdateWidgetService in one
 * start request.
 */
package com.garrotix.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ExampleAppWidgetProvider extends AppWidgetProvider {
    private static final String LOG = "com.garrotix.filebrowser";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        Log.w(LOG, "onUpdate method called");

        // The ids handed in may cover only the widgets due now, so querying by provider class
        // gathers all of them.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, ExampleAppWidgetProvider.class));

        // Hand all widget ids of this provider to the update service
        Intent intent = new Intent(context.getApplicationContext(), UpdateWidgetService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
        context.startService(intent);
    }
}
