/*
 * These Robolectric tests cover Transform's mapping maths, RenderData's active lens count, the
 * pooled render that reports back through a Handler, and VerticalSeekBar's touch handling. The
 * mapping calls multiFish2equi and fish2equi are checked only after doTransform has run with the
 * lens() setup. Rendering goes through an AdjustVideoActivity whose getHandler returns a
 * main-looper Handler. That Handler collects each RENDERING_FINISHED result into done.
 */
package com.mivoro.a360tube.a360tube;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TransformTest {
    /**
     * Compares only the first want.length entries to within 1e-9; any further entries of p are
     * ignored.
     */
    private static void assertXYZ(double[] p, double... want) {
        for (int i = 0; i < want.length; i++) assertEquals(want[i], p[i], 1e-9);
    }

    /** A 180 degree lens of radius 0.5 amid a source twice as wide as high. */
    private static RenderData lens() {
        // Blend zone 0 gives a hard lens edge, and fInRatio 0.5 matches the two-to-one source.
        RenderData d = new RenderData();
        d.fRadius[0] = 0.5;
        d.fBlendZone[0] = 0;
        d.fOffsetX[0] = d.fOffsetY[0] = 0.5;
        d.fInRatio = 0.5;
        return d;
    }

    @Test
    public void geometry() {
        Transform t = new Transform();
        // Zero angles leave the vector unchanged. Each next line turns a unit vector a quarter
        // turn with one angle argument, fixing that argument's axis and sign.
        assertXYZ(t.rotate(1, 0, 0, 0, 0, 0), 1, 0, 0);
        assertXYZ(t.rotate(1, 0, 0, 0, Math.PI / 2, 0), 0, 0, 1);
        assertXYZ(t.rotate(1, 0, 0, 0, 0, Math.PI / 2), 0, -1, 0);
        assertXYZ(t.rotate(0, 1, 0, Math.PI / 2, 0, 0), 0, 0, -1);

        // The 2x2 result is not checked; the call comes before the mapping checks below.
        t.doTransform(lens(), Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        // ahead, 45 degrees right and 45 degrees up; x is mirrored and scaled by the ratio
        assertXYZ(t.multiFish2equi(0.5, 0.5, 0, true), 1.5, 0.5, 1);
        // Moving 0.125 right in the output moves 0.125 left in the source x, from 1.5 to 1.375.
        // The third value is the lens weight.
        assertXYZ(t.multiFish2equi(0.625, 0.5, 0, true), 1.375, 0.5, 1);
        assertXYZ(t.multiFish2equi(0.5, 0.25, 0, false), 1.5, 0.75, 1);
        // behind, outside the radius: only the first lens keeps its weight
        assertXYZ(t.multiFish2equi(0, 0.5, 0, true), 0, 0, 1);
        assertXYZ(t.multiFish2equi(0, 0.5, 0, false), 0, 0, 0);

        // The same point as above, without the weight: x 0.75 and y 0.5.
        assertXYZ(t.fish2equi(0.625, 0.5), 0.75, 0.5);
        assertXYZ(t.fish2equi(0, 0.5), 0, 0);

        // Out-of-range x wraps by a whole turn, so -0.25 becomes 0.75 and 1.25 becomes 0.25. Past
        // a pole, y folds back (1.25 to 0.75, -0.25 to 0.25) and x moves half a turn (0.25 to
        // 0.75).
        assertXYZ(t.normalize(-0.25, 0.5), 0.75, 0.5);
        assertXYZ(t.normalize(1.25, 0.5), 0.25, 0.5);
        assertXYZ(t.normalize(0.25, 1.25), 0.75, 0.75);
        assertXYZ(t.normalize(0.25, -0.25), 0.75, 0.25);
    }

    @Test
    public void lensMask() {
        RenderData d = new RenderData();
        d.iNumLens = 2;
        // With a zero mask both lenses count; mask 2 drops one, and with a single lens the same
        // mask leaves none.
        assertEquals(2, d.nrOfLensActive());
        d.iLensBitmap = 2;
        assertEquals(1, d.nrOfLensActive());
        d.iNumLens = 1;
        assertEquals(0, d.nrOfLensActive());
    }

    /**
     * Filled only when the main looper handles the Handler's messages, so results appear after the
     * looper runs.
     */
    private final List<RenderData> done = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) { if (msg.what == RenderTask.RENDERING_FINISHED) done.add((RenderData) msg.obj); }
    };
    /**
     * Built directly, not through Robolectric's activity builder; only getHandler is replaced, so
     * Transform's finish message reaches the Handler above.
     */
    private final AdjustVideoActivity screen = new AdjustVideoActivity() {
        public Handler getHandler() { return handler; }
    };

    /**
     * Renders a plain red 16x8 source through lens() into a w x h target. done is cleared first so
     * the first result is this call's. With bCancel, cancelAll follows the transform at once.
     */
    private RenderData render(Transform t, int w, int h, boolean bCancel) throws InterruptedException {
        Bitmap src = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.RED);
        RenderData d = lens();
        d.iWidth = w;
        d.iHeight = h;
        done.clear();
        t.transform(screen, d, src);
        if (bCancel) t.cancelAll();
        AdjustVideoActivityTest.waitFor(() -> !done.isEmpty());
        return done.get(0);
    }

    @Test
    public void transformSlices() throws Exception {
        Transform t = new Transform();
        // The pool is started before any transform is submitted.
        t.initThreadPool();
        // the first lens fills every pixel, so every slice must land on its own rows
        RenderData r = render(t, 8, 11, false);
        assertTrue(r.bSuccess);
        assertEquals(11, r.targetBM.getHeight());
        for (int y = 0; y < 11; y++) assertEquals(Color.RED, r.targetBM.getPixel(3, y));
        // cancelled slices fail, and so does the whole result
        assertFalse(render(t, 1000, 600, true).bSuccess);
    }

    @Test
    public void verticalSeekBarTouch() {
        // The bar is 200 pixels long, with a maximum of 100.
        VerticalSeekBar bar = new VerticalSeekBar(RuntimeEnvironment.getApplication());
        bar.setMax(100);
        bar.layout(0, 0, 40, 200);
        int[] seen = {-1, -1};
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) { seen[0] = progress; }
            public void onStartTrackingTouch(SeekBar s) { }
            public void onStopTrackingTouch(SeekBar s) { seen[1] = s.getProgress(); }
        });
        // Each row holds the action, the position passed to touch and the progress the listener
        // must have seen, with -1 meaning none yet. The values fit 100 at the top and 0 at the
        // bottom: 50 gives 75, 150 gives 25, and -30 is held at 100.
        float[][] moves = {{MotionEvent.ACTION_DOWN, 100, -1}, {MotionEvent.ACTION_MOVE, 50, 75},
                {MotionEvent.ACTION_MOVE, -30, 100}, {MotionEvent.ACTION_UP, 150, 25}};
        for (float[] m : moves) {
            AdjustVideoActivityTest.touch(bar, (int) m[0], m[1]);
            assertEquals((int) m[2], seen[0]);
        }
        // the release reports the position it ends at
        assertEquals(25, seen[1]);
        assertEquals(25, bar.getProgress());
    }
}
