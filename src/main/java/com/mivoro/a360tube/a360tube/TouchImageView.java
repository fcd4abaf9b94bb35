package com.mivoro.a360tube.a360tube;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose picture fits the view and can be pinched to zoom, between 1 and the maximum
 * zoom, and dragged while zoomed.
 */
public class TouchImageView extends ImageView
{
	/**
	 * Zoom 1 is the fitted size; the zoom never goes below it.
	 */
	private float m_fZoom = 1f;
	private float m_fMaxZoom = 3f;
	/** Top left corner of the picture in view coordinates. */
	private float m_fX, m_fY;
	/**
	 * The last touch point; each move adds the distance travelled since this point.
	 */
	private float m_fLastX, m_fLastY;
	private ScaleGestureDetector m_scaleDetector;

	public TouchImageView(Context context) { super(context); init(context); }

	public TouchImageView(Context context, AttributeSet attrs) { super(context, attrs); init(context); }

	private void init(Context context)
	{
		setScaleType(ScaleType.MATRIX);
		m_scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamped to the range from 1 to m_fMaxZoom.
				float fZoom = Math.max(1f, Math.min(m_fZoom * detector.getScaleFactor(), m_fMaxZoom));
				// Zooms about the pinch focus, which keeps the point under the fingers in place.
				float fFactor = fZoom / m_fZoom;
				// Example: with focus x 100, m_fX 0 and zoom going from 1 to 2, m_fX becomes 100 -
				// 100*2 = -100, and the picture point under the focus stays at 100.
				m_fX = detector.getFocusX() - (detector.getFocusX() - m_fX) * fFactor;
				m_fY = detector.getFocusY() - (detector.getFocusY() - m_fY) * fFactor;
				m_fZoom = fZoom;
				applyMatrix();
				return true;
			}
		});
	}

	public void setMaxZoom(float fMaxZoom) { m_fMaxZoom = fMaxZoom; }

	@Override
	public void setImageDrawable(Drawable drawable)
	{
		super.setImageDrawable(drawable);
		// Reapplied so a new picture is fitted at once.
		applyMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		applyMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The scale detector sees every event before the drag logic.
		m_scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_MOVE:
				// No drag while a pinch is in progress, so the two gestures never both move the
				// picture.
				if (!m_scaleDetector.isInProgress())
				{
					m_fX += event.getX() - m_fLastX;
					m_fY += event.getY() - m_fLastY;
					applyMatrix();
				}
				// fall through
			case MotionEvent.ACTION_DOWN:
				// Reached on a down and after every move, so the next move is measured from here.
				m_fLastX = event.getX();
				m_fLastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// The finger left on the view carries on the drag from where it is.
				int iIdx = event.getActionIndex() == 0 ? 1 : 0;
				m_fLastX = event.getX(iIdx);
				m_fLastY = event.getY(iIdx);
				break;
		}
		// Returns true to keep receiving the rest of the gesture.
		return true;
	}

	/**
	 * Fits the picture into the view, zooms it and keeps it over the view: centred where it is
	 * smaller than the view, with no gap at an edge where it is larger.
	 */
	private void applyMatrix()
	{
		Drawable drawable = getDrawable();
		int iW = getWidth(), iH = getHeight();
		// There is nothing to fit before layout, or for a drawable with no intrinsic size.
		if (drawable == null || iW == 0 || iH == 0 || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
			return;

		// The fit scale times the zoom: a 1000x500 picture in a 500x500 view fits at 0.5, and at
		// zoom 2 it is drawn at 1.0, which is 1000x500.
		float fScale = Math.min(iW / (float) drawable.getIntrinsicWidth(), iH / (float) drawable.getIntrinsicHeight()) * m_fZoom;
		float fW = drawable.getIntrinsicWidth() * fScale, fH = drawable.getIntrinsicHeight() * fScale;
		// On a side larger than the view, the offset is clamped to [iW - fW, 0]; in the example
		// above, that is between -500 and 0.
		m_fX = fW <= iW ? (iW - fW) / 2 : Math.max(iW - fW, Math.min(m_fX, 0));
		m_fY = fH <= iH ? (iH - fH) / 2 : Math.max(iH - fH, Math.min(m_fY, 0));

		Matrix matrix = new Matrix();
		matrix.setScale(fScale, fScale);
		// Scaling is applied first, then translation, so m_fX and m_fY are in view pixels.
		matrix.postTranslate(m_fX, m_fY);
		setImageMatrix(matrix);
	}
}
