/*
 * Tests the lens adjustment screen, opened from camera settings and from the navigation drawer.
 * Taps select and deselect a lens, pinches scale its radius, fine-tune drags move it, and the
 * field of view box edits it. Accept or cancel decides whether the working copy reaches the stored
 * settings. send builds one- or two-pointer events on a shared clock, so events stay in time order
 * across taps and gestures. Setup reuses MainActivity start-up and the sample clip from
 * AdjustVideoActivityTest.
 */
package com.mivoro.a360tube.a360tube;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.View;
import android.widget.EditText;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class AdjustLensActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private AdjustLensActivity lens;
    /**
     * Event clock in ms shared by every event; each send adds 20 and each tap adds another 1000,
     * so separate taps stay far apart in time.
     */
    private long time = 1000;

    /** Sends an event of one or two pointers at window positions x0, y0, x1, y1. */
    private void send(int action, float... p) {
        // p holds x, y pairs, so n is the pointer count; ids 0 and 1 are always passed, and only
        // the first n are used.
        int n = p.length / 2;
        PointerCoords[] coords = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            coords[i] = new PointerCoords();
            coords[i].x = p[2 * i];
            coords[i].y = p[2 * i + 1];
        }
        time += 20;
        // Each event uses its own time as its down time; after coords come meta state 0, x and y
        // precision 1, device 0, edge flags 0, source 0 and flags 0.
        lens.dispatchTouchEvent(MotionEvent.obtain(time, time, action, n, new int[]{0, 1}, coords, 0, 1, 1, 0, 0, 0, 0));
    }

    private void tap(float x, float y) {
        send(MotionEvent.ACTION_DOWN, x, y);
        send(MotionEvent.ACTION_UP, x, y);
        time += 1000;
    }

    @Test
    public void adjustLensFromCameraSettings() throws Exception {
        // Starting the main screen first fills MainActivity.CONFIG, which the next line uses.
        AdjustVideoActivityTest.startMain(true);
        MainActivity.CONFIG.setLastFile(AdjustVideoActivityTest.clip(tmp.getRoot()));
        CameraSettingsActivity settings = Robolectric.buildActivity(CameraSettingsActivity.class).setup().get();
        // An UP event alone on the config button opens the lens screen with request code 1234.
        settings.findViewById(R.id.config_button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        IntentForResult start = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(1234, start.requestCode);
        // A copy of lens 0 taken before any change; the later checks on offset and radius use it
        // as the baseline.
        LensData lens0 = new ConfigContainer(CameraSettingsActivity.CONFIG).getLens(0);

        lens = Robolectric.buildActivity(AdjustLensActivity.class, start.intent).setup().get();
        View video = lens.findViewById(R.id.iv_av_fastvideo);
        int[] at = new int[2];
        video.getLocationInWindow(at);
        // The lens centre in window pixels is the view's window position plus the normalised input
        // offset times the view's size; with the view at x 0, 400 px wide and offset 0.5, x is
        // 200.
        float x = at[0] + (float) (lens0.m_fInputOffsetX * video.getWidth());
        float y = at[1] + (float) (lens0.m_fInputOffsetY * video.getHeight());

        tap(x, y);
        // The first tap on the centre selects lens 0, the second deselects it (-1), and the third
        // selects it again for the gestures below.
        assertEquals(0, lens.m_iActiveLens);
        tap(x, y);
        assertEquals(-1, lens.m_iActiveLens);
        tap(x, y);

        // pinches that would grow the radius past 5 times
        int down2 = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // Each round puts two fingers 180 px apart and spreads them to 300 px, a 5/3 growth; six
        // rounds would multiply the radius by about 21, so the 5-times result checked below shows
        // a limit.
        for (int i = 0; i < 6; i++) {
            // A second's gap separates the pinches.
            time += 1000;
            send(MotionEvent.ACTION_DOWN, x - 90, y);
            send(down2, x - 90, y, x + 90, y);
            for (float d = 90; d <= 150; d += 10)
                send(MotionEvent.ACTION_MOVE, x - d, y, x + d, y);
            // down2 + 1 turns ACTION_POINTER_DOWN (5) into ACTION_POINTER_UP (6) and keeps pointer
            // index 1 in the upper bits.
            send(down2 + 1, x - 150, y, x + 150, y);
            send(MotionEvent.ACTION_UP, x - 150, y);
        }
        // a fine-tuned drag of 40 pixels in small steps moves the lens 4 pixels
        lens.findViewById(R.id.iv_av_chk_fine_tune).performClick();
        send(MotionEvent.ACTION_DOWN, x, y);
        // The first move comes 10 px after the down, and later moves come 5 px apart.
        for (int d = 10; d <= 40; d += 5)
            send(MotionEvent.ACTION_MOVE, x + d, y);
        send(MotionEvent.ACTION_UP, x + 40, y);
        LensData test = lens.m_configTest.getLens(0);
        // The 4 px move is turned into a normalised offset by dividing by the view width.
        assertEquals(lens0.m_fInputOffsetX + 4.0 / video.getWidth(), test.m_fInputOffsetX, 1e-6);
        assertEquals(lens0.m_fInputRadius * 5, test.m_fInputRadius, 1e-6);

        EditText fov = lens.findViewById(R.id.iv_av_fov);
        // The text applies at once: the working config's lens 0 takes the new horizontal field of
        // view without an accept.
        fov.setText("200");
        assertEquals(200.0, lens.m_configTest.getLens(0).m_fHFov, 0);
        // Text that is not a number leaves the last valid value, 200, in m_fFOV.
        fov.setText("-");
        assertEquals(200.0, lens.m_fFOV, 0);

        lens.findViewById(R.id.accept_button).performClick();
        // Accept reports 1234 as the result code.
        assertEquals(1234, shadowOf(lens).getResultCode());
        // Accepting copies the working config into the settings' static CONFIG.
        assertTrue(CameraSettingsActivity.CONFIG.sameAs(lens.m_configTest));

        // cancel leaves the settings as they were
        ConfigContainer accepted = new ConfigContainer(CameraSettingsActivity.CONFIG);
        lens = Robolectric.buildActivity(AdjustLensActivity.class, start.intent).setup().get();
        lens.<EditText>findViewById(R.id.iv_av_fov).setText("150");
        lens.findViewById(R.id.cancel_button).performClick();
        // Cancel finishes the screen with RESULT_CANCELED.
        assertTrue(lens.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(lens).getResultCode());
        assertTrue(CameraSettingsActivity.CONFIG.sameAs(accepted));
    }

    @Test
    public void adjustLensFromDrawer() throws Exception {
        AdjustVideoActivityTest.startMain(true);
        // With no camera settings config and no last file, the screen opens a file chooser during
        // setup, which the next lines answer.
        CameraSettingsActivity.CONFIG = null;
        MainActivity.CONFIG.setLastFile("");
        lens = Robolectric.buildActivity(AdjustLensActivity.class).setup().get();
        String path = AdjustVideoActivityTest.clip(tmp.getRoot());
        // The chooser opened at setup gets the clip path as its result.
        AdjustVideoActivityTest.pick(lens, shadowOf(lens).getNextStartedActivityForResult(), path);
        lens.<EditText>findViewById(R.id.iv_av_fov).setText("200");
        // accepting keeps the adjustment and the picked file in the main config
        lens.findViewById(R.id.accept_button).performClick();
        assertEquals(1234, shadowOf(lens).getResultCode());
        assertEquals(200.0, MainActivity.CONFIG.getLens(0).m_fHFov, 0);
        assertEquals(path, MainActivity.CONFIG.getLastFile());
    }
}
