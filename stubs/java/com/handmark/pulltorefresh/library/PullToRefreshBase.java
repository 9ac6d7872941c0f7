// Replacement for the pull-to-refresh library's PullToRefreshBase (com.handmark.pulltorefresh.library), written from
// the app's calls: a vertical layout holding the refreshable view with a loading header above it and a footer below
// it, both kept out of sight until the user pulls past the start or the end of the content.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.internal.DotLoadingLayout;
import com.handmark.pulltorefresh.library.internal.LoadingLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * The library's MANUAL_REFRESH_ONLY mode is missing here.
     */
    public enum Mode {
        /** No pulling at all: a plain view. */
        DISABLED,
        /** Pull down at the start to refresh. */
        PULL_FROM_START,
        /** Pull up at the end (load more). */
        PULL_FROM_END,
        /** Both. */
        BOTH;

        boolean showHeader() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean showFooter() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public enum Orientation {
        VERTICAL, HORIZONTAL
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private enum State {
        RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
    }

    /** The finger moves this many pixels for each pixel the layout moves. */
    private static final float FRICTION = 2.0f;

    private final T mRefreshableView;
    private final LoadingLayout mHeaderLayout;
    private final LoadingLayout mFooterLayout;
    private final int mTouchSlop;

    private Mode mMode = Mode.PULL_FROM_START;
    /** Which end the current pull or refresh is at: PULL_FROM_START or PULL_FROM_END. */
    private Mode mCurrentMode = Mode.PULL_FROM_START;
    private State mState = State.RESET;
    private boolean mIsBeingDragged;
    private float mInitialY;
    private float mLastY;
    private OnRefreshListener2<T> mOnRefreshListener2;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ptr attributes such as ptrMode are not read from attrs, unlike the library; only setMode
        // changes the mode.
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        mHeaderLayout = new DotLoadingLayout(context, Mode.PULL_FROM_START, Orientation.VERTICAL, null);
        mFooterLayout = new DotLoadingLayout(context, Mode.PULL_FROM_END, Orientation.VERTICAL, null);
        mRefreshableView = createRefreshableView(context, attrs);

        // Header and footer are twice the content size so a pull can go past the release point; the negative
        // padding puts them just outside the visible area, and scrolling this layout brings them in.
        int maxPull = 2 * mHeaderLayout.getContentSize();
        addView(mHeaderLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxPull));
        addView(mRefreshableView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        addView(mFooterLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxPull));
        setPadding(0, -maxPull, 0, -maxPull);
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Whether the content is scrolled to its very start, so a pull down may begin. */
    protected abstract boolean isReadyForPullStart();

    /** Whether the content is scrolled to its very end, so a pull up may begin. */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final void setMode(Mode mode) {
        mMode = mode;
    }

    /**
     * Only OnRefreshListener2 is taken, while the library also accepts a single-callback
     * OnRefreshListener.
     */
    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener2 = listener;
    }

    public final boolean isRefreshing() {
        return mState == State.REFRESHING;
    }

    /** Hides the header/footer again; does nothing when no refresh is showing. */
    public final void onRefreshComplete() {
        if (mState != State.RESET && !mIsBeingDragged) {
            setState(State.RESET);
        }
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        // While refreshing, touches go on to the list, whereas the library by default eats move
        // events until the refresh ends.
        if (mMode == Mode.DISABLED || mState == State.REFRESHING) {
            return false;
        }
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            mIsBeingDragged = false;
            return false;
        }
        if (action != MotionEvent.ACTION_DOWN && mIsBeingDragged) {
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mLastY = mInitialY = event.getY();
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                final float y = event.getY();
                final float diff = y - mLastY;
                if (Math.abs(diff) > mTouchSlop) {
                    if (diff > 0 && mMode.showHeader() && isReadyForPullStart()) {
                        mLastY = y;
                        mIsBeingDragged = true;
                        mCurrentMode = Mode.PULL_FROM_START;
                    } else if (diff < 0 && mMode.showFooter() && isReadyForPullEnd()) {
                        mLastY = y;
                        mIsBeingDragged = true;
                        mCurrentMode = Mode.PULL_FROM_END;
                    }
                }
                break;
            }
        }
        return mIsBeingDragged;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (mMode == Mode.DISABLED || mState == State.REFRESHING) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = mInitialY = event.getY();
                return isReadyForPullStart() || isReadyForPullEnd();
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged) {
                    // no child took the gesture (e.g. an empty list): start the pull here
                    final float diff = event.getY() - mLastY;
                    if (Math.abs(diff) > mTouchSlop) {
                        if (diff > 0 && mMode.showHeader() && isReadyForPullStart()) {
                            mIsBeingDragged = true;
                            mCurrentMode = Mode.PULL_FROM_START;
                        } else if (diff < 0 && mMode.showFooter() && isReadyForPullEnd()) {
                            mIsBeingDragged = true;
                            mCurrentMode = Mode.PULL_FROM_END;
                        }
                    }
                }
                if (mIsBeingDragged) {
                    mLastY = event.getY();
                    pullEvent();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    setState(mState == State.RELEASE_TO_REFRESH ? State.REFRESHING : State.RESET);
                    return true;
                }
                break;
        }
        return false;
    }

    /** Moves the layout with the finger and updates the header/footer for the pulled distance. */
    private void pullEvent() {
        final LoadingLayout layout = currentLayout();
        final int contentSize = layout.getContentSize();
        final int maxPull = 2 * contentSize;
        int distance;
        if (mCurrentMode == Mode.PULL_FROM_START) {
            distance = Math.round(Math.max(mLastY - mInitialY, 0) / FRICTION);
        } else {
            distance = Math.round(Math.max(mInitialY - mLastY, 0) / FRICTION);
        }
        // Capped at twice the content size, whereas the library caps the pull at its own height
        // divided by FRICTION.
        distance = Math.min(distance, maxPull);
        scrollTo(0, mCurrentMode == Mode.PULL_FROM_START ? -distance : distance);
        if (distance != 0) {
            layout.onPull(distance / (float) contentSize);
            if (distance <= contentSize) {
                if (mState != State.PULL_TO_REFRESH) {
                    mState = State.PULL_TO_REFRESH;
                    layout.pullToRefresh();
                }
            } else if (mState != State.RELEASE_TO_REFRESH) {
                mState = State.RELEASE_TO_REFRESH;
                layout.releaseToRefresh();
            }
        }
    }

    private LoadingLayout currentLayout() {
        return mCurrentMode == Mode.PULL_FROM_END ? mFooterLayout : mHeaderLayout;
    }

    private void setState(State state) {
        mState = state;
        if (state == State.REFRESHING) {
            final LoadingLayout layout = currentLayout();
            final int contentSize = layout.getContentSize();
            // Jumps straight to the refresh position, where the library scrolls there smoothly.
            scrollTo(0, mCurrentMode == Mode.PULL_FROM_START ? -contentSize : contentSize);
            layout.refreshing();
            if (mOnRefreshListener2 != null) {
                if (mCurrentMode == Mode.PULL_FROM_START) {
                    mOnRefreshListener2.onPullDownToRefresh(this);
                } else {
                    mOnRefreshListener2.onPullUpToRefresh(this);
                }
            }
        } else if (state == State.RESET) {
            scrollTo(0, 0);
            mHeaderLayout.reset();
            mFooterLayout.reset();
        }
    }
}
