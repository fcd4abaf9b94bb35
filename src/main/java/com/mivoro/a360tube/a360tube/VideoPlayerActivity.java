/*
 * Plays the file returned by MainActivity.CONFIG.getLastFile() on a 500x500 TextureView turned by
 * 32 degrees, and draws a bouncing green square on that same view from a background thread. When
 * the view's texture becomes available, a MediaPlayer is bound to it and prepared asynchronously.
 * The rendering thread and playback start only once preparation completes. Destroying the texture
 * signals the thread to stop and releases the player and surface.
 */
package com.mivoro.a360tube.a360tube;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.IOException;

public class VideoPlayerActivity extends Activity implements TextureView.SurfaceTextureListener{
    private TextureView mTextureView;
    private MediaPlayer mMediaPlayer;
    private Surface mVideoSurface;
    /**
     * Stays null until the player is prepared, which is why the teardown checks it.
     */
    private RenderingThread mThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout layout = new FrameLayout(this);

        mTextureView = new TextureView(this);
        mTextureView.setSurfaceTextureListener(this);
        // A non-opaque view lets the pixels the renderer clears show what lies behind the view.
        mTextureView.setOpaque(false);
        mTextureView.setRotation(32);

        // Center the child TextureView within the parent.
        layout.addView(mTextureView, new FrameLayout.LayoutParams(500, 500, Gravity.CENTER));
        setContentView(layout);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        String datasource = MainActivity.CONFIG.getLastFile();
        mMediaPlayer = new MediaPlayer();
        try {
            // If this throws, the activity finishes before a Surface is created, so mVideoSurface
            // stays null.
            mMediaPlayer.setDataSource(datasource);
        } catch (IOException t) {
            Toast.makeText(this, "Cannot play \"" + datasource + "\".", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        System.out.println("After Datasource: " + datasource);

        mVideoSurface = new Surface(surface);
        mMediaPlayer.setSurface(mVideoSurface);
        mMediaPlayer.prepareAsync();
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The thread is created only here, after preparation, so drawing and playback
                // start together.
                mThread = new RenderingThread(mTextureView);
                mThread.start();
                mp.start();
            }
        });
    }
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mThread != null)
            mThread.stopRendering();
        mMediaPlayer.release();
        if (mVideoSurface != null)
            mVideoSurface.release();
        // Returning true lets the TextureView release the SurfaceTexture itself once this callback
        // returns.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    // Draws a bouncing square on the TextureView
    private static class RenderingThread extends Thread {
        private final TextureView mSurface;
        /**
         * Volatile so that the write in stopRendering, made on another thread, is seen by the loop
         * in run.
         */
        private volatile boolean mRunning = true;

        public RenderingThread(TextureView surface) {
            mSurface = surface;
        }

        @Override
        public void run() {
            float x = 0.0f;
            float y = 0.0f;
            float speedX = 5.0f;
            float speedY = 3.0f;
            Paint paint = new Paint();
            paint.setColor(0xff00ff00); // Green
            while (mRunning && !Thread.interrupted()) {
                final Canvas canvas = mSurface.lockCanvas(null);
                if (canvas == null)
                    break; // the surface cannot be locked, e.g. while the player holds it
                try {
                    // Make sure the drawings are transparent and not alpha blended
                    canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                    canvas.drawRect(x, y, x + 20, y + 20, paint);
                } finally {
                    mSurface.unlockCanvasAndPost(canvas);
                }
                // A step is reversed before it would reach an edge; with width 500, x=470 moves to
                // 475, then 475+20+5 reaches 500, so speedX becomes -5 and x returns to 470.
                if (x + 20 + speedX >= mSurface.getWidth() || x + speedX <= 0) {
                    speedX = -speedX;
                }
                if (y + 20 + speedY >= mSurface.getHeight() || y + speedY <= 0) {
                    speedY = -speedY;
                }
                x += speedX;
                y += speedY;
                try {
                    // Sleep a little to cap the frame rate at around 60fps
                    sleep(15);
                } catch (InterruptedException e) {
                }
            }
        }

        void stopRendering() {
            // The interrupt cuts a sleep short, but the swallowed InterruptedException clears the
            // interrupt status, so the loop relies on mRunning to end.
            interrupt();
            mRunning = false;
        }
    }
}
