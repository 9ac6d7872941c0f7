// Replacement for com.horizontallistview.HorizontalListView, written from the app's calls (ChatFragment's near-field
// user strip): an adapter view that lays its items out left to right and scrolls sideways.
package com.horizontallistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays adapter items out left to right and scrolls them sideways by drag or fling. Each scroll
 * changes mScrollOffset, clamped to 0..maxScrollOffset, and asks for a new layout; onLayout then
 * attaches only the items in sight, reuses views from mScrap, and records each item's width so the
 * scroll range is known. No selection is kept: getSelectedView gives null and setSelection does
 * nothing.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /** Width of each item once measured; 0 = not measured yet. */
    private int[] mItemWidths = new int[0];
    /** Views that scrolled out of sight, given back to the adapter as convertView. */
    private final List<View> mScrap = new ArrayList<View>();
    /** How far the content is scrolled to the left, in pixels. */
    private int mScrollOffset;
    /** Adapter position of the first attached child. */
    private int mFirstPosition;
    private boolean mScrolling;
    private final Scroller mScroller;
    private final GestureDetector mGestureDetector;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            resetItems();
        }

        @Override
        public void onInvalidated() {
            resetItems();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                mScroller.forceFinished(true);
                mScrolling = false;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // A drag that starts more vertical than sideways is left to the items; once
                // sideways scrolling has begun, every later move scrolls, whatever its direction.
                if (!mScrolling && Math.abs(distanceX) <= Math.abs(distanceY)) {
                    return false;
                }
                mScrolling = true;
                scrollContentTo(mScrollOffset + Math.round(distanceX));
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The fling starts at the current offset and is bounded to 0..maxScrollOffset;
                // computeScroll then moves mScrollOffset each frame until the Scroller finishes.
                mScroller.fling(mScrollOffset, 0, (int) -velocityX, 0, 0, maxScrollOffset(), 0, 0);
                postInvalidateOnAnimation();
                return true;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        mScrollOffset = 0;
        resetItems();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    private void resetItems() {
        mItemWidths = new int[mAdapter == null ? 0 : mAdapter.getCount()];
        for (int i = 0; i < getChildCount(); i++) {
            mScrap.add(getChildAt(i));
        }
        removeAllViewsInLayout();
        requestLayout();
        invalidate();
    }

    private int maxScrollOffset() {
        int total = 0;
        for (int w : mItemWidths) total += w;
        return Math.max(0, total - getWidth());
    }

    private void scrollContentTo(int offset) {
        mScrollOffset = Math.max(0, Math.min(offset, maxScrollOffset()));
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // with a wrap_content height, take the height of the first item
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && mAdapter != null && mAdapter.getCount() > 0) {
            View child = obtainView(0);
            measureItem(child);
            int height = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            mScrap.add(child);
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mAdapter == null) return;
        if (mItemWidths.length != mAdapter.getCount()) {
            mItemWidths = new int[mAdapter.getCount()];
        }
        // the attached items are taken off and put back in their new place without leaving the window, so their
        // images are not loaded again (a load asks for another layout)
        View[] attached = new View[getChildCount()];
        for (int i = 0; i < attached.length; i++) {
            attached[i] = getChildAt(i);
        }
        int attachedFirst = mFirstPosition;
        detachAllViewsFromParent();

        // Lay out the items that fall in sight; items out of sight whose width is known are skipped without
        // asking the adapter for them.
        final int visibleWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int x = -mScrollOffset;
        for (int position = 0; position < mItemWidths.length && x < visibleWidth; position++) {
            if (mItemWidths[position] > 0 && x + mItemWidths[position] <= 0) {
                x += mItemWidths[position];
                continue;
            }
            int index = position - attachedFirst;
            boolean kept = index >= 0 && index < attached.length;
            View child = kept ? attached[index] : obtainView(position);
            if (kept) {
                attached[index] = null;
            }
            measureItem(child);
            int width = child.getMeasuredWidth();
            mItemWidths[position] = width;
            if (x + width <= 0) {
                if (kept) {
                    removeDetachedView(child, false);
                }
                mScrap.add(child);
            } else {
                LayoutParams lp = child.getLayoutParams();
                if (getChildCount() == 0) {
                    mFirstPosition = position;
                }
                if (kept) {
                    attachViewToParent(child, -1, lp);
                } else {
                    addViewInLayout(child, -1, lp, true);
                }
                int childLeft = getPaddingLeft() + x;
                int childTop = getPaddingTop();
                child.layout(childLeft, childTop, childLeft + width, childTop + child.getMeasuredHeight());
            }
            x += width;
        }
        for (View child : attached) {
            if (child != null) {
                removeDetachedView(child, false);
                mScrap.add(child);
            }
        }
        // items never shown yet are measured once so the scroll range is known
        for (int position = 0; position < mItemWidths.length; position++) {
            if (mItemWidths[position] == 0) {
                View child = obtainView(position);
                measureItem(child);
                mItemWidths[position] = child.getMeasuredWidth();
                mScrap.add(child);
            }
        }
        if (mScrollOffset > maxScrollOffset()) {
            mScrollOffset = maxScrollOffset();
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
        invalidate();
    }

    private View obtainView(int position) {
        View convertView = mScrap.isEmpty() ? null : mScrap.remove(mScrap.size() - 1);
        View child = mAdapter.getView(position, convertView, this);
        if (child.getLayoutParams() == null) {
            child.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        return child;
    }

    private void measureItem(View child) {
        LayoutParams lp = child.getLayoutParams();
        int height = getHeight() > 0 ? getHeight() - getPaddingTop() - getPaddingBottom() : 0;
        int heightSpec;
        if (lp.height >= 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
        } else if (lp.height == LayoutParams.MATCH_PARENT && height > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        } else {
            heightSpec = height > 0 ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        int widthSpec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(widthSpec, heightSpec);
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollContentTo(mScroller.getCurrX());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // the gesture detector sees every event once; the items keep their own clicks until a sideways scroll
        // starts, after which this view takes the gesture
        mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mScrolling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }
}
