/*
 * Lets the user pick a video, grab the frame at the paused position and tune yaw, roll and pitch
 * offsets with three seek bars, while a Transform from MainActivity renders an equirectangular
 * preview in the background. Rendering runs in two passes: calcResolution records a full size and
 * sets a fast 128x64 size, _onStartTouch cancels work and drops to the fast size, and _onStopTouch
 * cancels work and renders at full size. m_handler, on the main looper, takes RENDERING_FINISHED
 * and RENDER_PROGRESS messages, swaps m_bitmap under m_bitmapLock and redraws. Per-lens checkboxes
 * set bits in m_iLensBitmap; when none is set the raw frame is shown without rendering. The
 * offsets are written back to the shared ConfigContainer before moving to the previous or next
 * screen.
 */
package com.mivoro.a360tube.a360tube;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garrotix.filebrowser.BrowserActivity;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class AdjustVideoActivity extends AppCompatActivity
{
/**
 * Serves as the log tag and also as the Intent extra key that carries the video path to the next
 * screen.
 */
public static final String TAG = AdjustVideoActivity.class.getSimpleName();
/**
 * True means reopen the last file instead of showing the file browser; kept across recreation
 * under the "RECOVER" key.
 */
private boolean m_bRecoverActivity = false;

/**
 * Set by setLensMask when no lens bit is set; while true, renders are neither started nor
 * displayed and the raw frame is shown.
 */
boolean m_bDisplayOrig = false;

/** Original and result bitmaps for both displaying the preview and varios check of the lens-calibration */
protected Bitmap m_origBitmap, m_bitmap;

/** to synchronize access to m_bitmap */
protected Bitmap m_bitmapLock;

/** Holds the currently selected pitch value Part of the EQR calibration_configuration. */
double m_fDeltaPitch = 0;

/** Holds the currently selected roll value Part of the EQR calibration_configuration. */
double m_fDeltaRoll = 0;

/** Holds the currently selected yaw value Part of the EQR calibration_configuration. */
double m_fDeltaYaw = 0;

/** set to true to follow the fast preview with a full-resolution rendering */
boolean m_bRenderFull = false;

/**
 * One bit per lens, where bit i set includes lens i; starting at -1 sets every bit, which matches
 * the checkboxes being created checked.
 */
int m_iLensBitmap = -1;

/**
 * Size requested for the next render; 0 marks it as not yet computed, and 128x64 is the fast
 * preview size.
 */
int m_iWidth = 0, m_iHeight = 0;

/**
 * Full preview size from calcResolution, which _onStopTouch switches to.
 */
int m_iScaledUpWidth = 0, m_iScaledUpHeight = 0;

private LinkedList<RenderData> m_listTransformResults = new LinkedList<>();

/**
 * Returns the main-looper handler that processes render results and progress.
 */
public Handler getHandler()
{
	return m_handler;
}

/**
 * Handles the result of the Transformation that renders the Equi-Rectangular image.
 */
private Handler m_handler = new Handler(Looper.getMainLooper()){
	@Override
	public void	handleMessage(Message msg)
	{
		if (msg.what == RenderTask.RENDERING_FINISHED)
		{	// *** Get Result of rotation thread and display the result in the imageView
			RenderData data = (RenderData)msg.obj;
			// A failed render leaves the current preview unchanged.
			if(data.bSuccess)
			{
				// If all lenses were unchecked while this render was running, its result is
				// dropped so the raw frame stays visible.
				if (!m_bDisplayOrig)
				{
					synchronized (m_bitmapLock) {m_bitmap = data.targetBM;}
					setPreview();            // Display the result in the preview-picture
					ProgressBar progress = findViewById(R.id.av_progress);
					int progPercent = 100;
					// After the fast pass from _renderLowHigh, this starts the full pass; the flag
					// is cleared first so the full pass's own result does not start another one.
					// The bar goes back to 0 for the new render, and cancelRenderThreads may block
					// this main-thread call for up to 500 ms.
					if (!m_bDisplayOrig && m_bRenderFull) {
						m_bRenderFull = false;
						_onStopTouch();
						progPercent = 0;
					}
					progress.setProgress(progPercent);
				}
			}
		}
		else if (msg.what == RenderTask.RENDER_PROGRESS)
		{	// *** Progress update of the rotation thread
			ProgressBar progress = findViewById(R.id.av_progress);
			// arg1 carries the progress value.
			progress.setProgress(msg.arg1);
		}
	}
};

/**
 * Zeroing the width and recomputing sets the 128x64 fast size for renders while dragging, and
 * cancelling lets the next createBitmap start instead of returning early because a transform is
 * running.
 */
protected void _onStartTouch()
{
	m_iWidth = 0;
	calcResolution();
	cancelRenderThreads();
}
/**
 * Also runs from Timer threads as well as seek-bar release; it does nothing while the raw frame is
 * displayed.
 */
protected void _onStopTouch()
{
	if (m_bDisplayOrig) { return; }

	cancelRenderThreads();

	m_iWidth = m_iScaledUpWidth;
	m_iHeight = m_iScaledUpHeight;
	createBitmap();                            // Render the displayed Equi-rectangular image
}

/**
 * Fast render first; m_handler starts the full-size pass when it finishes.
 */
protected void _renderLowHigh()
{
	if (m_bDisplayOrig) { return; }

	m_bRenderFull = true;
	m_iWidth = 0;
	calcResolution();
	cancelRenderThreads();
	createBitmap();
}

/**
 * Places a seek bar relative to the preview height. Example: density 3 gives heightPx 21 and h 98;
 * with a portrait preview height of 540, pitch and yaw get height 540 and top margin 98, while
 * roll gets top margin 638, below the preview.
 */
private void _adjustVerticalSeekBar(int id, boolean bHeight)
{
	SeekBar seekBar = findViewById(id);
	if(seekBar==null)
	{
		return;
	}
	final int heightPx = dpToPixels(7);
	int[] resolution = getResolution();

	RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)seekBar.getLayoutParams();
	int h = (int)(heightPx * 4.7);
	layoutParams = (RelativeLayout.LayoutParams)seekBar.getLayoutParams();
	if(bHeight)
	{
		layoutParams.height = resolution[1] + (int)(heightPx * 0);
	}
	else h += resolution[1];
	layoutParams.topMargin = h;
	seekBar.setLayoutParams(layoutParams);
}

