/*
 * Draws a left compound drawable and the text as one group centred horizontally. The text is laid
 * out with left gravity, and onDraw shifts the canvas right by half of the unused width. The
 * drawable's width is read once, when the view is constructed.
 */
package com.teltaria.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.teltaria.app.util.LogUtil;

/**
 * 实现文字包裹在Frawable中，并整体居中业务需求
 */

public class DrawableCenterTextView extends TextView {

    private static final String TAG = "DrawableCenterTextView";
    private Rect bounds = new Rect();
    private int mDrawableWidth;

    public DrawableCenterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DrawableCenterTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // 支持文字在左侧
        this.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

        Drawable[] drawables = getCompoundDrawables();
        // Without a left drawable this logs an error and mDrawableWidth stays 0, so only the text
        // and the padding are centred.
        if (drawables[0] == null) {
            LogUtil.e(TAG, "找不到DrawableLeft属性", new Exception("找不到DrawableLeft属性"));
        } else {
            mDrawableWidth = drawables[0].getIntrinsicWidth();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 知道文字的宽度
        this.getPaint().getTextBounds(this.getText().toString(), 0, this.getText().length(), bounds);
        // 算出按钮宽度将文字和drawoable居中后，文字起始x坐标
        int drawableLeft = (this.getWidth() - (mDrawableWidth + bounds.width() + this.getCompoundDrawablePadding())) / 2;
        // Example: width 300, drawable 40, text 100 and padding 10 give (300 - 150) / 2 = 75. When
        // the content is wider than the view the result is negative and is clamped, so the canvas
        // is never shifted left.
        if (drawableLeft < 0) {
            drawableLeft = 0;
        }
        // 偏移画布后绘制
        canvas.translate(drawableLeft, 0);
        super.onDraw(canvas);
        canvas.translate(-drawableLeft, 0);
    }

}
