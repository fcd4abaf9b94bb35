package com.mivoro.a360tube.a360tube;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * A VideoView that tells listeners when it is prepared, paused or started, keeps its measured size
 * within a maximum and keeps its default media controller shown for a set time.
 */
public class FastVideoView extends VideoView
{
	public interface OnPauseListener { void onPause(); }
	public interface OnPlayListener { void onPlay(); }
	public interface OnPreparedListener { void onPrepared(); }

	private OnPauseListener m_pauseListener;
	private OnPlayListener m_playListener;
	private OnPreparedListener m_preparedListener;
	private MediaController m_mediaController;

	/**
	 * MAX_VALUE means there is no limit until setMaxSize is called.
	 */
	private int m_iMaxWidth = Integer.MAX_VALUE, m_iMaxHeight = Integer.MAX_VALUE;

	/** How long the controller stays shown once shown; 0 keeps it until it is hidden. */
	private int m_iAutoHideTimeout = 3000;

	public FastVideoView(Context context) { super(context); init(); }

	public FastVideoView(Context context, AttributeSet attrs) { super(context, attrs); init(); }

	public FastVideoView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); init(); }

	private void init()
	{
		// Forwards the player's prepared callback to m_preparedListener. Calling VideoView's own
		// setOnPreparedListener later would replace this forwarder.
		super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (m_preparedListener != null) m_preparedListener.onPrepared();
			}
		});
	}

	public void setOnPauseListener(OnPauseListener listener) { m_pauseListener = listener; }

	public void setOnPlayListener(OnPlayListener listener) { m_playListener = listener; }

	/**
	 * Overloads VideoView's setOnPreparedListener with this class's own interface, leaving the
	 * forwarder set in init in place.
	 */
	public void setOnPreparedListener(OnPreparedListener listener) { m_preparedListener = listener; }

	public void setMaxSize(int iWidth, int iHeight)
	{
		m_iMaxWidth = iWidth;
		m_iMaxHeight = iHeight;
		// Requests a new layout so the maximum takes effect at once.
		requestLayout();
	}

	/**
	 * Takes effect at the next show, since every show reads this field.
	 */
	public void setAutoHideTimeout(int iMillis) { m_iAutoHideTimeout = iMillis; }

	@Override
	public void pause()
	{
		super.pause();
		// Listeners run after super; calls made by the media controller also come through here,
		// because the controller's player is this view.
		if (m_pauseListener != null) m_pauseListener.onPause();
	}

	@Override
	public void start()
	{
		super.start();
		if (m_playListener != null) m_playListener.onPlay();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// With a measured size of 1920x1080 and a maximum of 960x960, the scale is min(0.5, 0.89)
		// = 0.5, giving 960x540.
		int iWidth = getMeasuredWidth(), iHeight = getMeasuredHeight();
		// Both sides shrink by the same factor, so the video keeps its aspect ratio.
		float fScale = Math.min(1f, Math.min(m_iMaxWidth / (float) iWidth, m_iMaxHeight / (float) iHeight));
		// Only shrinks; a view already within the maximum keeps its measured size.
		if (fScale < 1f) setMeasuredDimension((int) (iWidth * fScale), (int) (iHeight * fScale));
	}

	/** Attaches a media controller anchored to this view that stays shown for the auto-hide timeout. */
	public void setDefaultMediaController(Activity activity)
	{
		MediaController controller = new MediaController(activity) {
			@Override
			public void show(int timeout) {
				// Whatever timeout is requested, every show uses m_iAutoHideTimeout.
				super.show(m_iAutoHideTimeout);
			}
		};
		controller.setAnchorView(this);
		setMediaController(controller);
	}

	@Override
	public void setMediaController(MediaController controller)
	{
		// Stored here so getMediaController can return it.
		m_mediaController = controller;
		super.setMediaController(controller);
		// VideoView attaches the controller only once a player is open; this attaches it at once.
		if (controller != null) controller.setMediaPlayer(this);
	}

	public MediaController getMediaController() { return m_mediaController; }
}