@Override
protected void onCreate(Bundle savedInstanceState)
{
	// Created before super.onCreate so the monitor exists before any synchronized block or handler
	// message can run; it is used only as a lock.
	m_bitmapLock = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
	super.onCreate(savedInstanceState);
	initMe(savedInstanceState);
}

protected void initMe(Bundle savedInstanceState)
{
	// A fresh start recovers only if the launch extras hold FORCE_FILE_DIALOG=false; no extras or
	// no key means the file browser is shown.
	if (savedInstanceState != null)
	{
		m_bRecoverActivity = savedInstanceState.getBoolean("RECOVER", false);
	}
	else
	{	// Determine if we have to start the File dialog or
		// if we can try to recover the last activity...
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			if (!bundle.getBoolean("FORCE_FILE_DIALOG", true)) {
				m_bRecoverActivity = true;
			}
		}
	}

	setContentView(R.layout.activity_adjustvideo);
	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

	// Seek bars start from the offsets last saved in the shared config.
	ConfigContainer cfg = MainActivity.CONFIG;
	m_fDeltaYaw = cfg.getDeltaYaw();
	m_fDeltaRoll = cfg.getDeltaRoll();
	m_fDeltaPitch = cfg.getDeltaPitch();

	createLensChecks(cfg);
	FastVideoView videoView = findViewById(R.id.iv_av_fastvideo);
	videoView.setAutoHideTimeout(0);
	videoView.setMaxSize(1440, 720);
	videoView.setOnPauseListener(new FastVideoView.OnPauseListener()
	{
		public void onPause ()
		{
			// The frame at the paused position becomes the new source, and a fast render is
			// started at once.
			createThumbnail();
			m_iWidth = 0;
			calcResolution();
			createBitmap();

			// This Timer task runs on the Timer's own thread, not the main thread. The 1200 ms
			// delay gives the fast pass time to finish before the full-size pass is requested;
			// the timer then ends its thread.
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

	View prevButton = findViewById(R.id.prev_button);
	prevButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MainActivity mainAct = MainActivity.instance();
			ConfigContainer cfg = mainAct.CONFIG;
			setDeltaValues();
			// Offsets are saved before leaving so the target screen reads them from the config,
			// and the last file path is passed under the TAG key.
			Intent intent = new Intent(AdjustVideoActivity.this, com.mivoro.a360tube.a360tube.MainActivity.class);
			String videopath = cfg.getLastFile();
			intent.putExtra(TAG, videopath);
			startActivity(intent);
		}
	});

	View nextButton = findViewById(R.id.next_button);
	nextButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MainActivity mainAct = MainActivity.instance();
			ConfigContainer cfg = mainAct.CONFIG;
			setDeltaValues();
			Intent intent = new Intent(MainActivity.instance(), com.mivoro.a360tube.a360tube.StartRenderActivity.class);
			String videopath = cfg.getLastFile();
			intent.putExtra(TAG, videopath);
			startActivity(intent);
		}
	});

	SeekBar sb = findViewById(R.id.sb_av_roll);
	// The progress is set before the listener is attached, so this first value does not start a
	// render.
	sb.setProgress((int) m_fDeltaRoll);
	sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// The raw progress becomes the offset; createBitmap returns early while a transform is
			// running, so some values reached while dragging never get rendered.
			AdjustVideoActivity.this.m_fDeltaRoll = progress;
			createBitmap();
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) { _onStartTouch();  }
		@Override
		public void onStopTrackingTouch(SeekBar seekBar){  _onStopTouch();}
	});


	sb = findViewById(R.id.sb_av_pitch);
	sb.setProgress((int) m_fDeltaPitch);
	sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			AdjustVideoActivity.this.m_fDeltaPitch = progress;
			createBitmap();
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {_onStartTouch();}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {_onStopTouch();}
	});


	sb = findViewById(R.id.sb_av_yaw);
	sb.setProgress((int) m_fDeltaYaw);
	sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			AdjustVideoActivity.this.m_fDeltaYaw = progress;
			createBitmap();
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {_onStartTouch();}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {_onStopTouch();}
	});

	// Recovery path: setPreview finds no bitmap yet and grabs a thumbnail, then a fast render runs
	// and the full pass follows 1200 ms later.
	if (m_bRecoverActivity && !cfg.getLastFile().isEmpty())
	{
		setVideoPath(cfg.getLastFile());
		setPreview();
		calcResolution();
		createBitmap();

		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				_onStopTouch();
			}
		}, 1200);
	}
	else {
		showFileDialog();
	}
}

