/*
 * Shows a pull-to-refresh header indicator that swaps among four pull drawables as the pull grows,
 * then hides that image and shows a separate refreshing image while a refresh runs. The base class
 * feeds the pull scale to onPullImpl, which maps it to a level and passes the matching drawable to
 * setLoadingDrawable only when the level changes. onLoadingDrawableSet sizes the pulling image to
 * a square for whatever drawable arrives. refreshingImpl and resetImpl swap visibility between the
 * two images, so a reset has to follow a refresh to bring the pulling image back.
 */
package com.handmark.pulltorefresh.library.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.teltaria.app.R;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class DotLoadingLayout extends LoadingLayout {
	
	/**
	 * Indexed by pull level 0 to 3, so the order of the adds in the constructor decides which
	 * drawable each level shows.
	 */
	private ArrayList<Drawable> pull_drawables = new ArrayList<Drawable>();
	/**
	 * Last level applied; starting at 0 means a pull that stays in the lowest band never triggers
	 * a drawable change.
	 */
	private int cur_pull_level;

	public DotLoadingLayout(Context context, final PullToRefreshBase.Mode mode, final PullToRefreshBase.Orientation scrollDirection, TypedArray attrs) {
		super(context, mode, scrollDirection, attrs);
		
		pull_drawables.add(context.getResources().getDrawable(R.drawable.pull_1));
		pull_drawables.add(context.getResources().getDrawable(R.drawable.pull_2));
		pull_drawables.add(context.getResources().getDrawable(R.drawable.pull_3));
		pull_drawables.add(context.getResources().getDrawable(R.drawable.pull_4));
		cur_pull_level = 0;
	}

	@Override
	protected void onLoadingDrawableSet(Drawable imageDrawable) {
		if (null != imageDrawable) {
			final int dHeight = imageDrawable.getIntrinsicHeight();
			final int dWidth = imageDrawable.getIntrinsicWidth();

			/* Lays out the image based on largest dimension and forces a square. */
			final ViewGroup.LayoutParams lp = mPullingImage.getLayoutParams();
			// The side is the larger intrinsic dimension, so a 24x32 drawable gives a 32x32 image.
			lp.width = lp.height = Math.max(dHeight, dWidth);

			mPullingImage.requestLayout();
		}
	}

	@Override
	protected void onPullImpl(float scaleOfLayout) {
		// Strict thresholds: above 1.0 is level 3, above 0.8 is 2, above 0.6 is 1, else 0. A scale
		// of 0.7 gives level 1, and exactly 0.8 still gives level 1.
		int pull_level = 0;
		if (scaleOfLayout > 1.0f){
			pull_level = 3;
		}
		else if (scaleOfLayout > 0.8){
			pull_level = 2;
		}
		else if (scaleOfLayout > 0.6){
			pull_level = 1;
		}
		else{
			pull_level = 0;
		}
		// Swapping only on a level change keeps repeated pull events within one band from setting
		// the same drawable again and again.
		if (pull_level != cur_pull_level){
			cur_pull_level = pull_level;
			setLoadingDrawable(pull_drawables.get(cur_pull_level));
		}
	}

	@Override
	protected void pullToRefreshImpl() {
		// NO-OP
	}

	@Override
	protected void refreshingImpl() {
		// INVISIBLE keeps the pulling image's layout space, so the header does not shift while
		// refreshing.
		mPullingImage.setVisibility(View.INVISIBLE);
		mRefreshingImage.setVisibility(View.VISIBLE);
	}

	@Override
	protected void releaseToRefreshImpl() {
		// NO-OP
	}

	@Override
	protected void resetImpl() {
		// GONE drops the refreshing image from layout once the pulling image is visible again.
		mRefreshingImage.setVisibility(View.GONE);
		mPullingImage.setVisibility(View.VISIBLE);
	}

	@Override
	protected int getDefaultDrawableResId() {
		// Same drawable as level 0, so the default image and the first pull level look identical.
		return R.drawable.pull_1;
	}
}
