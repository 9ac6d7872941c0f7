/*
 * Wraps the caller's click and long-click listeners so this view sees each event first.
 * preventNextClick swallows exactly one following click, and a long press sets a flag that
 * ignoreSpannableClick reports until the next touch-down clears it.
 */
package com.teltaria.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * TextView holding ClickableSpans: a tap on a span calls preventNextClick so the view's own click
 * listener skips that tap; after a long press ignoreSpannableClick tells the span to do nothing.
 */
public class ClickPreventableTextView extends TextView implements View.OnClickListener, View.OnLongClickListener {

	private boolean mPreventClick;
	private boolean mIgnoreSpannableClick;
	private OnClickListener mClickListener;
	private OnLongClickListener mLongClickListener;

	public ClickPreventableTextView(Context context) {
		super(context);
	}

	public ClickPreventableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClickPreventableTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean ignoreSpannableClick() {
		return mIgnoreSpannableClick;
	}

	public void preventNextClick() {
		mPreventClick = true;
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		mClickListener = l;
		// Registers this view as the real listener so onClick can filter; the caller's listener,
		// possibly null, is stored.
		super.setOnClickListener(this);
	}

	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		mLongClickListener = l;
		super.setOnLongClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (mPreventClick) {
			mPreventClick = false;
		} else if (mClickListener != null) {
			mClickListener.onClick(v);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		mIgnoreSpannableClick = true;
		// Returns false when no long-click listener is set, though the flag is still raised.
		return mLongClickListener != null && mLongClickListener.onLongClick(v);
	}

	@Override
	public boolean onTouchEvent(android.view.MotionEvent event) {
		if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
			// Each gesture starts with the flag cleared, so a long press only affects span taps
			// ending that same gesture.
			mIgnoreSpannableClick = false;
		}
		return super.onTouchEvent(event);
	}
}
