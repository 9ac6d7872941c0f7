/*
 * Draws a thin progress line in a custom View whose length is progress divided by max times the
 * view width, in green unless setProgressColor changes it. setMax and setProgress keep progress
 * inside 0..max, and only setProgress asks for a redraw.
 */
package com.teltaria.app.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 线型图
 */
public class ProgressLine extends View {

    private int max = 100;
    private int progress = 0;

    private String textProgress;

    private RectF mRectF = new RectF();
    private final Paint paint = new Paint();

    private int progressColor;

    private Resources res;

    public ProgressLine(Context context) {
        this(context, null);

    }

    public ProgressLine(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressLine(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        res = context.getResources();

        paint.setAntiAlias(true);
        progressColor = Color.parseColor("#04D923");
        // The view sets its own 100 by 100 pixel layout params when it is constructed.
        setLayoutParams(new ViewGroup.LayoutParams(100, 100));

    }


    /**
     * A negative max becomes 0, and progress is cut down to the new max. Nothing is redrawn here,
     * so the change appears at the next draw.
     */
    public synchronized void setMax(int max) {
        if (max < 0) {
            max = 0;
        }
        if (progress > max) {
            progress = max;
        }
        this.max = max;
    }

    public synchronized int getMax() {
        return max;
    }

    /**
     * Values outside 0..max are ignored without error: with max 100, a call with 150 leaves the
     * progress unchanged and skips the redraw.
     */
    public synchronized void setProgress(int progress) {
        if (progress < 0 || progress > max) {
            return;
        }
        this.progress = progress;
        invalidate();
    }

    public synchronized int getProgress() {
        return progress;
    }

    /**
     * Takes a color resource id, not a color value, and resolves it through the view's Resources.
     */
    public void setProgressColor(int progressColor) {
        this.progressColor = res.getColor(progressColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {


        paint.setColor(progressColor);
        // The line ends at the progress's share of the width, e.g. 50 of 100 halfway; a max of 0
        // draws none.
        canvas.drawLine(0,0,max == 0 ? 0 : getWidth()*progress/max ,1,paint);

        super.onDraw(canvas);
    }
}