public void setDefMediaController()
{
	((FastVideoView)findViewById(R.id.iv_av_fastvideo)).setDefaultMediaController(this);
}

protected void onStart()
{
	// Attaches the media controller each time the screen starts.
	setDefMediaController();
	super.onStart();
}
protected void onStop()
{
	FastVideoView v = findViewById(R.id.iv_av_fastvideo);
	// Playback is stopped whenever the screen leaves the foreground.
	v.stopPlayback();
	super.onStop();
}

protected void onPostCreate(Bundle savedInstanceState)
{
	super.onPostCreate(savedInstanceState);
	// Runs after the layout is inflated: pitch and yaw span the preview height, and roll sits
	// below it.
	_adjustVerticalSeekBar(R.id.sb_av_pitch, true);
	_adjustVerticalSeekBar(R.id.sb_av_yaw, true);
	_adjustVerticalSeekBar(R.id.sb_av_roll, false);
}

protected void onSaveInstanceState(Bundle bundle) {
	super.onSaveInstanceState(bundle);
	bundle.putBoolean("RECOVER", m_bRecoverActivity);
}


public void setDeltaValues()
{
	ConfigContainer cfg = MainActivity.instance().CONFIG;
	cfg.setDeltaYaw(m_fDeltaYaw);
	cfg.setDeltaRoll(m_fDeltaRoll);
	cfg.setDeltaPitch(m_fDeltaPitch);

}

/**
 * Example with two lenses: the mask starts at -1, and unchecking lens 0 clears bit 0 so lens 1 is
 * still shown; unchecking lens 1 too clears both bits and switches to the raw frame. Only bits
 * below getNumLens are tested, so the higher bits left from -1 never count.
 */
