/*
 * A header text button: a TextView that gets a selector background and white text unless these are
 * already set, plus a fixed text size, horizontal padding, centred gravity and RelativeLayout
 * params that fill the parent's height. Every constructor ends in initButton, and the align
 * methods add parent-alignment rules to those params and return the button for chaining.
 */
package com.teltaria.app.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltaria.app.R;

public class HeaderTextButton extends TextView {
    private RelativeLayout.LayoutParams mLayoutParams;

    public HeaderTextButton(Context context) {
        super(context);
        initButton();
    }

    public HeaderTextButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeaderTextButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initButton();
    }

    private void initButton(){
        Drawable background = this.getBackground();
        if (background == null) {
            setBackgroundResource(R.drawable.header_botton_selector);
        }
        // The white fallback applies only when getTextColors returns null.
        ColorStateList textColors = this.getTextColors();
        if (textColors == null) {
            setTextColor(getResources().getColor(R.color.white));
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                .getDimensionPixelSize(R.dimen.headerbar_button_text_size));
        mLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        int padding = getResources().getDimensionPixelSize(R.dimen.body_margin_5);
        // Padding is always replaced here, so any padding set earlier, including from XML, is
        // overwritten and the vertical padding becomes zero.
        this.setPadding(padding, 0, padding, 0);
        mLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        setGravity(Gravity.CENTER);
        setLayoutParams(mLayoutParams);
    }

    /**
     * Adds its rule to the params created in initButton and returns this.
     */
    public HeaderTextButton leftAlign() {
        mLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        return this;
    }

    public HeaderTextButton rightAlign() {
        mLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        return this;
    }

    public HeaderTextButton centerAlign() {
        mLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        return this;
    }

}
