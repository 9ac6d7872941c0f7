/*
 * Draws the ImageView's picture through a rounded-rectangle clip whose corner radius can be
 * changed at run time; a radius of zero or less draws it with no clip.
 */
package com.teltaria.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose picture is clipped to a rectangle with rounded corners.
 */
public class DynamicImageView extends ImageView {

	private int mRectRadius;
	private final Path mClipPath = new Path();
	private final RectF mRect = new RectF();

	public DynamicImageView(Context context) {
		super(context);
	}

	public DynamicImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DynamicImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setRectRadius(int radius) {
		mRectRadius = radius;
		// Requests a redraw so the new radius is used on the next onDraw.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mRectRadius > 0) {
			// The clip is rebuilt on each draw from the current width and height, so a resize
			// needs no extra call; save and restore keep the clip from reaching later drawing on
			// the same canvas.
			mRect.set(0, 0, getWidth(), getHeight());
			mClipPath.reset();
			mClipPath.addRoundRect(mRect, mRectRadius, mRectRadius, Path.Direction.CW);
			canvas.save();
			canvas.clipPath(mClipPath);
			super.onDraw(canvas);
			canvas.restore();
		} else {
			super.onDraw(canvas);
		}
	}
}
