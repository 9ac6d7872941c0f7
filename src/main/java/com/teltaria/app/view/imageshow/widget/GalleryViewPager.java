/*
 * Keeps the ViewPager's page swipe from taking over a gesture unless the current SlideShowImage
 * allows it. Both onTouchEvent and onInterceptTouchEvent measure how far pointer 0 has moved since
 * the last ACTION_DOWN through handleMotionEvent. They pass the event on to ViewPager only in
 * these cases: pagerCanScroll() is true, onRightSide is set with a leftward move, or onLeftSide is
 * set with a rightward move. mCurrentView must be set before any touch reaches the pager.
 */
package com.teltaria.app.view.imageshow.widget;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.teltaria.app.view.imageshow.SlideShowImage;

public class GalleryViewPager extends ViewPager {

    public SlideShowImage mCurrentView;
    /**
     * Position of pointer 0 at the last ACTION_DOWN; the deltas for later moves and for the
     * release are measured from it.
     */
    PointF last;

    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns {dx, dy} from the down point for ACTION_MOVE and ACTION_UP, and null for ACTION_DOWN
     * and every other action. Example: down at x 200 and a move to x 150 give dx -50, a leftward
     * drag.
     */
    private float[] handleMotionEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                last = new PointF(event.getX(0), event.getY(0));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                final PointF curr = new PointF(event.getX(0), event.getY(0));
                return new float[] { curr.x - last.x, curr.y - last.y };
            default:
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final int eventCode = action & MotionEvent.ACTION_MASK;
        boolean ret = false;

        // The release is passed to ViewPager even when none of the branches below forwards it, so
        // the pager can end a drag it began.
        if(eventCode==MotionEvent.ACTION_UP){
            super.onTouchEvent(event);
        }

        float[] values = handleMotionEvent(event);

        if (mCurrentView.pagerCanScroll()) {
            ret = super.onTouchEvent(event);
        } else if (values != null && mCurrentView.onRightSide && values[0] < 0) {
            ret = super.onTouchEvent(event);
        } else if (values != null && mCurrentView.onLeftSide && values[0] > 0) {
            ret = super.onTouchEvent(event);
        } else {
            // Horizontal scrollability requires x motion (which is not
            // available),
            // but allow the slidingborders to consume the vertical motion
            // events.
            if (values == null && (mCurrentView.onLeftSide || mCurrentView.onRightSide)) {
                ret = super.onTouchEvent(event);
            }
        }
        return ret;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean ret = false;
        // Any exception while deciding is printed and the event is not intercepted, so the child
        // keeps receiving it.
        try {
            int action = event.getAction();
            int eventCode = action & MotionEvent.ACTION_MASK;
            if(eventCode==MotionEvent.ACTION_UP){
                super.onInterceptTouchEvent(event);
            }
            float[] values = handleMotionEvent(event);

            if (mCurrentView.pagerCanScroll()) {
                ret = super.onInterceptTouchEvent(event);
            } else if (values != null && mCurrentView.onRightSide && values[0] < 0) {
                ret = super.onInterceptTouchEvent(event);
            } else if (values != null && mCurrentView.onLeftSide && values[0] > 0) {
                ret = super.onInterceptTouchEvent(event);
            } else {
                // Horizontal scrollability requires x motion (which is not
                // available),
                // but allow the sliding borders to consume the vertical motion
                // events.
                if (values == null && (mCurrentView.onLeftSide || mCurrentView.onRightSide)) {
                    ret = super.onInterceptTouchEvent(event);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }
}
