/*
 * Drives the drawer's demo download from end to end. One demo file already exists, so
 * DownloadDemoActivity only requests the two that are missing. The test acts as the download
 * service: it waits for each request, creates the target file and marks the request successful.
 * Once both are done, the activity finishes with RESULT_OK and sets the single-lens demo as the
 * last file, and MainActivity then opens the adjust screen for it. A second test shows that a
 * failed or removed download ends the activity with RESULT_CANCELED.
 */
package com.mivoro.a360tube.a360tube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

/** Drawer job "Download the demo". */
@RunWith(RobolectricTestRunner.class)
public class DownloadDemoTest {
    /**
     * The only demo file created before the test, so it is never requested.
     */
    private static final String SINGLE = "PanoView_single_lense_demo.mp4";

    /**
     * The activity polls the download state off the main thread, so this waits up to about 10
     * seconds, 1000 tries of 10 ms, then fails if the condition still does not hold.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void downloadsMissingDemoFilesThenOpensAdjustScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        movies.mkdirs();
        // createNewFile returns true only if the file did not exist, which guards against files
        // left over from another test.
        assertTrue(new File(movies, SINGLE).createNewFile());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertTrue(menu.findItem(R.id.nav_demo).isVisible());
        assertEquals(1, MainActivity.CONFIG.getNumLens());

        main.onNavigationItemSelected(menu.findItem(R.id.nav_demo));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the dialog's positive button posted, which is the start of the download
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        DownloadDemoActivity demo = Robolectric.buildActivity(DownloadDemoActivity.class, started).setup().get();
        // The first progress bar starts full because its file is already on disk.
        assertEquals(100, ((ProgressBar) demo.findViewById(R.id.add_pb_progress1)).getProgress());

        // Plays the download service: each request in turn is marked done and its file put in place.
        ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        String[] names = {"EleCam_double_lense_demo.mp4", "360Gear_double_lense_demo.mp4"};
        for (int i = 0; i < names.length; i++) {
            final int count = i + 1;
            // Requests come one at a time: the next one is only queued after the previous one
            // completes.
            waitFor(() -> dm.getRequestCount() == count);
            DownloadManager.Request request = dm.getRequest(i);
            File target = new File(shadowOf(request).getDestination().getPath());
            assertEquals(new File(movies, names[i]), target);
            // The file is put in place before the status is set, so it exists when the activity
            // sees the success.
            assertTrue(target.createNewFile());
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        }
        waitFor(demo::isFinishing);
        // Only the two missing files were requested.
        assertEquals(2, dm.getRequestCount());
        // The last file becomes the single-lens demo, and the main configuration has one lens.
        assertEquals(new File(movies, SINGLE).getPath(), MainActivity.CONFIG.getLastFile());
        assertEquals(Activity.RESULT_OK, shadowOf(demo).getResultCode());

        shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(demo).getResultIntent());
        Intent adjust = shadowOf(main).getNextStartedActivity();
        assertEquals(AdjustVideoActivity.class.getName(), adjust.getComponent().getClassName());
        assertEquals(new File(movies, SINGLE).getPath(), adjust.getStringExtra(MainActivity.MAIN_MSG));

        // Restarting MainActivity re-checks the drawer; with all three demo files present, the
        // demo item is hidden.
        controller.pause().stop().restart().start().resume();
        assertFalse(menu.findItem(R.id.nav_demo).isVisible());
    }

    @Test
    public void failedOrCancelledDownloadEndsTheChainWithoutResult() throws Exception {
        DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager dm = shadowOf(manager);
        // The network drops: the first file's download fails.
        // Only created: the poll thread posts progress without pause, so idling the looper could not end.
        DownloadDemoActivity demo = Robolectric.buildActivity(DownloadDemoActivity.class).create().get();
        // The first request is already queued during create.
        assertEquals(1, dm.getRequestCount());
        shadowOf(dm.getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);
        waitFor(demo::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(demo).getResultCode());

        // The user cancels the next try from the notification, which removes its row.
        DownloadDemoActivity again = Robolectric.buildActivity(DownloadDemoActivity.class).create().get();
        manager.remove(1);
        // After the row is removed, the activity finishes cancelled.
        waitFor(again::isFinishing);
        assertEquals(1, dm.getRequestCount());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }
}
