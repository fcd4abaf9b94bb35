/*
 * Tests the video adjustment screen. It covers opening it from the drawer, picking a clip,
 * rendering frames first at a small fast size and then at full size, pausing at other times,
 * turning the yaw bar, and the forced file dialog after a storage grant. Decoding is faked by
 * registering bitmaps per time with ShadowMediaMetadataRetriever. CopyCanvas turns the matrix draw
 * into a plain copy so rendered pixels can be compared. Renders finish off the main thread, so
 * waitFor and settle poll with sleeps while idling the main looper to deliver results. The static
 * helpers are shared with the lens tests.
 */
package com.mivoro.a360tube.a360tube;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.os.Looper;
import android.provider.Settings;
import android.view.*;
import android.widget.LinearLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdjustVideoActivityTest.CopyCanvas.class)
public class AdjustVideoActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The legacy canvas only describes a draw through a matrix; this copies the pixels, as the thumbnail's turn by yaw 0 does. */
    @Implements(Canvas.class)
    public static class CopyCanvas extends ShadowLegacyCanvas {
        @Implementation
        protected void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
            drawBitmap(bitmap, 0f, 0f, paint);
        }
    }

    /**
     * Sets a fixed ANDROID_ID before the main screen starts, and grants storage read only when
     * bGrant is true, so the forced dialog test can start without it.
     */
    static MainActivity startMain(boolean bGrant) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        if (bGrant) shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A clip whose frames at 0.1 s and 1.5 s the decoder gives as two colour patterns. */
    static String clip(File dir) throws Exception {
        File f = new File(dir, "clip.mp4");
        f.createNewFile();
        // An empty file is enough because frames come from the shadow retriever keyed by path;
        // times are in microseconds, so 100000 is 0.1 s.
        ShadowMediaMetadataRetriever.addFrame(f.getPath(), 100000, frame(0));
        ShadowMediaMetadataRetriever.addFrame(f.getPath(), 1500000, frame(200));
        return f.getPath();
    }

    static Bitmap frame(int iBlue) {
        // Red rises with x (0 to 252) and green with y (0 to 248), while iBlue tells frames apart;
        // pixel (40, 20) is rgb(160, 160, iBlue).
        Bitmap bmp = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 32; y++) bmp.setPixel(x, y, Color.rgb(x * 4, y * 8, iBlue));
        return bmp;
    }

    /** Lets the render threads and timers run and hands their results to the screen. */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Polls up to 3000 times at 20 ms, about a minute, idling the main looper each time so
        // posted results land; the final assert fails if cond never held.
        for (int i = 0; i < 3000 && !cond.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(cond.getAsBoolean());
    }

    /** Waits until no render has run for 1.5 s, past the screen's 1200 ms full-pass timers. */
    static void settle() throws InterruptedException {
        // quiet is reset whenever the shared transform is running, so the loop ends only after 1.5
        // s without a render, or after 3000 rounds.
        long quiet = System.currentTimeMillis();
        for (int i = 0; i < 3000 && System.currentTimeMillis() - quiet < 1500; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            if (MainActivity.transform().isRunning()) quiet = System.currentTimeMillis();
        }
    }

    static boolean rendered(AdjustVideoActivity act, int w) {
        // True once m_bitmap is w pixels wide and no transform is still running, so that pass is
        // complete.
        return act.m_bitmap.getWidth() == w && !MainActivity.transform().isRunning();
    }

    static void touch(View v, int action, float y) {
        // Down time and event time are 0; x is fixed at 10 and only y varies.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
    }

    static void pick(Activity act, IntentForResult browse, String path) {
        // Answers the chooser request with RESULT_OK and the path in the FileName extra.
        shadowOf(act).receiveResult(browse.intent, Activity.RESULT_OK, new Intent().putExtra("FileName", path));
    }

    @Test
    public void adjustVideoFromDrawer() throws Exception {
        MainActivity main = startMain(true);
        // With storage granted, the create-video entry opens the file chooser first; the picked
        // clip then leads to the adjust screen.
        main.onNavigationItemSelected(main.<NavigationView>findViewById(R.id.nav_view).getMenu().findItem(R.id.nav_create_video));
        pick(main, shadowOf(main).getNextStartedActivityForResult(), clip(tmp.getRoot()));
        AdjustVideoActivity act = Robolectric.buildActivity(AdjustVideoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The full render width, compared with m_bitmap once rendering settles.
        int full = act.getResolution()[0];
        // The frame at 0.1 s is shown at start.
        assertEquals(frame(0).getPixel(40, 20), act.m_origBitmap.getPixel(40, 20));
        // A width of 128 marks the fast pass, which must appear before the full size one.
        waitFor(() -> rendered(act, 128));
        settle();
        assertEquals(full, act.m_bitmap.getWidth());

        // pausing at 1.5 s takes that frame and renders it, fast and then at full size
        FastVideoView video = act.findViewById(R.id.iv_av_fastvideo);
        video.seekTo(1500);
        video.pause();
        assertEquals(frame(200).getPixel(40, 20), act.m_origBitmap.getPixel(40, 20));
        waitFor(() -> rendered(act, 128));
        // Keeps the fast bitmap so a render after the yaw change can be told apart from it.
        Bitmap fast = act.m_bitmap;
        settle();
        assertEquals(full, act.m_bitmap.getWidth());

        // the yaw bar at a quarter of its height gives yaw 270 and a new render
        View yaw = act.findViewById(R.id.sb_av_yaw);
        // The drag starts at half the bar's height and then moves up.
        float h = yaw.getHeight();
        touch(yaw, MotionEvent.ACTION_DOWN, h / 2);
        touch(yaw, MotionEvent.ACTION_MOVE, h / 4);
        assertEquals(270.0, act.m_fDeltaYaw, 0);
        // A new fast render must replace the saved bitmap, and its centre pixel must differ once
        // the yaw turns the image.
        waitFor(() -> rendered(act, 128) && act.m_bitmap != fast);
        assertNotEquals(fast.getPixel(32, 16), act.m_bitmap.getPixel(32, 16));
        // Lifting the finger ends the drag, and settle lets the full pass after it finish.
        touch(yaw, MotionEvent.ACTION_UP, h / 4);
        settle();

        // a pause past 36 minutes takes the frame at that time too
        ShadowMediaMetadataRetriever.addFrame(MainActivity.CONFIG.getLastFile(), 2400000000L, frame(100));
        video.seekTo(2400000);
        video.pause();
        assertEquals(frame(100).getPixel(40, 20), act.m_origBitmap.getPixel(40, 20));
        settle();

        // Clicking the first child of the checks row makes the screen show the decoded frame
        // object itself.
        act.<LinearLayout>findViewById(R.id.av_ll_checks).getChildAt(0).performClick();
        assertSame(act.m_origBitmap, act.m_bitmap);

        act.findViewById(R.id.next_button).performClick();
        // Next stores the yaw in MainActivity.CONFIG and starts the render screen.
        assertEquals(270.0, MainActivity.CONFIG.getDeltaYaw(), 0);
        assertEquals(StartRenderActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forcedFileDialog() throws Exception {
        // Storage is not granted, so the drawer entry asks for it first.
        MainActivity main = startMain(false);
        String path = clip(tmp.getRoot());
        MainActivity.CONFIG.setLastFile(path);
        // the storage grant that the drawer entry asked for opens the screen with the file dialog
        main.onNavigationItemSelected(main.<NavigationView>findViewById(R.id.nav_view).getMenu().findItem(R.id.nav_create_video));
        // Request code 107 with grant result 0, PERMISSION_GRANTED, answers that request.
        main.onRequestPermissionsResult(107, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{0});
        AdjustVideoActivity act = Robolectric.buildActivity(AdjustVideoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        IntentForResult browse = shadowOf(act).getNextStartedActivityForResult();
        // 1001 is the request code of the forced file dialog.
        assertEquals(1001, browse.requestCode);

        // A path to a file that does not exist leaves the last file unchanged.
        pick(act, browse, new File(tmp.getRoot(), "gone.mp4").getPath());
        assertEquals(path, MainActivity.CONFIG.getLastFile());
        String other = tmp.newFile("other.mp4").getPath();
        // An existing file is taken even if empty: it becomes the video path and is saved, as a
        // fresh ConfigContainer loaded from storage shows.
        pick(act, browse, other);
        assertEquals(other, shadowOf(act.<FastVideoView>findViewById(R.id.iv_av_fastvideo)).getVideoPath());
        ConfigContainer stored = new ConfigContainer();
        stored.load();
        assertEquals(other, stored.getLastFile());

        // another pick shows that file's frame, not the one shown before
        pick(act, browse, path);
        assertEquals(frame(0).getPixel(40, 20), act.m_origBitmap.getPixel(40, 20));
        // Waits for renders to end so none is still running when the test finishes.
        settle();
    }
}
