/*
 * Shows a picture fitted into the view and lets the user zoom from 1x to 3x of that fitted size,
 * and pan while zoomed. The matrix that is drawn is mBaseMatrix (fit and centre, rebuilt when the
 * drawable or the frame changes) followed by mSuppMatrix (the user's zoom and pan). Every change
 * goes through applyMatrix, which combines the two, moves the picture back so it fills or centres
 * in the view, and sets onLeftSide and onRightSide. Touch events go to the scale detector first
 * and then to the gesture detector.
 */
package com.teltaria.app.view.imageshow;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Zoomable image page of the image viewer: pinch or double tap to zoom, drag to pan. While the
 * image is not zoomed the pager may scroll; when zoomed, onLeftSide/onRightSide say that an edge
 * of the image has been reached so the pager can take over.
 */
public class SlideShowImage extends ImageView {

	/**
	 * Upper bound of the user zoom held in mSuppMatrix, relative to the fitted size.
	 */
	private static final float MAX_SCALE = 3f;

	/**
	 * Both flags start true, the same value applyMatrix gives them when there is no drawable.
	 */
	public boolean onLeftSide = true;
	public boolean onRightSide = true;

	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDrawMatrix = new Matrix();
	private final RectF mRect = new RectF();
	private boolean mShouldLoadFullSizeImage;

	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	public SlideShowImage(Context context) {
		super(context);
		init(context);
	}

	public SlideShowImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamps the factor so that scale * factor stays within [1, MAX_SCALE]; e.g. at
				// scale 2.5 a pinch factor of 1.5 becomes 3 / 2.5 = 1.2.
				float scale = getScale();
				float factor = detector.getScaleFactor();
				if (scale * factor < 1f) {
					factor = 1f / scale;
				} else if (scale * factor > MAX_SCALE) {
					factor = MAX_SCALE / scale;
				}
				mSuppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Pans only while zoomed; applyMatrix then pulls the picture back if a drag would
				// open a gap at an edge.
				if (getScale() > 1f) {
					mSuppMatrix.postTranslate(-distanceX, -distanceY);
					applyMatrix();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Double tap toggles between the fitted size and 2x about the tapped point.
				if (getScale() > 1f) {
					resetScale();
				} else {
					mSuppMatrix.postScale(2f, 2f, e.getX(), e.getY());
					applyMatrix();
				}
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}
		});
	}

	public void setShouldLoadFullSizeImage(boolean shouldLoadFullSizeImage) {
		mShouldLoadFullSizeImage = shouldLoadFullSizeImage;
	}

	public boolean isShouldLoadFullSizeImage() {
		return mShouldLoadFullSizeImage;
	}

	/** true while the image is shown at its fitted size. */
	public boolean pagerCanScroll() {
		return getScale() <= 1f;
	}

	public void resetScale() {
		mSuppMatrix.reset();
		applyMatrix();
	}

	/**
	 * Returns only the X scale of mSuppMatrix, which equals the zoom because that matrix only ever
	 * gets uniform scales and translations.
	 */
	private float getScale() {
		float[] values = new float[9];
		mSuppMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (mSuppMatrix == null) {
			// called from ImageView's constructor, before the fields are set
			return;
		}
		// A new picture always starts at the fitted size.
		mSuppMatrix.reset();
		updateBaseMatrix();
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		boolean changed = super.setFrame(l, t, r, b);
		if (changed) {
			updateBaseMatrix();
		}
		return changed;
	}

	/** Fits the picture into the view, centred. */
	private void updateBaseMatrix() {
		Drawable d = getDrawable();
		mBaseMatrix.reset();
		// Without a drawable or a laid-out size the base stays identity; applyMatrix still runs so
		// that the edge flags are updated.
		if (d != null && getWidth() > 0 && getHeight() > 0
				&& d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			RectF dst = new RectF(0, 0, getWidth(), getHeight());
			// CENTER scales uniformly so the whole picture fits, then centres it; e.g. a 1000x500
			// picture in a 500x800 view is scaled by 0.5 to 500x250 and moved down by 275.
			mBaseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		}
		applyMatrix();
	}

	/** Keeps the picture inside the view and works out which edges are reached. */
	private void applyMatrix() {
		Drawable d = getDrawable();
		if (d == null) {
			onLeftSide = onRightSide = true;
			return;
		}
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mDrawMatrix.mapRect(mRect);

		// On each axis a picture no larger than the view is centred, and a larger one is moved so
		// that no gap shows at either edge; e.g. view width 500 with the rect spanning 30 to 930
		// gives dx = -30.
		float dx = 0, dy = 0;
		int w = getWidth(), h = getHeight();
		if (mRect.width() <= w) {
			dx = (w - mRect.width()) / 2 - mRect.left;
		} else if (mRect.left > 0) {
			dx = -mRect.left;
		} else if (mRect.right < w) {
			dx = w - mRect.right;
		}
		if (mRect.height() <= h) {
			dy = (h - mRect.height()) / 2 - mRect.top;
		} else if (mRect.top > 0) {
			dy = -mRect.top;
		} else if (mRect.bottom < h) {
			dy = h - mRect.bottom;
		}
		if (dx != 0 || dy != 0) {
			mSuppMatrix.postTranslate(dx, dy);
			mDrawMatrix.postTranslate(dx, dy);
			// Keeps mRect in step with the corrected matrix so the edge flags below use the final
			// position.
			mRect.offset(dx, dy);
		}
		// A tolerance of one pixel absorbs float rounding, so an edge that sits flush with the
		// view still counts as reached.
		onLeftSide = mRect.left >= -1;
		onRightSide = mRect.right <= w + 1;
		setImageMatrix(mDrawMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors see every event; returning true keeps the view receiving the rest of the
		// gesture.
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		return true;
	}
}
