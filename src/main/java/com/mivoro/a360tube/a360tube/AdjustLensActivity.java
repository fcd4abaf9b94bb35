/*
 * Lets the user fit each lens's input circle and one shared field of view over the video, then
 * write the result back into a configuration. Taps on the video pick or release a lens by its
 * bounding box, drags move and pinches scale the circle of the lens picked last, and a fine-tune
 * checkbox cuts each step to a tenth. These edits build up in one AdjustData per lens and are
 * drawn on an overlay bitmap. On touch release, setConfigTest folds the edits into m_configTest,
 * and a render is requested only when the result differs from the last one rendered. Accept copies
 * m_configTest into the starting config; cancel leaves that config unchanged.
 */
package com.mivoro.a360tube.a360tube;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;

import com.garrotix.filebrowser.BrowserActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AdjustLensActivity extends AdjustVideoActivity implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener
{
    public final static String TAG = AdjustLensActivity.class.getSimpleName();

	/**
	 * Replaced in initMe by the settings config when one is set; whichever config is used is the
	 * one Accept overwrites.
	 */
	ConfigContainer m_config = MainActivity.CONFIG;
	/**
	 * Working copy that setConfigTest rebuilds from m_config plus the per-lens edits; createBitmap
	 * renders from it and Accept copies it back.
	 */
	ConfigContainer m_configTest = new ConfigContainer();
	/**
	 * Snapshot of m_configTest from the last touch-up render, so a release that changes nothing
	 * does not call _renderLowHigh again.
	 */
	ConfigContainer m_configLast = new ConfigContainer();
    /**
     * Read by the media controller's overridden hide(): only while this is true does hide() really
     * hide, otherwise it shows the controller again.
     */
    private boolean m_bForceHide = false;
    /**
     * Height over width of the video view. touchDown uses it to turn a height-based radius into a
     * width fraction, and adjustAspectRatio sizes the view from it; 0.5 matches the 1440 x 720
     * defaults below.
     */
    double m_fRatio = 0.5;
    /**
     * Applied to every lens by setConfigTest, taken from lens 0 at start and then from the text
     * field.
     */
    double m_fFOV = 220.0;
    /**
     * Set during a pinch and cleared by each single tap-up.
     */
    boolean m_bZooming = false;

    /**
     * Pixel size of the video view, refreshed on prepare and on each touch-down; the overlay
     * bitmap has this size and tap positions are divided by it.
     */
    int m_iVideoWidth = 1440;
    int m_iVideoHeight = 720;
    /**
     * Index of the selected lens, or -1 for none; while it is -1 the touch listener does not
     * consume touches.
     */
    int m_iActiveLens = -1;
    /**
     * Edit entry of the lens picked last; drags and pinches change this entry even after that lens
     * is released.
     */
    AdjustData m_data;
    /**
     * One entry per lens, in the config's lens order; setConfigTest reads them by lens index.
     */
    ArrayList<AdjustData> m_listData;

    private GestureDetectorCompat m_detector;
    private ScaleGestureDetector m_scaleDetector;

    /**
     * Pending edit for one lens, relative to the starting config: fScaleFactor multiplies its
     * input radius and the offsets are in view pixels, divided by the view size when applied.
     */
    public class AdjustData
    {
        float fScaleFactor = 1.0f;
        float fOffsetX = 0;
        float fOffsetY = 0;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        m_configTest.setFrom(m_config);
    }

    /**
     * Builds the screen: picks the config to edit, creates one edit entry per lens, wires the
     * video, text field and buttons, then either loads the last video or opens the file browser.
     */
    @Override
    protected void initMe(Bundle savedInstanceState)
    {
    	setContentView(R.layout.activity_adjustlens);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        m_listData = new ArrayList<AdjustData>();

        // The settings screen's config wins when it exists, so Accept writes into that one;
        // otherwise the main config is edited.
        m_config = CameraSettingsActivity.CONFIG == null ? MainActivity.instance().CONFIG : CameraSettingsActivity.CONFIG;

        // Starting as a copy keeps the values of lenses that are never touched.
        m_configTest = new ConfigContainer( m_config );
		m_fDeltaYaw = m_config.getDeltaYaw();
		m_fDeltaRoll = m_config.getDeltaRoll();
		m_fDeltaPitch = m_config.getDeltaPitch();

		// Lens 0's horizontal FOV seeds the shared field; setConfigTest later sets every lens's
		// horizontal and vertical FOV to it.
		m_fFOV = m_config.getLens(0).m_fHFov;


		// Entries start at scale 1 and zero offset, which leaves each lens unchanged.
		for( int iLens = 0; iLens < m_config.getNumLens(); iLens++ )
        {
            AdjustData data = new AdjustData();
            m_listData.add(data);
        }

        // Needs at least one lens; get(0) throws on an empty list.
        m_data = m_listData.get( 0 );

        createLensChecks( m_config );


        TouchImageView imageView = findViewById(R.id.iv_av_preview);

        imageView.setMaxZoom(10.0f);

        FastVideoView videoView = findViewById(R.id.iv_av_fastvideo);

        videoView.setAutoHideTimeout(0);
        videoView.setMaxSize(1440, 720);

        // On pause the overlay, thumbnail and adjusted bitmap are rebuilt for the current frame.
        videoView.setOnPauseListener(new FastVideoView.OnPauseListener() {
            @Override
            public void onPause() {
                createLensOverlay();
                createThumbnail();
                // Zeroed before calcResolution, the same below-one test setPreview uses to trigger
                // a recalculation.
                m_iWidth = 0;
                calcResolution();
                createBitmap();
                // After 1.2 seconds the timer calls _onStopTouch and then cancels itself, which
                // ends the timer's thread.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        _onStopTouch();
                        timer.cancel();
                    }
                }, 1200);
            }
        });
        videoView.setOnPlayListener(new FastVideoView.OnPlayListener() {
            @Override
            public void onPlay() {
            }
        });

        videoView.setOnPreparedListener(new FastVideoView.OnPreparedListener() {
            @Override
            public void onPrepared() {
                Log.e(TAG, "onPrepared ");

                // The size is read two seconds after prepare and on the UI thread, since views may
                // only be touched there; the timer cancels itself first.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        runOnUiThread(new Runnable() {
                            public void run() {

                                FastVideoView videoView = findViewById(R.id.iv_av_fastvideo);
                                if (videoView == null)
                                    return;

                                m_iVideoWidth = videoView.getMeasuredWidth();
                                m_iVideoHeight = videoView.getMeasuredHeight();
                                m_fRatio = (double) m_iVideoHeight / (double) m_iVideoWidth;

                                adjustAspectRatio();
                            }
                        });
                    }
                }, 2000);

            }
        });

        videoView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Each touch-down re-measures the view; if adjustAspectRatio had to resize it, the
                // listener returns false at once, so the event is not consumed and never reaches
                // the gesture detectors.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    m_iVideoWidth = v.getMeasuredWidth();
                    m_iVideoHeight = v.getMeasuredHeight();
                    m_fRatio = (double) m_iVideoHeight / (double) m_iVideoWidth;

                    if (adjustAspectRatio())
                            return false;
                }
                // On release with a lens selected, m_configTest is rebuilt and a render is
                // requested only if it differs from the config rendered last.
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    Log.d(TAG, "ACTION_UP");
                    if (m_iActiveLens >= 0)
                    {
                        setConfigTest();
                        if (!m_configTest.sameAs(m_configLast)) {
                            m_configLast.setFrom(m_configTest);
                            _renderLowHigh();
                        }
                    }
                    // Every release hides the keyboard and brings the controller back.
                    showKeyboard(false);
                }
                // Touches are consumed only while a lens is selected, so without a selection they
                // reach the player controls. Read before the tap is handled, so the tap that
                // deselects the lens is still consumed and not handled a second time.
                boolean bSelected = m_iActiveLens >= 0;
                onTouchEvent(event);
                return bSelected;
            }
        });

        final EditText fovText = findViewById(R.id.iv_av_fov);
        // Set before the watcher is added, so filling in the start value does not trigger a
        // render.
        fovText.setText(Double.toString(m_fFOV));

        fovText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each parsable edit re-renders at once; an empty field leaves m_fFOV at its last
                // value.
                String strFOV = editable.toString();
                if (!strFOV.isEmpty()) {
                    try {
                        m_fFOV = Double.parseDouble(strFOV);
                    } catch (NumberFormatException e) {
                        // incomplete input such as "." or "-"
                        return;
                    }
                    _renderLowHigh();
                }
            }
        });

        fovText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && fovText.isEnabled() && fovText.isFocusable()) {
                    // Posted so the keyboard is shown after the focus change has finished.
                    fovText.post(new Runnable() {
                        public void run() {
                            showKeyboard(true);
                        }
                    });
                }
            }
        });

        Button btn = findViewById(R.id.cancel_button);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel finishes with no result and no change to the config.
                    finish();
                }
            });
        }
        btn = findViewById(R.id.accept_button);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Accepting copies the adjusted config into the config the screen started from
                    // (the settings config, or else the main config) but keeps that config's last
                    // file, which a file picked here may have changed; cancelling leaves it
                    // unchanged.
                    m_configTest.setLastFile(m_config.getLastFile());
                    m_config.setFrom(m_configTest);
                    Intent intent = new Intent();
                    AdjustLensActivity.this.setResult( CameraSettingsActivity.ID_ADJUST_LENS_RESULT, intent );
                    finish();
                }
            });
        }

        // With a last file the video loads and the preview is built at once, and _onStopTouch runs
        // 1.2 seconds later.
        if (!m_config.getLastFile().isEmpty()) {
                setVideoPath(m_config.getLastFile());
                setPreview();
                calcResolution();
                createBitmap();
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        _onStopTouch();
                    }
                },1200);
        } else {
            // With no last file the browser opens so a video can be chosen; onActivityResult loads
            // the pick.
            showFileDialog();
        }

        // The detectors are created here; onTouchEvent dereferences them, so touches must not
        // reach it before this point.
        m_detector = new GestureDetectorCompat(videoView.getContext(), this);
        m_scaleDetector = new ScaleGestureDetector(getApplicationContext(), new ScaleListener());
        // Double-tap callbacks are routed here as well, but they only log.
        m_detector.setOnDoubleTapListener(this);
	}

    /**
     * Switches between typing the FOV and using the player. m_bForceHide is set first because the
     * controller's overridden hide() only hides while it is true; showing the keyboard therefore
     * hides the controller, and hiding the keyboard shows the controller, clears focus and closes
     * the input method.
     */
    private void showKeyboard(boolean bShow)
    {
        m_bForceHide = bShow;

        EditText et = findViewById(R.id.iv_av_fov);
        FastVideoView video = findViewById(R.id.iv_av_fastvideo);
        MediaController controller = video.getMediaController();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (bShow)
        {
            if (controller != null && controller.isShowing())
                controller.hide();
            imm.toggleSoftInputFromWindow(et.getWindowToken(), InputMethodManager.SHOW_IMPLICIT, 0);
        }
        else
        {
            // show(0) keeps the controller up with no timeout.
            if (controller != null && !controller.isShowing())
                controller.show(0);
            View v = getCurrentFocus();
            if (v != null)
                v.clearFocus();
            // Focus then rests on the main layout rather than on the text field.
            LinearLayout ll = findViewById(R.id.av_ll_main);
            ll.requestFocus();
            imm.hideSoftInputFromWindow(et.getWindowToken(),0);
        }
    }

    /**
     * Resizes the video view so its height is its width times m_fRatio and returns true when it
     * did; for example a width of 1080 at ratio 0.5 becomes 1080 x 540. Returns false when the
     * view is missing or already has that ratio.
     */
    private boolean adjustAspectRatio()
    {
        FastVideoView videoView = findViewById(R.id.iv_av_fastvideo);
        if (videoView == null)
            return false;

        if ((double) videoView.getHeight() / (double) videoView.getWidth() != m_fRatio)
        {
            int iWidth = videoView.getWidth();
            int iHeight = (int) (iWidth * m_fRatio);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iWidth, iHeight);
            // The new params replace the earlier ones: the view is pinned to the parent's bottom
            // and centered.
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            videoView.setLayoutParams( params );
            videoView.requestLayout();
            return true;
        }
        return false;
    }

    /**
     * Every event goes to both the tap/drag detector and the pinch detector before the default
     * handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        this.m_detector.onTouchEvent(event);
        this.m_scaleDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent event) {
        Log.d(TAG, "onDown: " + event.toString());
        return true;
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2,
                           float velocityX, float velocityY) {
        Log.d(TAG, "onFling: " + event1.toString() + event2.toString());
        return true;
    }

    @Override
    public void onLongPress(MotionEvent event) {
        Log.d(TAG, "onLongPress: " + event.toString());
    }

    /**
     * Moves the edited circle with the finger: the distances are the previous minus the current
     * position, so subtracting them follows the drag. With fine tune checked a 30-pixel drag moves
     * it 3 pixels. Only the overlay is redrawn here; the config is rebuilt on release.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        Log.d(TAG, "onScroll: " + e1.toString() + e2.toString());
        CheckBox checkBox = findViewById(R.id.iv_av_chk_fine_tune);
        if (checkBox != null && checkBox.isChecked())
        {
            distanceX /= 10.0f;
            distanceY /= 10.0f;
        }

        // The offset keeps fractions of a pixel, so fine-tune steps below one pixel add up.
        m_data.fOffsetX = m_data.fOffsetX - distanceX;
        m_data.fOffsetY = m_data.fOffsetY - distanceY;

        createLensOverlay();

        return true;
    }

    @Override
    public void onShowPress(MotionEvent event) {
        Log.d(TAG, "onShowPress: " + event.toString());
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event)
    {
        Log.d(TAG, "onSingleTapUp: " + event.toString());

        // Clearing the flag first lets touchDown go on to toggle the lens at the tap point.
        m_bZooming = false;
        touchDown(event);

        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        Log.d(TAG, "onDoubleTap: " + event.toString());
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        Log.d(TAG, "onDoubleTapEvent: " + event.toString());
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        Log.d(TAG, "onSingleTapConfirmed: " + event.toString());
        return true;
    }

    /**
     * Turns the tap into fractions of the video view and toggles the first lens whose box contains
     * it: another lens becomes active and m_data points at its entry, the active one is released,
     * and a tap outside every box changes nothing. The overlay is redrawn in each case.
     */
    private void touchDown(MotionEvent event)
    {
        if (m_bZooming)
            return;


        FastVideoView videoView = findViewById(R.id.iv_av_fastvideo);

        if (videoView == null)
            return;

        float fX;
        float fY;
        // With no lens selected the tap is made relative to the view's screen position; with one
        // selected, the event coordinates are used as given.
        if (m_iActiveLens < 0)
        {
            int[] location = {0,0};
            videoView.getLocationOnScreen(location);

            fX = (event.getX() - location[0])/ (float) m_iVideoWidth;
            fY = event.getY() - location[1];
            fY /= m_iVideoHeight;
        }
        else
        {
            fX = event.getX() / (float) m_iVideoWidth;
            fY = event.getY() / (float) m_iVideoHeight;
        }

        // toggle selection of the lens whose bounding box contains the tap
        for( int i = 0; i < m_config.getNumLens(); i++ )
        {
            LensData lens = m_config.getLens(i);
            // Boxes use the stored config values, not pending edits. Radii are fractions of the
            // view height, so the horizontal half-width is radius times height over width: on a
            // 1440 x 720 view, radius 0.45 at offset X 0.25 gives X 0.025 to 0.475, while Y spans
            // offset Y plus or minus 0.45.
            double dX1 = lens.m_fInputOffsetX - lens.m_fInputRadius * m_fRatio;
            double dX2 = lens.m_fInputOffsetX + lens.m_fInputRadius * m_fRatio;
            double dY1 = lens.m_fInputOffsetY - lens.m_fInputRadius * 1.0;
            double dY2 = lens.m_fInputOffsetY + lens.m_fInputRadius * 1.0;

            // Lower edges are open and upper edges closed; lenses are tested in index order, so
            // where boxes overlap the lower index wins.
            if (fX > dX1 && fX <= dX2 && fY > dY1 && fY <= dY2)
            {
                if (i == m_iActiveLens)
                {
                    m_iActiveLens = -1;
                }
                else
                {
                    m_iActiveLens = i;
                    m_data = m_listData.get(i);
                }
                break;
            }
        }

        createLensOverlay();
    }

    /**
     * Draws a new transparent bitmap the size of the video view and sets it on the overlay image:
     * the selected lens's adjusted circle in green with a dashed red crosshair when a lens is
     * selected, and in every case a red frame along the bitmap's edges.
     */
    protected void createLensOverlay()
    {
        Paint myPaint = new Paint();
        myPaint.setAntiAlias(true);
        myPaint.setStyle(Paint.Style.STROKE);
        myPaint.setStrokeJoin(Paint.Join.ROUND);
        myPaint.setColor(Color.GREEN);
        myPaint.setAlpha(128);
        myPaint.setStrokeWidth(10);

        Paint fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setColor(Color.WHITE);
        fillPaint.setAlpha(64);


        Paint myPaintBox = new Paint();
        myPaintBox.setAntiAlias(true);
        myPaintBox.setStyle(Paint.Style.STROKE);
        myPaintBox.setStrokeJoin(Paint.Join.ROUND);
        myPaintBox.setColor(Color.RED);
        myPaintBox.setAlpha(160);
        myPaintBox.setStrokeWidth(5);

        Paint myPaintCross = new Paint();
        myPaintCross.setAntiAlias(true);
        myPaintCross.setStyle(Paint.Style.STROKE);
        myPaintCross.setColor(Color.RED);
        myPaintCross.setStrokeWidth(2);
        myPaintCross.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));

        Bitmap myBitmap = Bitmap.createBitmap(m_iVideoWidth, m_iVideoHeight, Bitmap.Config.ARGB_8888);
        Canvas myCanvas = new Canvas(myBitmap);

        if( m_iActiveLens >= 0 )
        {
            LensData lens = m_config.getLens(m_iActiveLens);
            // Same mapping setConfigTest applies: radius times view height times scale, center at
            // offset times view size plus the pixel offset. Radius 0.45 at height 720 and scale 1
            // gives a 324-pixel circle.
            float fXr = (float) (lens.m_fInputRadius * m_iVideoHeight * m_data.fScaleFactor);
            float fX = (float) (lens.m_fInputOffsetX * m_iVideoWidth + m_data.fOffsetX);
            float fY = (float) (lens.m_fInputOffsetY * m_iVideoHeight + m_data.fOffsetY);


            myCanvas.drawCircle(fX, fY, fXr, myPaint);
            myCanvas.drawCircle(fX, fY, fXr, fillPaint);
            // Crosshair arms reach 5% past the circle, 340.2 pixels in the 324-pixel example.
            float fXh = fXr * 1.05f;

            //cross
            myCanvas.drawLine(fX - fXh, fY, fX + fXh, fY, myPaintCross);
            myCanvas.drawLine(fX, fY - fXh, fX, fY + fXh, myPaintCross);

            // 0.707 is about one over the square root of 2, so the diagonal ends also lie fXh from
            // the center.
            float fXhc = (float) (fXh * 0.707);
            myCanvas.drawLine(fX - fXhc, fY - fXhc, fX + fXhc, fY + fXhc, myPaintCross);
            myCanvas.drawLine(fX + fXhc, fY - fXhc, fX - fXhc, fY + fXhc, myPaintCross);
        }

        //box
        myCanvas.drawLine( 0, 0, m_iVideoWidth, 0, myPaintBox);
        myCanvas.drawLine( m_iVideoWidth, 0,m_iVideoWidth, m_iVideoHeight, myPaintBox);
        myCanvas.drawLine( m_iVideoWidth, m_iVideoHeight,0, m_iVideoHeight, myPaintBox);
        myCanvas.drawLine( 0, m_iVideoHeight,0, 0, myPaintBox);

        final ImageView myImageView = findViewById(R.id.iv_av_overlay);
        myImageView.setImageBitmap(myBitmap);
    }

    /**
     * Anchors the player's controller to the controller image view and overrides hide(), so the
     * controller stays shown unless showKeyboard has set m_bForceHide; hide() does nothing while
     * the controller is not attached to a window.
     */
    @Override
    public void setDefMediaController ()
    {
        FastVideoView videoView = findViewById( R.id.iv_av_fastvideo );
        if (videoView == null) {
            return;
        }

        final ImageView myImageView = findViewById(R.id.iv_av_controller);
        final MediaController mediaController= new MediaController(myImageView.getContext()) {
            @Override
            public void hide() {
                if (isAttachedToWindow()) {
                    if( m_bForceHide )
                    {
                        super.hide();
                    }
                    else
                    {
                        super.show();
                    }
                }
            }
        };

        videoView.setMediaController(mediaController);
        mediaController.setAnchorView(myImageView);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Shows the frame bitmap, or a thumbnail when there is none, scaled to getResolution's size in
     * the preview view, and moves the progress bar from 0 to 100. With neither bitmap it returns
     * with progress left at 0.
     */
    @Override
    public void setPreview()
    {
        ProgressBar progress = findViewById(R.id.av_progress);
        progress.setProgress(0);

        Bitmap bmpPreview;
        // Only the reference is read under m_bitmapLock; the bitmap is then used outside the lock.
        synchronized( m_bitmapLock )
        {
            bmpPreview = m_bitmap;
        }
        if (bmpPreview == null)
        {
            bmpPreview = createThumbnail();
        }

        if (bmpPreview == null)
            return;

        if (m_iWidth < 1)
            calcResolution();

        int[] aiResolution = getResolution();

        Bitmap bmpP = Bitmap.createScaledBitmap(bmpPreview, aiResolution[0], aiResolution[1], true);

        TouchImageView imageView = findViewById(R.id.iv_av_preview);

        imageView.setImageBitmap(bmpP);

        displayData();

        progress.setProgress(100);

    }

	/**
	 * Renders from m_configTest with the current edits applied; only when the video view is
	 * missing does it fall back to the superclass's rendering.
	 */
	@Override
	protected Bitmap createBitmap()
	{
        if (!setConfigTest() )
        {
            return super.createBitmap();
        }
        return createBitmap(m_configTest);
    }

    /**
     * Rebuilds each lens of m_configTest from the matching lens of m_config plus its edit entry,
     * so edits stay relative to the starting values and are never added onto earlier results. Each
     * lens gets the shared FOV on both axes, its radius times the scale, and its offsets plus the
     * pixel offsets divided by the view size. Returns false, changing nothing, when the video view
     * is missing.
     */
    private boolean setConfigTest()
    {
        FastVideoView videoView = findViewById(R.id.iv_av_fastvideo);

        if (videoView == null)
            return false;


        // Before layout the view reports 0, so the stored sizes are used instead, which keeps the
        // divisor above zero.
        int iVideoWidth = videoView.getWidth() == 0 ? m_iVideoWidth : videoView.getWidth();
        int iVideoHeight = videoView.getHeight() == 0 ? m_iVideoHeight : videoView.getHeight();


        for( int i = 0; i < m_config.getNumLens(); i++ )
        {
            LensData lens = m_config.getLens(i);
            LensData lensTest = m_configTest.getLens(i);
            AdjustData data = m_listData.get(i);

            lensTest.m_fVFov = lensTest.m_fHFov = m_fFOV;

            lensTest.m_fInputRadius = lens.m_fInputRadius * data.fScaleFactor;

            // For example, offset X 0.25 with a 72-pixel drag on a 1440-pixel-wide view gives 0.25
            // + 0.05 = 0.30.
            lensTest.m_fInputOffsetX = lens.m_fInputOffsetX + data.fOffsetX/iVideoWidth;
            lensTest.m_fInputOffsetY = lens.m_fInputOffsetY + data.fOffsetY/iVideoHeight;
        }

        return true;
    }

    /**
     * Opens the file browser for a video, starting in the folder of the main config's last file
     * when that path names an existing file; otherwise the path itself is passed as the start
     * folder.
     */
    private void showFileDialog()
    {
        Intent intent = new Intent( this, BrowserActivity.class );

        String fileName = MainActivity.instance().CONFIG.getLastFile();
        File file = new File(fileName);
        if( file.isFile() )
        {
            fileName = fileName.substring(0,fileName.lastIndexOf(File.separator));
        }

        intent.putExtra("dir", fileName);
        intent.putExtra("FileName", MainActivity.instance().CONFIG.getLastFile() );
        intent.putExtra("BrowserType", BrowserActivity.PICK_VIDEO_FILE );

        startActivityForResult(intent, BrowserActivity.PICK_VIDEO_FILE );
    }

    /**
     * Handles only a successful pick from the browser. An existing file becomes the main config's
     * last file, which is saved, and is loaded into the player; the chosen name is shown in a
     * toast even when no such file exists.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (resultCode == RESULT_OK && requestCode == BrowserActivity.PICK_VIDEO_FILE)
        {
            String fileName = "";

            Bundle bundle = intent.getExtras();
            if (bundle != null)
            {
                fileName = bundle.getString("FileName");
            }

            if (new File(fileName).exists())
            {
                MainActivity.instance().CONFIG.setLastFile(fileName);
                MainActivity.instance().CONFIG.save();
                setVideoPath( fileName );
            }
            Toast.makeText( this, fileName, Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Pinch handler that scales the circle of the lens picked last.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScale(ScaleGestureDetector scaleDetector)
        {
            float fScaleFactor = scaleDetector.getScaleFactor();
            CheckBox checkBox = findViewById(R.id.iv_av_chk_fine_tune);
            if (checkBox != null && checkBox.isChecked())
            {
                // Fine tune keeps a tenth of the step's distance from 1: a pinch factor of 1.2
                // becomes 1.02 and 0.8 becomes 0.98.
                fScaleFactor = 1.0f - ( 1.0f - fScaleFactor ) * 0.1f;
            }

            m_data.fScaleFactor *= fScaleFactor;

            // The running scale is clamped to 0.1 through 5 after each step.
            m_data.fScaleFactor = Math.max(0.1f, Math.min(m_data.fScaleFactor, 5.0f));

            m_bZooming = true;

            createLensOverlay();

            return true;
        }
    }

}
