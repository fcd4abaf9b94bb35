/*
 * Checks the two home screen widget providers. Each answers an update broadcast by starting its
 * own update service with its widget ids. Each service then swaps those widgets' views for one
 * that opens the file browser, and stops itself. runService pops the next started service intent
 * from the application shadow, so the checks follow the order in which the providers were updated.
 * widgets is the shadow AppWidgetManager that both tests create and inspect widgets through.
 */
package com.garrotix.widgets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import com.garrotix.filebrowser.FilebrowserULTRAActivity;
import com.garrotix.filebrowser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow records each widget's current view, which getViewFor reads back.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /** Starts the service the provider asked for, checks its class and ids, and runs it. */
    private void runService(Class<? extends UpdateWidgetService> type, int[] ids) {
        // Pops the next service start recorded by the application shadow.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), started.getComponent().getClassName());
        // The ids travel in the standard EXTRA_APPWIDGET_IDS extra.
        assertArrayEquals(ids, started.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        ServiceController<? extends UpdateWidgetService> service =
                Robolectric.buildService(type, started).create().startCommand(0, 1);
        // The service must stop itself once the update is done.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    private void assertOpensBrowser(int id) {
        // After the update, the widget's root view must be widget_open, and clicking it must start
        // the browser.
        View view = widgets.getViewFor(id);
        assertEquals(R.id.widget_open, view.getId());
        view.performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(FilebrowserULTRAActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void eachProviderUpdatesItsOwnWidgetsOnly() {
        // createWidgets binds the widgets and sends the provider an APPWIDGET_UPDATE broadcast.
        int[] own = widgets.createWidgets(ExampleAppWidgetProvider.class, android.R.layout.simple_list_item_1, 2);
        // The second provider gets one widget; all widgets start with the platform's
        // simple_list_item_1 layout, whose root has the id text1.
        int[] own1 = widgets.createWidgets(ExampleAppWidgetProvider1.class, android.R.layout.simple_list_item_1, 1);

        runService(UpdateWidgetService.class, own);
        for (int id : own) {
            assertOpensBrowser(id);
        }
        // The second provider's widget still shows the starting layout until its own service runs,
        // so the first service changed only its own ids.
        assertEquals(android.R.id.text1, widgets.getViewFor(own1[0]).getId());

        runService(UpdateWidgetService1.class, own1);
        assertOpensBrowser(own1[0]);
        // null shows that no third service start was queued.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void emptyIdsUpdateNothingAndStop() {
        // A widget is created so there is a view to check stays unchanged.
        int[] own = widgets.createWidgets(ExampleAppWidgetProvider.class, android.R.layout.simple_list_item_1, 1);
        // The intent is built by hand with an empty id array instead of coming from a provider
        // broadcast.
        Intent intent = new Intent(app, UpdateWidgetService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[0]);
        ServiceController<UpdateWidgetService> service =
                Robolectric.buildService(UpdateWidgetService.class, intent).create().startCommand(0, 1);
        // The service stops even with nothing to update, and the existing widget keeps its text1
        // layout.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(android.R.id.text1, widgets.getViewFor(own[0]).getId());
    }
}
