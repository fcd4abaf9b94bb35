/*
 * Shows a SeekBar vertically. Measuring and sizing swap width and height, the canvas is rotated a
 * quarter turn before drawing, and touches set progress from the finger's Y position. The listener
 * is kept here instead of being passed to the base class, and onTouchEvent calls it directly, so
 * one must be set before the first touch. m_bDownUp picks bottom-to-top or top-to-bottom.
 */
package com.mivoro.a360tube.a360tube;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {
	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBar(Context context) {
		super(context);
	}

	private OnSeekBarChangeListener m_onChangeListener;

	/**
	 * True, the default and only value assigned here, runs the bar bottom to top; false runs it
	 * top to bottom.
	 */
	private Boolean m_bDownUp = true;


	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener onChangeListener) {
		m_onChangeListener = onChangeListener;
	}


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		// Width and height are passed swapped so the base class lays out its track along the
		// view's height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// Reruns the swapped size logic after each progress change so the base class places the
		// thumb again for the new value.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (m_bDownUp) {
			// Measured with the specs swapped, then the result is swapped back, so a tall view is
			// measured as a wide bar; both branches do the same.
			super.onMeasure(heightMeasureSpec, widthMeasureSpec);
			setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
		} else {
			super.onMeasure(heightMeasureSpec, widthMeasureSpec);
			setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
		}
	}

	@Override
	protected void onDraw(Canvas c) {
		if (m_bDownUp) {
			// Rotating by -90 and shifting by the height turns the base class's horizontal drawing
			// into a vertical bar running bottom to top; the other branch turns it the opposite
			// way.
			c.rotate(-90);
			c.translate(-getHeight(), 0);
		} else {
			c.rotate(90);
			c.translate(0, -getWidth());
		}
		drawThumb(c);
		super.onDraw(c);
	}
	void drawThumb(Canvas canvas) {
		Drawable t = getThumb();
		if (t != null) {
			Rect b = t.getBounds();
			canvas.save();
			// Turns the thumb a quarter turn about its own centre; save and restore keep that turn
			// off the rest of the drawing.
			canvas.rotate(90, b.exactCenterX(), b.exactCenterY());
			t.draw(canvas);
			canvas.restore();
		}
	}
	private void handleMove(float yValue) {
		// Touch y, counted from the top, becomes progress counted from the bottom. With max 100
		// and height 400, y = 100 gives 100 - 25 = 75, and top-to-bottom mode turns that into 25,
		// using 100 rather than getMax.
		int progress = this.getMax() - (int) (this.getMax() * yValue / this.getHeight());

		if (!m_bDownUp) {
			progress = 100 - progress;
		}

		setProgress(progress);

		onSizeChanged(getWidth(), getHeight(), 0, 0);
		m_onChangeListener.onProgressChanged(VerticalSeekBar.this, getProgress(), true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				m_onChangeListener.onStartTrackingTouch(this);
				setPressed(true);
				setSelected(true);
				break;

			case MotionEvent.ACTION_MOVE:
				handleMove(event.getY());
				break;

			case MotionEvent.ACTION_UP:
				handleMove(event.getY());
				m_onChangeListener.onStopTrackingTouch(this);
				setPressed(false);
				setSelected(false);
				break;

			case MotionEvent.ACTION_CANCEL:
				// Only a cancel goes to the base class; down, move and up are handled here, and
				// every action is reported as consumed.
				super.onTouchEvent(event);
				setPressed(false);
				setSelected(false);
				break;
		}
		return true;
	}
}
