/*
 * An ImageView that puts off loading its URL until three things are true: it has been measured, it
 * is attached to a window, and a load has been requested. Measuring and attaching each post a
 * check to the view's message queue. Detaching marks the view as needing a reload, so a recycled
 * view that is attached again loads once more. The flag starts out false, so callers set the URL
 * and then call setNeedToLoad to get the first load. The load itself goes through
 * ImageLoaderProxy.
 */
package com.teltaria.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.teltaria.app.util.ImageLoaderProxy;

public class RecyclingImageView extends ImageView {

    /**
     * These are preset values for mRadius. This class stores them but never draws corners with
     * them.
     */
    public static final int CORNER_MINI_ROUND = 10;
    public static final int CORNER_FULL_CIRCLE = 360;

    private String mUrl;
    private boolean mIsMeasured;
    private boolean mIsAttached;
    private boolean mNeedToLoad;
    private boolean mShouldLoadFullSizeImage = false;

    private int mRadius = 0;

    public RecyclingImageView(final Context context) {
        super(context);
    }

    public RecyclingImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclingImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mIsMeasured = true;
        postLoad();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mIsAttached = true;
        postLoad();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mIsAttached = false;
        // Asking for a reload here makes a view that is detached and then reattached load its URL
        // again.
        mNeedToLoad = true;
    }

    public boolean isReadyToLoad() {
        return mIsMeasured && mIsAttached;
    }

    public void setNeedToLoad() {
        mNeedToLoad = true;
    }

    public void setUrl(final String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setFullCircle() {
        mRadius = CORNER_FULL_CIRCLE;
    }

    public void setRoundCorner() {
        mRadius = CORNER_MINI_ROUND;
    }

    public void setRadius(int radius) {
        mRadius = radius;
    }

    public int getRadius() {
        return mRadius;
    }

    public void setShouldLoadFullSizeImage(boolean loadFullSizeImage) {
        this.mShouldLoadFullSizeImage = loadFullSizeImage;
    }

    public boolean isShouldLoadFullSizeImage() {
        return mShouldLoadFullSizeImage;
    }
    /**
     * Returns 0 when a full-size image is requested, otherwise the measured width, which is still
     * 0 before the first measure.
     */
    public int getImageLoadingWidth(){
         return mShouldLoadFullSizeImage?0: getMeasuredWidth();
    }

    /**
     * Posting runs the check after the current measure or attach callback has returned, by which
     * time both flags may already be set.
     */
    private void postLoad() {
        RecyclingImageView.this.post(new Runnable() {
            @Override
            public void run() {
                loadIfNeeded();
            }
        });
    }

    /**
     * The flag is cleared after the request so that later measure passes do not load the same URL
     * again.
     */
    private void loadIfNeeded() {
        if (mNeedToLoad && isReadyToLoad()) {
            ImageLoaderProxy.displayImage(mUrl, this);
            mNeedToLoad = false;
        }
    }
}
