/*
 * Shows a clear icon as the right compound drawable while the field holds text and removes it when
 * the field is empty. A text watcher updates the icon on each change. onTouchEvent treats a finger
 * lift over the icon's strip as a clear action, empties the text and then calls the optional
 * listener.
 */
package com.teltaria.app.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText with a clear icon on the right while it holds text; tapping the icon empties the field
 * and calls the clear-icon listener.
 */
public class ClearEditText extends EditText {

    private Drawable mClearDrawable;
    private OnClickListener mOnClearIconClickListener;

    public ClearEditText(Context context) {
        super(context);
        init();
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Uses the right drawable given in the layout if there is one, otherwise the platform's
        // clear icon.
        mClearDrawable = getCompoundDrawables()[2];
        if (mClearDrawable == null) {
            mClearDrawable = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        }
        // The icon is square, 1.2 times the text size; e.g. 20px text gives a 24x24 icon. Its
        // bounds are set here because setCompoundDrawables uses them as given.
        int size = (int) (getTextSize() * 1.2f);
        mClearDrawable.setBounds(0, 0, size, size);
        updateClearIcon();
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateClearIcon();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setOnClearIconClickListener(OnClickListener listener) {
        mOnClearIconClickListener = listener;
    }

    private void updateClearIcon() {
        Drawable[] d = getCompoundDrawables();
        // Keeps the left, top and bottom drawables and only swaps the right one.
        setCompoundDrawables(d[0], d[1], length() > 0 ? mClearDrawable : null, d[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Acts only on release, and only while the icon is showing.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
            // The hit strip runs from the icon's left edge to the view's right edge at any height;
            // e.g. width 400, right padding 10 and a 24px icon give x >= 366.
            int iconLeft = getWidth() - getPaddingRight() - mClearDrawable.getBounds().width();
            if (event.getX() >= iconLeft) {
                // setText triggers the watcher, which removes the icon again.
                setText("");
                if (mOnClearIconClickListener != null) {
                    mOnClearIconClickListener.onClick(this);
                }
                // Consumes the event so that EditText does not also handle this release.
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
