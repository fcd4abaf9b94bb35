/*
 * Tests of MainActivity at start-up. The first resume writes the four camera tables and stores a
 * version value in shared preferences. Later resumes leave the tables alone. Without Wi-Fi a toast
 * warns about the data plan. The title names the camera and its lens count. The visibility of the
 * drawer items follows the demo files on disk, the last file and the device id.
 */
package com.mivoro.a360tube.a360tube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.Menu;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The start: MainActivity opens, fills the camera tables once, and shows its title and drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The device id is set before setup; the two ids used here lead to different drawer items.
     */
    private static ActivityController<MainActivity> start(String deviceId) {
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Counts the camera tables that exist by looking up their names in sqlite_master.
     */
    private static int cameraTables(Context context) {
        SQLiteDatabase db = new DatabaseHandler(context).getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE name IN ('PanoView', 'EleCam360', 'Gear360', 'Theta')", null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void startWritesTablesOnceAndShowsTitleAndDrawer() {
        // A device without Wi-Fi has no Wi-Fi NetworkInfo: the first start warns of the data plan.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        ActivityController<MainActivity> controller = start("0123456789abcdef");
        MainActivity activity = controller.get();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Attention you are not connected to WIFI"));

        assertEquals(4, cameraTables(activity));
        // The preferences file is the one named by MAIN_MSG, and a missing version would read as
        // 0.
        assertEquals(1000003, activity.getSharedPreferences(MainActivity.MAIN_MSG, Context.MODE_PRIVATE).getInt("version", 0));
        assertEquals("360Tube " + MainActivity.CONFIG.getCameraName() + " (Single)", activity.getTitle().toString());

        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertTrue(menu.findItem(R.id.nav_demo).isVisible());
        assertFalse(menu.findItem(R.id.nav_upload_youtube).isVisible());
        // With this device id and no last file, the upload and test items are hidden.
        assertFalse(menu.findItem(R.id.nav_test).isVisible());

        // A second resume leaves the tables alone: a dropped table stays dropped.
        new DatabaseHandler(activity).getWritableDatabase().execSQL("DROP TABLE Theta");
        controller.pause().resume();
        assertEquals(3, cameraTables(activity));
    }

    @Test
    public void drawerFollowsDemoFilesLastFileAndDeviceId() throws Exception {
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        movies.mkdirs();
        // With all three demo files present, the demo item is hidden.
        for (String name : new String[]{"PanoView_single_lense_demo.mp4", "EleCam_double_lense_demo.mp4", "360Gear_double_lense_demo.mp4"}) {
            assertTrue(new File(movies, name).createNewFile());
        }
        ActivityController<MainActivity> controller = start("5311C170E748CE76");
        MainActivity.CONFIG.setLastFile(new File(movies, "PanoView_single_lense_demo.mp4").getPath());
        // The restart cycle makes MainActivity recompute the drawer with the last file set.
        controller.pause().stop().restart().start().resume();

        Menu menu = ((NavigationView) controller.get().findViewById(R.id.nav_view)).getMenu();
        assertFalse(menu.findItem(R.id.nav_demo).isVisible());
        assertTrue(menu.findItem(R.id.nav_upload_youtube).isVisible());
        assertTrue(menu.findItem(R.id.nav_test).isVisible());
    }
}