private void setLensMask(int iNum, boolean bCheck)
{
	if (bCheck)
	{
		m_iLensBitmap |= (1 << iNum);
	}
	else
	{
		m_iLensBitmap &= ~(1 << iNum);
	}

	ConfigContainer cfg = MainActivity.instance().CONFIG;
	m_bDisplayOrig = true;
	for (int i=0; i<cfg.getNumLens(); i++)
	{
		if (((m_iLensBitmap >> i) & 0x01) == 1)
		{	// One of the Lenses is displayed:
			m_bDisplayOrig = false;
		}
	}

	if (m_bDisplayOrig)
	{
		synchronized (m_bitmapLock) {m_bitmap = m_origBitmap;}
		setPreview();
	}
	else
	{
		_onStartTouch();
		createBitmap();
		new Timer().schedule(new TimerTask()
		{
			@Override
			public void run() { _onStopTouch(); }
		}, 1200);
	}
}

protected void createLensChecks(ConfigContainer cfg)
{
	CheckBox check;
	LinearLayout llLayout = findViewById(R.id.av_ll_checks);
	for (int i=0; i<cfg.getNumLens(); i++)
	{
		check = new CheckBox(this);
		check.setText("Lens #"+(1+i));
		// The view id is the lens index, which setLensMask uses as the bit number.
		check.setId(i);
		check.setChecked(true);
		check.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		check.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CheckBox cb = (CheckBox) v;
				setLensMask(cb.getId(), cb.isChecked());
			}
		});
		llLayout.addView(check);
	}
}

protected void cancelRenderThreads()
{
	Transform trans = MainActivity.transform();
	if (trans==null) return;

	// After cancelling, this polls up to 10 times at 50 ms, so it waits at most about 500 ms; it
	// returns even if the transform is still running, and the next createBitmap would then return
	// early.
	trans.cancelAll();

	int iCountWait = 10;
	while(trans.isRunning() && (iCountWait--) > 0)
	{	// Wait for the current transform-operation to stop:
		SystemClock.sleep(50);
	}
	ProgressBar progress = findViewById(R.id.av_progress);
	progress.setProgress(0);
}

private int dpToPixels(int dp)
{
	// Rounds to the nearest pixel, e.g. 7 dp at density 2.625 gives 18.375 + 0.5, which becomes
	// 18.
	return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
}

protected void setVideoPath(String path)
{
	FastVideoView video = findViewById(R.id.iv_av_fastvideo);
	video.setVideoPath(path);
	if (video.isPlaying()) { video.stopPlayback(); }
	// Seeks to 100 ms so a frame is visible instead of a blank view.
	video.seekTo(100);
}

