/*
 * These tests drive the render screen in Robolectric while real ffmpeg and ffprobe processes on
 * the host make and inspect the videos. Before each test, MainActivity is started and ffmpeg's
 * progress file is pointed into the temporary folder. Each test then uses open to set the last
 * file in MainActivity.CONFIG and build StartRenderActivity on it. click idles the main looper
 * after each press so posted work runs first. await polls while idling the looper, because
 * rendering finishes off the main thread. Results are read from button labels, the latest dialog,
 * the progress bar and the files written beside the source: name_equi.mp4 for the result and
 * name.mp4_render.mp4 while rendering.
 */
package com.mivoro.a360tube.a360tube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.mivoro.FFmpeg;
import com.mivoro.a360tube.a360tube.videoplayer.VR360PlayerActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

/** Render here: the render screen drives ffmpeg (through the native stand-in) and the metadata writer. */
@RunWith(RobolectricTestRunner.class)
public class StartRenderActivityTest {
    /**
     * Each test gets a fresh folder that JUnit deletes afterwards; sources, renders and the
     * progress file all live in it.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set by open; every call replaces it with a newly built screen.
     */
    private StartRenderActivity activity;

    /**
     * Writes a lavfi test pattern of the given length and size at 10 frames a second, so 3 seconds
     * gives 30 frames. It fails the test if ffmpeg exits non-zero; "-y" lets it overwrite an
     * existing file. UtilTest reuses it.
     */
    public static File clip(File file, int seconds, String size) throws Exception {
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=" + size + ":rate=10",
                "-t", "" + seconds, "-preset", "ultrafast", file.getPath()).redirectErrorStream(true).start();
        // waitFor blocks until ffmpeg exits; stderr is merged into stdout, so one stream carries
        // any error text.
        assertEquals(0, p.waitFor());
        return file;
    }

    /**
     * csv=p=0 drops the section name, so "stream=width,height" yields just "512,256"; reading
     * stdout to its end waits for ffprobe to finish writing.
     */
    private static String probe(File file, String entry) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entry, "-of", "csv=p=0", file.getPath()).start();
        return new String(p.getInputStream().readAllBytes()).trim();
    }

    @Before
    public void start() throws Exception {
        // A fixed ANDROID_ID is set before any activity starts; StartApp notes that Robolectric
        // leaves it unset.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // MainActivity is brought to resumed first; the tests then read and change its static
        // CONFIG.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Keeps progress output inside the test folder; the pause test appends lines here for the
        // screen's timer to read.
        FFmpeg.setProgressFile(tmp.newFile("render_progress.txt").getPath());
    }

    private void open(String lastFile) {
        // The last file must be set before the build, because the screen is created against it.
        MainActivity.CONFIG.setLastFile(lastFile);
        activity = Robolectric.buildActivity(StartRenderActivity.class).setup().get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling runs whatever the click posted to the main looper, so assertions see the updated
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        // Only for ids that are Buttons; any other view type throws a ClassCastException here.
        return ((Button) activity.findViewById(id)).getText().toString();
    }

    private String str(int id) {
        return activity.getString(id);
    }

    private void await(BooleanSupplier done) throws Exception {
        // At most 1200 rounds of 50 ms, about a minute, checking the condition before each sleep,
        // so a condition that already holds returns at once. Idling each round delivers results
        // posted from worker threads.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A timeout ends up here and fails the test.
        assertTrue(done.getAsBoolean());
    }

    private static String dialogTitle() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // An empty title when no dialog has been shown yet lets await conditions compare without a
        // null check.
        return d == null ? "" : shadowOf(d).getTitle().toString();
    }

    @Test
    public void rendersTrimsAndWritesMetadata() throws Exception {
        // A 3 second source, trimmed below to one second.
        File src = clip(new File(tmp.getRoot(), "clip.mp4"), 3, "320x160");
        open(src.getPath());
        ((Spinner) activity.findViewById(R.id.spin_resolution)).setSelection(4);
        ((EditText) activity.findViewById(R.id.av_sr_start)).setText("1000");
        ((EditText) activity.findViewById(R.id.av_sr_end)).setText("2000");
        // Lets the spinner and text listeners run before the render starts; resolution item 4
        // yields the 512x256 output checked below.
        shadowOf(Looper.getMainLooper()).idle();

        click(R.id.sr_btn_start_render);
        // While the render runs, the start button offers pause and home is disabled.
        assertEquals(str(R.string.str_pause_rendering), text(R.id.sr_btn_start_render));
        assertFalse(activity.findViewById(R.id.home_button).isEnabled());
        await(() -> dialogTitle().equals("Rendering Complete"));

        // The result is named after the source with "_equi.mp4" in place of ".mp4".
        File rendered = new File(tmp.getRoot(), "clip_equi.mp4");
        assertTrue(Util.checkForMetaData(rendered.getPath()));
        // The working file beside the source is gone once the render has finished.
        assertFalse(new File(src.getPath() + "_render.mp4").exists());
        assertEquals("512,256", probe(rendered, "stream=width,height"));
        // Start 1000 and end 2000 leave about 1.0 second, allowing 0.15 s of slack for frame and
        // container rounding.
        assertEquals(1.0, Double.parseDouble(probe(rendered, "format=duration")), 0.15);
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.sr_progress)).getProgress());
        assertTrue(activity.findViewById(R.id.sr_btn_upload).isEnabled());
    }

    /** The first frame of a video at w x h. */
    private static Bitmap frame(File file, int w, int h) throws Exception {
        // Decodes only the first frame, scaled to w x h, as packed rgb24 on stdout: three bytes
        // per pixel, so 512x256 reads 393216 bytes.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-i", file.getPath(), "-frames:v", "1", "-s", w + "x" + h,
                "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start();
        byte[] rgb = p.getInputStream().readAllBytes();
        int[] px = new int[w * h];
        // The mask turns each signed Java byte into 0..255 before Color.rgb packs it.
        for (int i = 0; i < px.length; i++) px[i] = Color.rgb(rgb[3 * i] & 255, rgb[3 * i + 1] & 255, rgb[3 * i + 2] & 255);
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    /** The share of the middle of two views, half their width and height, where they show about the same colour. */
    private static double same(Bitmap a, Bitmap b) {
        // b must be at least as large as a. The check covers the central block from w/4 to 3w/4
        // and h/4 to 3h/4, a quarter of the image. For 512x256 that is 256x128, or 32768 pixels,
        // and n * 4.0 / 131072 gives the share of them.
        int w = a.getWidth(), h = a.getHeight(), n = 0;
        for (int y = h / 4; y < 3 * h / 4; y++)
            for (int x = w / 4; x < 3 * w / 4; x++) {
                int p = a.getPixel(x, y), q = b.getPixel(x, y);
                // Two pixels count as alike when their red, green and blue differences add up to
                // less than 200.
                if (Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q))
                        + Math.abs(Color.blue(p) - Color.blue(q)) < 200) n++;
            }
        return n * 4.0 / (w * h);
    }

    @Test
    public void renderTurnsAsThePreview() throws Exception {
        // a fisheye clip of four coloured quarters, with blue along its bottom
        File src = new File(tmp.getRoot(), "quarters.mp4");
        // The pattern is a black 128x128 square with red where X < W/2, green where Y < H/2 and
        // blue where Y > 3H/4, so any turn of the view moves clearly different colours into the
        // centre.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=black:size=128x128:rate=10", "-t", "1",
                "-vf", "geq=r='255*lt(X,W/2)':g='255*lt(Y,H/2)':b='255*gt(Y,H*3/4)'", "-pix_fmt", "yuv420p", src.getPath()).start();
        assertEquals(0, p.waitFor());
        // The lens read after load(0) supplies the values that the preview below is built from, so
        // render and preview share one lens.
        MainActivity.CONFIG.load(0);
        LensData lens = MainActivity.CONFIG.getLens(0);
        Bitmap[] renders = new Bitmap[2];
        for (int i = 0; i < 2; i++) {
            // The first pass uses a delta yaw of 0, the second 90 degrees.
            MainActivity.CONFIG.setDeltaYaw(90 * i);
            open(src.getPath());
            ((Spinner) activity.findViewById(R.id.spin_resolution)).setSelection(4);
            shadowOf(Looper.getMainLooper()).idle();
            click(R.id.sr_btn_start_render);
            await(() -> dialogTitle().equals("Rendering Complete"));
            // Without the reset, the second pass would see the first pass's completion dialog and
            // stop waiting at once.
            ShadowAlertDialog.reset();
            File rendered = new File(tmp.getRoot(), "quarters_equi" + i + ".mp4");
            // Moving the output aside keeps the second render from overwriting it; a failed rename
            // fails the test.
            assertTrue(new File(tmp.getRoot(), "quarters_equi.mp4").renameTo(rendered));
            // Read at 512x256 to match resolution item 4.
            renders[i] = frame(rendered, 512, 256);

            // the preview that Transform draws of that frame with the same settings
            RenderData d = new RenderData();
            // Slot 0 of each array gets the one lens's settings, with the same delta yaw the
            // render used.
            d.fHFOV = lens.m_fHFov;
            d.fDeltaYaw = 90 * i;
            d.fYaw[0] = lens.m_fYaw;
            d.fPitch[0] = lens.m_fPitch;
            d.fRoll[0] = lens.m_fRoll;
            d.fRadius[0] = lens.m_fInputRadius;
            d.fOffsetX[0] = lens.m_fInputOffsetX;
            d.fOffsetY[0] = lens.m_fInputOffsetY;
            d.fBlendZone[0] = lens.m_fBlendZone;
            d.iWidth = 512;
            // The part height equals the full height and the target is 512x256, the same size as
            // the decoded render.
            d.iHeight = d.iPartHeight = 256;
            d.targetBM = Bitmap.createBitmap(512, 256, Bitmap.Config.ARGB_8888);
            // The source frame is read at its own 128x128; doTransform returns true on success.
            assertTrue(new Transform().doTransform(d, frame(src, 128, 128)));
            // More than 80 percent of the central block must match between ffmpeg's render and
            // Transform's preview.
            assertTrue(same(renders[i], d.targetBM) > 0.8);
        }
        // Under half may match between the two yaws, so the 90 degree delta visibly turns the
        // output.
        assertTrue(same(renders[0], renders[1]) < 0.5);
    }

    @Test
    public void pauseShowsCancelWhichEndsTheRender() throws Exception {
        // 30 seconds is long enough for the render to still be running when it is paused.
        File src = clip(new File(tmp.getRoot(), "long.mp4"), 30, "160x80");
        File partial = new File(src.getPath() + "_render.mp4");
        open(src.getPath());
        click(R.id.sr_btn_start_render);
        // The working file appears once ffmpeg has started writing, so the pause below hits a
        // running encoder.
        await(partial::exists);

        // The second click pauses: the label offers resume and the cancel button appears.
        click(R.id.sr_btn_start_render);
        assertEquals(str(R.string.str_resume_rendering), text(R.id.sr_btn_start_render));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sr_btn_cancel_render).getVisibility());

        // The timer maps the progress file's percentage into 10..90 of the bar.
        Thread.sleep(300);
        // Appending keeps the lines already written. By the 10..90 mapping, 75 of 100 becomes 10 +
        // 0.8 * 75 = 70, which the wait below expects.
        try (FileWriter w = new FileWriter(FFmpeg.getProgressFile(), true)) {
            w.write("progress : 75.0 : 100.0\n");
        }
        ProgressBar bar = activity.findViewById(R.id.sr_progress);
        await(() -> bar.getProgress() == 70);

        // Cancel deletes the working file, re-enables start, restores its label, hides cancel,
        // zeroes the bar and leaves no result file.
        click(R.id.sr_btn_cancel_render);
        await(() -> !partial.exists() && activity.findViewById(R.id.sr_btn_start_render).isEnabled());
        assertEquals(str(R.string.str_start_rendering), text(R.id.sr_btn_start_render));
        assertEquals(View.GONE, activity.findViewById(R.id.sr_btn_cancel_render).getVisibility());
        assertEquals(0, bar.getProgress());
        assertFalse(new File(tmp.getRoot(), "long_equi.mp4").exists());
    }

    @Test
    public void missingSourceStartsNothing() {
        // The file is never created, so the start click must stop at the existence check.
        File src = new File(tmp.getRoot(), "gone.mp4");
        open(src.getPath());
        click(R.id.sr_btn_start_render);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.str_error), shadowOf(d).getTitle().toString());
        // The message is the string resource followed directly by the path.
        assertEquals(str(R.string.str_source_file_does_not_exist) + src.getPath(), shadowOf(d).getMessage().toString());
        assertEquals(str(R.string.str_start_rendering), text(R.id.sr_btn_start_render));
        assertTrue(activity.findViewById(R.id.home_button).isEnabled());
        // Nothing was started, so no working file exists and home stays enabled.
        assertFalse(new File(src.getPath() + "_render.mp4").exists());
    }

    @Test
    public void lensDataForOneAndTwoLenses() throws Exception {
        // An empty file named .mp4 passes the existence check, but ffmpeg rejects it later.
        File src = tmp.newFile("notavideo.mp4");
        open(src.getPath());
        MainActivity.CONFIG.setDeltaYaw(10);
        MainActivity.CONFIG.setDeltaPitch(20);
        MainActivity.CONFIG.setDeltaRoll(30);
        ArrayList<LensData> lenses = new ArrayList<>();
        // Fields run HFOV, VFOV, yaw, pitch, roll, offset X, offset Y, radius and blend zone. With
        // deltas 10, 20 and 30, lens yaw 1 becomes 11. Pitch 2 and roll 3 become -18 and -27 on
        // the first lens and 22 and 33 on the second.
        String[] expected = {
                "LensData='1;200.0,190.0,11.0,-18.0,-27.0,0.4,0.6,0.5,15.0' -vb 21M TARGET",
                "LensData='2;200.0,190.0,11.0,-18.0,-27.0,0.4,0.6,0.5,15.0;200.0,190.0,11.0,22.0,33.0,0.4,0.6,0.5,15.0' -vb 21M TARGET"};
        // Each pass adds one more identical lens, so the count prefix goes from 1 to 2.
        for (String want : expected) {
            LensData ld = new LensData();
            ld.m_fHFov = 200; ld.m_fVFov = 190; ld.m_fYaw = 1; ld.m_fPitch = 2; ld.m_fRoll = 3;
            ld.m_fInputOffsetX = 0.4; ld.m_fInputOffsetY = 0.6; ld.m_fInputRadius = 0.5; ld.m_fBlendZone = 15;
            lenses.add(ld);
            MainActivity.CONFIG.setLensData(lenses);
            // Clearing the log makes its last entry under the screen's tag the one this click
            // writes.
            ShadowLog.clear();
            click(R.id.sr_btn_start_render);
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("StartRenderActivity");
            assertTrue(logs.get(logs.size() - 1).msg.trim().endsWith(want));
            // Not a video: ffmpeg fails and the screen reports it.
            await(() -> dialogTitle().equals("Render Error"));
            // Resetting makes the next pass wait for its own error dialog.
            ShadowAlertDialog.reset();
        }
    }

    @Test
    public void infoButtonsShowTheirHelp() {
        // An empty last file is enough here, since only the help dialogs are checked.
        open("");
        // Pairs of info button id and the description string its dialog must show under the
        // str_info title.
        int[][] help = {{R.id.info_where, R.string.str_desc_where}, {R.id.info_resolution, R.string.str_desc_resolution},
                {R.id.info_sampling, R.string.str_desc_sampling}, {R.id.info_sleep, R.string.str_desc_sleep},
                {R.id.info_startstop, R.string.str_desc_startstop}};
        for (int[] h : help) {
            click(h[0]);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(str(R.string.str_info), shadowOf(d).getTitle().toString());
            assertEquals(str(h[1]), shadowOf(d).getMessage().toString());
        }
    }

    @Test
    public void playOpensThe360PlayerOnlyForA360Version() throws Exception {
        // A flat clip with no 360 version yet opens the plain VideoPlayerActivity.
        File src = clip(new File(tmp.getRoot(), "flat.mp4"), 1, "64x32");
        open(src.getPath());
        click(R.id.play_button);
        // getNextStartedActivity consumes the intent, so the second call below sees only the newer
        // one.
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());

        // Creating the empty _equi file alone switches play to the 360 player, which gets that
        // path as "FileName".
        File rendered = tmp.newFile("flat_equi.mp4");
        click(R.id.play_button);
        play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VR360PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(rendered.getPath(), play.getStringExtra("FileName"));
    }

    @Test
    public void pauseBeforeTheEncoderExists() throws Exception {
        open(tmp.newFile("early.mp4").getPath());
        List<Runnable> held = new ArrayList<>();
        // AsyncTask work is collected in held instead of running, so the render is paused before
        // its worker has started.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        click(R.id.sr_btn_start_render);
        click(R.id.sr_btn_start_render);
        assertEquals(str(R.string.str_resume_rendering), text(R.id.sr_btn_start_render));
        // the worker then runs unpaused; an empty source fails
        held.get(0).run();
        await(() -> dialogTitle().equals("Render Error"));
    }

    @Test
    public void stopEndsTheProgressTimer() {
        // Stopping the activity must end its progress timer.
        StartRenderActivity a = Robolectric.buildActivity(StartRenderActivity.class).setup().stop().get();
        Timer stopped = a.myTimer;
        // java.util.Timer rejects schedule with IllegalStateException once it has been cancelled.
        assertThrows(IllegalStateException.class, () -> stopped.schedule(new TimerTask() { public void run() { } }, 1000));
    }
}
