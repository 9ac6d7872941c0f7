// Replacement for the pull-to-refresh library's LoadingLayout (com.handmark.pulltorefresh.library.internal), written
// from the app's DotLoadingLayout: the header/footer that shows a pulling image and, while refreshing, a spinner.
package com.handmark.pulltorefresh.library.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

public abstract class LoadingLayout extends FrameLayout {

    /** Height of the visible part of the header/footer, in dp. */
    private static final int CONTENT_SIZE_DP = 60;

    protected final ImageView mPullingImage;
    protected final View mRefreshingImage;

    private final FrameLayout mInnerLayout;

    public LoadingLayout(Context context, final PullToRefreshBase.Mode mode,
            final PullToRefreshBase.Orientation scrollDirection, TypedArray attrs) {
        super(context);
        int contentSize = Math.round(CONTENT_SIZE_DP * context.getResources().getDisplayMetrics().density);

        // The header shows its lower end first when pulled down, the footer its upper end when pulled up.
        mInnerLayout = new FrameLayout(context);
        LayoutParams innerParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, contentSize,
                mode == PullToRefreshBase.Mode.PULL_FROM_END ? Gravity.TOP : Gravity.BOTTOM);
        addView(mInnerLayout, innerParams);

        mPullingImage = new ImageView(context);
        mPullingImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mInnerLayout.addView(mPullingImage, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        mRefreshingImage = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mRefreshingImage.setVisibility(View.GONE);
        mInnerLayout.addView(mRefreshingImage, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        setLoadingDrawable(context.getResources().getDrawable(getDefaultDrawableResId()));
    }

    /** The height that must be pulled to reach the release point. */
    public final int getContentSize() {
        // Reads the height that was set, so it is known before layout, unlike the library, which
        // measures the laid-out inner layout.
        return mInnerLayout.getLayoutParams().height;
    }

    public final void setLoadingDrawable(Drawable imageDrawable) {
        mPullingImage.setImageDrawable(imageDrawable);
        onLoadingDrawableSet(imageDrawable);
    }

    /** scaleOfLayout is the pulled distance over the content size; above 1 is past the release point. */
    public final void onPull(float scaleOfLayout) {
        onPullImpl(scaleOfLayout);
    }

    public final void pullToRefresh() {
        pullToRefreshImpl();
    }

    public final void releaseToRefresh() {
        releaseToRefreshImpl();
    }

    public final void refreshing() {
        refreshingImpl();
    }

    public final void reset() {
        resetImpl();
    }

    protected abstract int getDefaultDrawableResId();

    protected abstract void onLoadingDrawableSet(Drawable imageDrawable);

    protected abstract void onPullImpl(float scaleOfLayout);

    protected abstract void pullToRefreshImpl();

    protected abstract void refreshingImpl();

    protected abstract void releaseToRefreshImpl();

    protected abstract void resetImpl();
}
