/*
 * Renders an equirectangular image from a fisheye source bitmap in parallel. transform() cuts the
 * output into NUMBER_OF_CORES + 1 horizontal slices and gives each its own bitmap and a RenderTask
 * on the shared static pool. It also starts a one-second timer that posts summed task progress to
 * the activity's handler. Each slice reports back through addSlice, which copies it into the full
 * target bitmap at its row offset; the report that empties m_runningIDX stops the timer and posts
 * RENDERING_FINISHED. doTransform maps each output pixel of a slice back to a source pixel through
 * multiFish2equi, rotate and normalize. initThreadPool must run before transform, which submits to
 * the pool.
 */
package com.mivoro.a360tube.a360tube;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Transform {
    private static int NUMBER_OF_CORES =
            Runtime.getRuntime().availableProcessors();
    // Sets the amount of time an idle thread waits before terminating
    private static final int KEEP_ALIVE_TIME = 1;
    // Sets the Time Unit to seconds
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    /**
     * Static, so one pool is shared by every Transform; it stays null until initThreadPool runs,
     * and counter and cancelAll treat null as nothing submitted.
     */
    private static ThreadPoolExecutor m_threadPool = null;

    private RenderTask [] m_tasks;
    private RenderData m_renderData;
    /**
     * doTransform reads this before each row, so a cancel stops rendering at the next row;
     * transform resets it to false.
     */
    private Boolean m_bCancel = false;
    /**
     * Indexes of slices submitted but not yet received by addSlice; empty means no render is in
     * progress.
     */
    private ArrayList<Integer> m_runningIDX = new ArrayList<Integer>();
    private final static String TAG = "Transform";
    AdjustVideoActivity m_activity = null;

    Timer m_timer = null;
    /**
     * Full progress of all tasks together, 100 per task; sendProgress divides by it to get a
     * percentage.
     */
    private int m_iTotalProgress = 100;
    /**
     * Progress of doTransform across all active lenses, from 0 to 100.
     */
    public Integer m_iProgress = 0;

    public void initThreadPool() {
        SynchronousQueue<Runnable> tasks = new SynchronousQueue<Runnable>();
        // With a SynchronousQueue no task waits in a queue: each submit hands the task to an idle
        // thread or starts a new one, up to Integer.MAX_VALUE threads. Threads above the core
        // count end after one idle second.
        m_threadPool = new ThreadPoolExecutor(
                        NUMBER_OF_CORES+1, Integer.MAX_VALUE,
                        KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT,
                        tasks);

    }

    private static final double M_PI = Math.PI;

    /**
     * Builds the rotation matrix from yaw, roll and pitch, all in radians; applying its transpose
     * below gives the inverse rotation. With all angles 0 the matrix is the identity, so (0, 1, 0)
     * comes back unchanged.
     */
    public double[] rotate(double px, double py, double pz, double pitch, double yaw, double roll) {
        double cosa = Math.cos(yaw);
        double sina = Math.sin(yaw);

        double cosb = Math.cos(roll);
        double sinb = Math.sin(roll);

        double cosc = Math.cos(pitch);
        double sinc = Math.sin(pitch);

        double Axx = cosa*cosb;
        double Axy = -cosc*sinb + sinc*sina*cosb;
        double Axz = sinc*sinb + cosc*sina*cosb;

        double Ayx = cosa*sinb;
        double Ayy = cosc*cosb + sinc*sina*sinb;
        double Ayz = -sinc*cosb + cosc*sina*sinb;

        double Azx = -sina;
        double Azy = sinc*cosa;
        double Azz = cosc*cosa;

        // The point is multiplied with the transposed matrix
        double tmpX = Axx * px + Ayx * py + Azx * pz;
        double tmpY = Axy * px + Ayy * py + Azy * pz;
        double tmpZ = Axz * px + Ayz * py + Azz * pz;

        double [] ret = new double[3];

        ret[0] = tmpX;
        ret[1] = tmpY;
        ret[2] = tmpZ;

        return ret;
    }

    // Maps a position of the equirectangular output (x, y in 0 - 1) to a position
    // in the fisheye source of the given lens; the third value is the blend weight.
    public double[] multiFish2equi(double x, double y, int iLensIDX, boolean bFirst) {
        double fHFOV, fPitch, fYaw, fRoll;

        // The field of view and lens angles arrive in degrees and become radians here. Lens 0
        // subtracts the pitch and roll deltas, other lenses add them, and every lens adds the yaw
        // delta.
        fHFOV = m_renderData.fHFOV / 180 * M_PI;
        // Flip metadata

        if (iLensIDX == 0) {
            fYaw   = (m_renderData.fYaw[iLensIDX] + m_renderData.fDeltaYaw) / 180 * M_PI;
            fPitch = (m_renderData.fPitch[iLensIDX] - m_renderData.fDeltaPitch) / 90 * M_PI;
            fRoll  = (m_renderData.fRoll[iLensIDX] - m_renderData.fDeltaRoll) / 180 * M_PI;
        } else {
            fYaw   = (m_renderData.fYaw[iLensIDX] + m_renderData.fDeltaYaw) / 180 * M_PI;
            fPitch = (m_renderData.fPitch[iLensIDX] + m_renderData.fDeltaPitch) / 90 * M_PI;
            fRoll  = (m_renderData.fRoll[iLensIDX] + m_renderData.fDeltaRoll) / 180 * M_PI;
        }

        // A field of view of 0 falls back to π (180°), which also keeps the division in phi
        // finite.
        if (fHFOV == 0) {
            fHFOV = M_PI;
        }
        double fWidth  = 1.0;
        double fHeight = 1.0;

        // Output x from 0 to 1 becomes longitude from -π to π, and y from 0 (top) to 1 becomes
        // latitude from π/2 to -π/2. For example x = 0.75, y = 0.5 gives fU = π/2, fV = 0.
        double fU = (x / fWidth  - 0.5) * 2.0 * M_PI;
        double fV = ((fHeight - y) / fHeight - 0.5) * M_PI;

        // Unit direction on the sphere with the view centre along +Y; the example above gives (1,
        // 0, 0).
        double fX = Math.cos(fV) * Math.sin(fU);
        double fY = Math.cos(fV) * Math.cos(fU);
        double fZ = Math.sin(fV);

        // Roll is left out of the matrix and added to theta instead, which turns the fisheye image
        // about its centre.
        double[] ret = rotate(fX, fY, fZ, fPitch, fYaw, 0);

        fX = ret[0];
        fY = ret[1];
        fZ = ret[2];

        double theta = Math.atan2(fZ, fX) + fRoll;
        // phi is the angle from the lens axis (+Y) divided by the field of view, i.e. the radius
        // in the fisheye image. With no rotation and a 180° field, direction (1, 0, 0) gives phi =
        // (π/2)/π = 0.5 and theta = 0.
        double phi   = Math.atan2(Math.sqrt(fX * fX + fZ * fZ), fY) * fWidth / fHFOV;

        double fTransparent = 1.0;
        // fBlendZone / 360 is the blend width in radius units. With radius 0.5 and fBlendZone 36,
        // sblend = 0.1, so phi above 0.4 is outside the lens. From 0.3 to 0.4 the weight rises
        // from 0 to 1, e.g. 0.5 at phi 0.35.
        double sblend = m_renderData.fBlendZone[iLensIDX] / 360.0;
        double fOR = m_renderData.fRadius[iLensIDX] - sblend;
        double fBZ = m_renderData.fRadius[iLensIDX] - (2 * sblend);

        // Outside the lens the first processed lens keeps weight 1 with coordinates (0, 0), so its
        // pixel is copied from the source corner; later lenses report weight 0 and doTransform
        // skips them.
        if (phi > fOR || phi < -fOR) {
            if (!bFirst) {
                fTransparent = 0.0;
            }
            fX = 0.0;
            fY = 0.0;
        } else {
            // The horizontal position is mirrored (1.0 minus) and scaled by fInRatio, then both
            // axes are shifted by this lens's own offsets into its part of the source frame.
            fX = 1.0 - (phi * Math.cos(theta) * m_renderData.fInRatio) + m_renderData.fOffsetX[iLensIDX];
            fY = m_renderData.fOffsetY[iLensIDX] + (phi * Math.sin(theta));

            if (phi > fBZ && sblend != 0) {
                fTransparent = (phi - fBZ) / sblend;
            }
        }
        ret = new double[3];
        ret[0] = fX;
        ret[1] = fY;
        ret[2] = fTransparent;
        return ret;
    }

    /**
     * Single-lens form of multiFish2equi using only lens 0's angles and no deltas. The lens circle
     * has a fixed radius of 0.5 centred at (0.5, 0.5), and directions beyond it map to (0, 0). The
     * example direction with phi 0.5 and theta 0 lands at (1.0, 0.5), the right edge.
     */
    public double[] fish2equi(double x, double y) {
        double fHFOV, fPitch, fYaw, fRoll;

        fHFOV = m_renderData.fHFOV / 180 * M_PI;

        fPitch = m_renderData.fPitch[0] / 90 * M_PI;
        fYaw   = m_renderData.fYaw[0] / 180 * M_PI;
        fRoll  = m_renderData.fRoll[0] / 180 * M_PI;

        if (fHFOV == 0) {
            fHFOV = M_PI;
        }
        double fWidth  = 1.0;
        double fHeight = 1.0;

        double fU = (x / fWidth  - 0.5) * 2.0 * M_PI;
        double fV = ((fHeight - y) / fHeight - 0.5) * M_PI;

        double fX = Math.cos(fV) * Math.sin(fU);
        double fY = Math.cos(fV) * Math.cos(fU);
        double fZ = Math.sin(fV);

        double[] ret = rotate(fX, fY, fZ, fPitch, fYaw, 0);

        fX = ret[0];
        fY = ret[1];
        fZ = ret[2];

        double theta = Math.atan2(fZ, fX) + fRoll;
        double phi   = Math.atan2(Math.sqrt(fX * fX + fZ * fZ), fY) * fWidth / fHFOV;

        if (phi > 0.5 || phi < -0.5) {
            fX = 0.0;
            fY = 0.0;
        } else {
            fX = (0.5 + (phi * Math.cos(theta))) ;
            fY = (0.5 + (phi * Math.sin(theta)) );
        }
        ret = new double[2];
        ret[0] = fX;
        ret[1] = fY;
        return ret;
    }

    /**
     * Only raises the flag that doTransform checks per row; unlike cancelAll it does not call
     * cancel on each RenderTask.
     */
    public void cancel() {
        m_bCancel = true;
    }

    public void cancelAll() {
        m_bCancel = true;

        // Without a pool, transform could not have submitted anything, so there are no tasks to
        // cancel.
        if(m_threadPool == null) {
            return;
        }

        Log.d(TAG, "CANCEL : " + m_renderData + " + " + m_tasks + " + " + m_threadPool);
        if (m_renderData != null && m_tasks != null) {
            for (int i = 0; i < m_renderData.iTaskNumber; i++) {
                if (m_tasks[i] != null) {
                    m_tasks[i].cancel();
                }
            }
        }
    }

    public int counter() {
        if (m_threadPool == null) {
            return 0;
        }
        return m_threadPool.getQueue().size() + m_threadPool.getActiveCount();
    }
    /**
     * True from transform's submissions until addSlice has received every slice.
     */
    public boolean isRunning() {
        return !m_runningIDX.isEmpty();
    }

    public int transform(AdjustVideoActivity activity, RenderData renderData, Bitmap srcBM) {
        // Create a bitmap to draw on...
        Bitmap [] bmSlice;
        int iSubHeight;
        int iCurrentY = 0;

        // Each of the NUMBER_OF_CORES + 1 tasks reports up to 100.
        m_iTotalProgress = ((NUMBER_OF_CORES + 1) * 100);

        synchronized (this) {
            m_renderData = renderData;

            m_bCancel = false;

            int iNumberCPU = NUMBER_OF_CORES + 1;

            m_activity = activity;

            // Rows per slice, rounded down; the last slice takes the rest. With height 1003 and 5
            // tasks, slices start at rows 0, 200, 400, 600 and 800, and the last is 203 rows tall.
            iSubHeight = m_renderData.iHeight / iNumberCPU;
            // On this shared RenderData iTaskNumber holds the task count that cancelAll and
            // sendProgress loop over. In the RenderData passed to addSlice the same field is read
            // as the slice index.
            m_renderData.iTaskNumber = iNumberCPU;

            // Make a new "blank" bitmap of the same size.
            m_renderData.targetBM = Bitmap.createBitmap(renderData.iWidth, renderData.iHeight, srcBM.getConfig());

            // Cleared first so indexes left from an earlier render cannot keep the list from
            // emptying.
            m_runningIDX.clear();
            m_tasks = new RenderTask[iNumberCPU];
            int iTaskIDX = 0;
            int iSliceH = iSubHeight;

            bmSlice = new Bitmap[iNumberCPU];

            // The loop stops by task count, not by row, so exactly iNumberCPU slices are made.
            for (int y = iCurrentY; iTaskIDX < iNumberCPU; y += iSliceH) {
                if (iTaskIDX >= iNumberCPU - 1) {
                    iSliceH = m_renderData.iHeight - y;
                }
                try {
                    bmSlice[iTaskIDX] = Bitmap.createBitmap(m_renderData.iWidth, iSliceH, srcBM.getConfig());
                    m_tasks[iTaskIDX] = new RenderTask(this, m_renderData, srcBM, y, iSliceH, bmSlice[iTaskIDX], iTaskIDX);

                    // The index is listed while this lock is held, and addSlice needs the same
                    // lock, so a slice that finishes early waits until its index is in the list.
                    m_threadPool.submit(m_tasks[iTaskIDX]);
                    m_runningIDX.add(iTaskIDX);
                    iTaskIDX++;
                } catch (OutOfMemoryError ex) {
                    Toast.makeText(MainActivity.instance(),"Ouch, your phone just run out of memory.",Toast.LENGTH_LONG).show();
                    Log.e(TAG, "Ouch, your phone just run out of memory.");
                    // Slices already submitted still report in; the last one ends the timer and
                    // posts the result, which is marked failed as it lacks the other slices.
                    m_renderData.bSuccess = false;
                    return 0;
                }
            }
            // Started under the lock, so a slice that finishes at once cannot reach
            // stopProgressing before the timer exists.
            startProgressing();
        }
        // Number of slices started; the out-of-memory path returns 0 instead.
        return NUMBER_OF_CORES + 1;
    }

    /**
     * Called once per slice with that slice's RenderData, whose iTaskNumber is the slice index and
     * iCurrentY its first row.
     */
    public void addSlice(RenderData renderData, boolean bSuccess) {
        Message message;
        synchronized (this) {

            // Only listed indexes are handled, so a second report for the same slice is not drawn
            // again.
            if(m_runningIDX.contains(renderData.iTaskNumber))
            {
                if (bSuccess) {
                    Canvas c = new Canvas(m_renderData.targetBM);
                    // Drawn at the slice's starting row, so slices can finish in any order. A
                    // failed slice leaves its rows blank and marks the whole result as failed.
                    c.drawBitmap(renderData.targetBM, 0, renderData.iCurrentY, null);
                } else {
                    m_renderData.bSuccess = false;
                }
                // The cast makes this List.remove(Object), removing the value rather than the
                // element at that position.
                m_runningIDX.remove((Integer) renderData.iTaskNumber);
            }

            // Checked under the lock, so only the slice that empties the list posts the done message.
            if (m_runningIDX.isEmpty()) {
                stopProgressing();

                message = new Message();
                message.what = RenderTask.RENDERING_FINISHED;
                message.obj = m_renderData;
                m_activity.getHandler().sendMessage(message);
            }
        }
    }

    // Progress
    private void startProgressing() {
        // Keeps at most one timer; stopProgressing clears the field so the next render can start a
        // new one.
        if (m_timer != null) {
            return;
        }
        try {
            m_timer = new Timer();
            UpdateProgressTask updateProgressTask = new UpdateProgressTask();
            // First update at once, then every 1000 ms on the Timer's own thread.
            m_timer.scheduleAtFixedRate(updateProgressTask, 0, 1000);
        }
        catch(IllegalStateException e)
        {
            Log.e(TAG, "IllegalStateException thrown : " + e.getMessage());
            stopProgressing();
        }
    }
    private void stopProgressing() {
        // The timer is null when transform() ran out of memory before starting it.
        if (m_timer != null) {
            m_timer.cancel();
        }
        m_timer = null;
    }
    class UpdateProgressTask extends TimerTask {

        @Override
        public void run() {

            sendProgress();
        }
    };
    public void sendProgress() {
        // With no render data or tasks, the total stays at full progress, so 100% is sent.
        float fTotal = m_iTotalProgress;
        Message message = new Message();

        if (m_renderData != null && m_tasks != null){
            fTotal = 0;

            for (int i = 0; i < m_renderData.iTaskNumber; i++) {
                if (m_tasks[i] != null) {
                    fTotal += m_tasks[i].getRenderProgress();
                } else {
                    // A missing task counts as finished. With 5 tasks at 100, 100, 50, 0 and 0 the
                    // total is 250 of 500, sent as 50.
                    fTotal += 100;
                }
            }
        }

        // The cap keeps 100 as the top value even if task reports add up to more.
        int iPercentage = (int)(fTotal * 100 / m_iTotalProgress);

        if (iPercentage > 100 ) {
            iPercentage = 100;
        }
        message.what  = RenderTask.RENDER_PROGRESS;
        message.arg1 = iPercentage;
        // Runs on the Timer thread; the activity's Handler delivers the value on its own thread.
        // m_activity is set by transform, so a transform call must come first.
        m_activity.getHandler().sendMessage(message);
    }

    /**
     * Wraps a source position back into the 0 to 1 range. A y past the bottom or top is reflected
     * and x moves by 0.5: (0.2, 1.1) gives (0.7, 0.9). Then x wraps by its whole part: 1.3 gives
     * 0.3 and -0.2 gives 0.8.
     */
    public double[] normalize(double x, double y) {
        if (y >= 1) {
            y = (2 - y);
            x += 0.5;
        } else if(y < 0) {
            y = -y;
            x += 0.5;
        }

        if (x >= 1) {
            x = x - (int) x;
        } else if (x < 0) {
            // (int) truncates toward zero, so adding the whole part of -x plus one lifts any
            // negative x to 0 or above. x exactly -1 gives 1.0, which callers clamp to the last
            // column.
            x = x + ((int) -x + 1);
        }

        double ret[] = new double[2];
        ret[0] = x;
        ret[1] = y;

        return ret;
    }

    /**
     * Renders one slice, one active lens after another, over iPartHeight rows from iCurrentY. Each
     * output pixel is mapped by multiFish2equi and, when its weight is above zero, copied from
     * srcBM into renderData.targetBM at its row within the slice. A later lens overwrites pixels
     * an earlier one wrote; the weight is only tested, never mixed. Returns false when cancelled
     * or on any exception.
     */
    public boolean doTransform(RenderData renderData, Bitmap srcBM) {
        // multiFish2equi reads lens settings through this field, so it must be set before the
        // loop.
        m_renderData = renderData;

        int iLensIDX, iRow, W, H;
        boolean bFirst = true;
        float fBase = 0;
        float fDiff = 0;

        try {
            // Equals iPartHeight, the slice's row count.
            fDiff = (m_renderData.iCurrentY + m_renderData.iPartHeight) - m_renderData.iCurrentY;

            int iTotalLens = m_renderData.nrOfLensActive();

            // Each active lens gets an equal share of 100; with 2 lenses fBase is 50.
            fBase = iTotalLens > 0 ? (100F / ((float) iTotalLens)) : 100F;

            W = srcBM.getWidth();
            H = srcBM.getHeight();

            for (iLensIDX = 0; iLensIDX < m_renderData.iNumLens; iLensIDX++) {
                if (!m_renderData.lensActive(iLensIDX)) {
                    continue;
                }
                for (iRow = m_renderData.iCurrentY; iRow < (m_renderData.iCurrentY + m_renderData.iPartHeight); iRow++) {
                    if (m_bCancel) {
                        return false;
                    }

                    double fRelY = iRow;
                    fRelY /= m_renderData.iHeight;

                    // Progress for this lens runs from fBase * iLensIDX to fBase * (iLensIDX + 1) as
                    // the rows go by.
                    float fPrg = fBase * (1F + iLensIDX - ((fDiff - (iRow - m_renderData.iCurrentY)) / fDiff));

                    // With fBase 50 and a 100-row slice, lens 0 at its 50th row gives 50 * (1 + 0
                    // - 50/100) = 25, and lens 1 at the same row gives 75.
                    synchronized (m_iProgress) {
                        m_iProgress = Math.round(fPrg);
                    }
                    for (int i = 0; i < m_renderData.iWidth; i++) {
                        double fRelX = i;
                        fRelX /= m_renderData.iWidth;

                        // Multi Lens
                        double[] orig = multiFish2equi(fRelX, fRelY, iLensIDX, bFirst);

                        if (orig[2] > 0) {
                            double[] results = normalize(orig[0], orig[1]);

                            // Scales to source pixels; a coordinate of exactly 1.0 gives W or H,
                            // which the clamps below bring back to the last column or row.
                            int x = (int) (results[0] * W);
                            int y = (int) (results[1] * H);

                            // Keep the position inside the source bitmap
                            if(y > H - 1) {
                                y = H - 1;
                            }
                            if(x > W - 1) {
                                x = W - 1 ;
                            }

                            // Get the source pixels color
                            int rgb = srcBM.getPixel(x, y);

                            // Row inside the slice bitmap, whose first row is iCurrentY of the
                            // full image.
                            int finalY = iRow - m_renderData.iCurrentY;

                            if (finalY < 0) {
                                finalY = 0;
                            }
                            // Set the target pixel
                            m_renderData.targetBM.setPixel(i, finalY, rgb);
                        }
                    }
                }
                // Only the first processed lens also fills pixels outside its radius
                bFirst = false;
            }
        } catch (Exception e) {
            Log.e(TAG, "ERROR.");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Single-lens renderer using fish2equi. It writes every pixel of the slice, with no lens loop,
     * weight check or progress update.
     */
    public boolean doTransform_orig(RenderData renderData, Bitmap srcBM) {
        m_renderData = renderData;

        int iRow, W, H;

        try {
            W = srcBM.getWidth();
            H = srcBM.getHeight();


            for (iRow = m_renderData.iCurrentY; iRow < (m_renderData.iCurrentY + m_renderData.iPartHeight); iRow++) {
                if (m_bCancel) {
                    return false;
                }
                double fRelY = iRow;
                fRelY /= m_renderData.iHeight;

                for (int i = 0; i < m_renderData.iWidth; i++) {
                    double fRelX = i;
                    fRelX /= m_renderData.iWidth;

                    // Single Lens
                    double[] orig = fish2equi(fRelX, fRelY);

                    double[] results = normalize(orig[0], orig[1]);

                    int x = (int) (results[0] * W);
                    int y = (int) (results[1] * H);

                    // Keep the position inside the source bitmap
                    if (y > H - 1) {
                        y = H - 1;
                    }

                    if (x > W - 1) {
                        x = W - 1;
                    }

                    // Get the source pixels color
                    int rgb = srcBM.getPixel(x, y);

                    int finalY = iRow - m_renderData.iCurrentY;

                    if (finalY < 0) {
                        finalY = 0;
                    }
                    m_renderData.targetBM.setPixel(i, finalY, rgb);
                }

            }
        } catch (Exception e) {
            Log.e(TAG, "ERROR.");
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