protected Bitmap createThumbnail()
{
	ConfigContainer cfg = MainActivity.CONFIG;
	int iPosition = ((FastVideoView)findViewById(R.id.iv_av_fastvideo)).getCurrentPosition();
	String filename = cfg.getLastFile();
	// Paths of length 0 or 1 are skipped, leaving m_bitmap as it was.
	if ((filename.length() > 1))
	{
		try
		{
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(filename);
			// This is a blocking call.
			Bitmap bmp = retriever.getFrameAtTime(iPosition*1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
			// Frees the decoder; the frame is kept.
			try { retriever.release(); } catch (IOException e) { }
			if (bmp==null)
			{
				// A 10x10 placeholder keeps the source non-null when no frame can be decoded.
				m_origBitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
				synchronized (m_bitmapLock) {m_bitmap = m_origBitmap;}
			}
			else
			{
				// Rotate thumbnail
				Matrix matrix = new Matrix();
				// Rotates the frame in its own plane by the yaw offset about its centre; the
				// canvas keeps the original size, so parts rotated outside it are cut off.
				matrix.setRotate((float)m_fDeltaYaw, (int) (bmp.getWidth()/2.0), (int) (bmp.getHeight()/2.0));
				Bitmap rotatedBitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
				Canvas canvas = new Canvas(rotatedBitmap);
				canvas.drawBitmap(bmp, matrix, null);
				bmp = rotatedBitmap;

				m_origBitmap = bmp;
				synchronized (m_bitmapLock) {m_bitmap = bmp;}
			}
		}
		catch(RuntimeException ex)
		{	// filename is invalid.
			// Raised for a path the retriever cannot open; the previous bitmaps stay in place.
			Toast.makeText(this, getResources().getString(R.string.str_could_not_open_file) + filename, Toast.LENGTH_LONG).show();
		}
	}

	return m_bitmap;
}

// the rendering function
protected Bitmap createBitmap()
{
	MainActivity mainAct = MainActivity.instance();
	ConfigContainer cfg = mainAct.CONFIG;
	return createBitmap(cfg);
}

/**
 * the rendering function
 * transformation-operation on the imageview
 */
protected Bitmap createBitmap(ConfigContainer cfg)
{
	Transform trans = MainActivity.transform();
	// With no transform or one still busy, nothing is started and the current bitmap is returned.
	if (trans==null || trans.isRunning())
	{
		return m_bitmap;
	}

	if (m_origBitmap==null) { return m_bitmap; }

	trans.initThreadPool();

	RenderData data = new RenderData();
	// Both fields of view come from lens 0, while the orientation, radius, offsets and blend zone
	// are copied for each lens.
	LensData lens = cfg.getLens(0);
	data.iLensBitmap = m_iLensBitmap;
	data.fVFOV = lens.m_fVFov;
	data.fHFOV = lens.m_fHFov;
	data.fDeltaYaw = m_fDeltaYaw;
	data.fDeltaRoll = m_fDeltaRoll;
	data.fDeltaPitch = m_fDeltaPitch;
	for (int i=0; i<cfg.getNumLens(); i++)
	{
		LensData lens_C = cfg.getLens(i);
		data.fYaw[i] = lens_C.m_fYaw;
		data.fRoll[i] = lens_C.m_fRoll;
		data.fPitch[i] = lens_C.m_fPitch;
		data.fRadius[i] = lens_C.m_fInputRadius;
		data.fOffsetX[i] = lens_C.m_fInputOffsetX;
		data.fOffsetY[i] = lens_C.m_fInputOffsetY;
		data.fBlendZone[i] = lens_C.m_fBlendZone;
	}
	data.iWidth = m_iWidth;
	data.iHeight = m_iHeight;

	synchronized (m_bitmapLock)
	{
		data.targetBM = m_bitmap;
	}
	data.iNumLens = cfg.getNumLens();
	// Height over width of the source, e.g. 1920x960 gives 0.5.
	data.fInRatio = (double)m_origBitmap.getHeight() / (double)m_origBitmap.getWidth();
	// Runs asynchronously, so the returned m_bitmap is still the old image; the new one arrives
	// through m_handler.
	trans.transform(AdjustVideoActivity.this, data, m_origBitmap);

	return m_bitmap;
}


protected int[] getResolution()
{
	// *** Get the resolution of the target-bitmap and the original-bitmap
	int iWidth = 128, iHeight = 64;
	int border = dpToPixels(10);
	int width = getResources().getDisplayMetrics().widthPixels;
	int height= getResources().getDisplayMetrics().heightPixels;
	int orientation = getResources().getConfiguration().orientation;
	// Portrait uses half the screen width as height for a 2:1 preview, e.g. 1080 wide gives
	// 1080x540. Landscape uses half the screen height minus two borders, e.g. height 1080 with a
	// 30 px border gives 960x480. Any other orientation keeps 128x64.
	if(orientation == Configuration.ORIENTATION_PORTRAIT)
	{
		iHeight = (int)(width / 2.0);
		iWidth = iHeight * 2;
	}
	else if(orientation == Configuration.ORIENTATION_LANDSCAPE)
	{
		iHeight = (int)(height/2.0)-(2*border);
		iWidth = iHeight*2;
	}
	return new int[] {iWidth, iHeight};
}

/**
 *  Computes the full preview size (capped at 1024x512) and
 *  starts with the fast 128x64 preview resolution.
 */
protected void calcResolution()
{
	int[] res = getResolution();
	m_iWidth = res[0];
	m_iHeight = res[1];

	// If either side is too large, both become 1024x512, which keeps the 2:1 ratio; e.g. 1440x720
	// is capped.
	if (m_iWidth > 1024 || m_iHeight > 512) {
		Log.d(TAG, " W="+(m_iWidth)+" H="+(m_iHeight));
		m_iWidth= 1024;
		m_iHeight = 512;
	}

	m_iScaledUpWidth = m_iWidth;
	m_iScaledUpHeight = m_iHeight;
	m_iWidth =128;
	m_iHeight = 64;
}

boolean isFastPreview()
{
	return m_iWidth == 128 && m_iHeight == 64;
}

private void showFileDialog()
{
	Intent intent = new Intent(this, BrowserActivity.class);
	MainActivity mainAct = MainActivity.instance();
	ConfigContainer cfg = mainAct.CONFIG;
	// Used when there is no last file or its path is not an existing file; otherwise the browser
	// opens in that file's folder.
	String dir = Environment.getExternalStorageDirectory()+"//DIR//";
	String filename = cfg.getLastFile();
	if (!filename.isEmpty())
	{
		File file = new File(cfg.getLastFile());
		if (file.isFile())
		{
			dir = file.getParent();
		}
	}
	intent.putExtra("dir", dir);
	intent.putExtra("FileName", filename);
	intent.putExtra("BrowserType", BrowserActivity.PICK_VIDEO_FILE);

	startActivityForResult(intent, BrowserActivity.PICK_VIDEO_FILE);
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data)
{
	if (resultCode == RESULT_OK && requestCode == BrowserActivity.PICK_VIDEO_FILE)
	{
		String filename = "";
		Bundle extras = data.getExtras();
		if (extras != null)
		{
			filename = extras.getString("FileName");
		}
		File f = new File(filename);
		// Only an existing file is saved and loaded, but the toast with the returned name appears
		// either way.
		if(f.exists())
		{
			MainActivity mainAct = MainActivity.instance();
			ConfigContainer cfg = mainAct.CONFIG;
			cfg.setLastFile(filename);
			cfg.save();
			setVideoPath(filename);
			createThumbnail();
			setPreview();
			calcResolution();
			// Only the fast 128x64 render is started here; the full pass waits for a seek-bar
			// release or a pause.
			createBitmap();
		}
		Toast.makeText(this, filename, Toast.LENGTH_LONG).show();
		return;
	}
}

public void setPreview()
{
	ProgressBar progress = findViewById(R.id.av_progress);
	progress.setProgress(0);
	Bitmap copyBitmap;
	// Reads the reference under the lock and then works on the local copy outside it.
	synchronized (m_bitmapLock) {copyBitmap = m_bitmap;
	}

	if(copyBitmap==null) copyBitmap = createThumbnail();
	if(copyBitmap==null) return;

	// Makes sure the render sizes are computed before the first render uses them.
	if(m_iWidth<1) calcResolution();
	int[] resolution = getResolution();
	// The bitmap is scaled to the on-screen size, so a 128x64 fast render is shown stretched to,
	// e.g., 1080x540.
	Bitmap scaledBitmap = Bitmap.createScaledBitmap(copyBitmap, resolution[0], resolution[1], true);


	ImageView view = findViewById(R.id.iv_av_preview);
	view.setImageBitmap(scaledBitmap);

	MainActivity mainAct = MainActivity.instance();
	ConfigContainer cfg = mainAct.CONFIG;
	Log.d(TAG, "PITCH="+m_fDeltaPitch+" ROLL="+m_fDeltaRoll+" YAW="+m_fDeltaYaw);
	displayData();

	progress.setProgress(100);
}

protected void displayData()
{
	TextView text = findViewById(R.id.iv_av_txt_name);
	if(text==null)  return;
	MainActivity mainAct = MainActivity.instance();
	ConfigContainer cfg = mainAct.CONFIG;
	String filename = cfg.getLastFile();
	// Keeps only the part after the last '/'; a path without a slash shows unchanged.
	filename=filename.substring(filename.lastIndexOf('/')+1);
	text.setText(filename);

	text = findViewById(R.id.iv_av_txt_data);
	// The doubles print with a decimal part, e.g. "Yaw=30.0 / Roll=0.0 / Pitch=0.0".
	String data = "Yaw="+m_fDeltaYaw+" / ";
	data += "Roll="+m_fDeltaRoll+" / ";
	data += "Pitch="+m_fDeltaPitch;
	text.setText(data);
}
}
