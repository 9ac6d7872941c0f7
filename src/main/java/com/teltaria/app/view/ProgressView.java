/*
 * Draws a ring-shaped progress indicator: a full background circle, a progress arc over it, and
 * the percentage as bold text in the centre. The centre and radius come only from the width, so
 * the view is drawn as if it were square. setMax and setProgress follow the same clamping rules as
 * a plain progress bar, and only setProgress triggers a redraw. The color setters take resource
 * ids, while setTextSize takes raw pixels.
 */
package com.teltaria.app.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 环型图
 */
public class ProgressView extends View {

    private int max = 100;
    private int progress = 0;

    private String textProgress;

    private int ringWidth;
    private int ringColor;
    private int progressColor;
    private int textColor;
    private int textSize;


    private RectF mRectF = new RectF();
    private final Paint paint = new Paint();

    private Resources res;

    public ProgressView(Context context) {
        this(context, null);

    }

    public ProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        res = context.getResources();

        paint.setAntiAlias(true);

        ringWidth = 8;
        ringColor = Color.WHITE;
        progressColor = Color.parseColor("#04D923");
        textColor = Color.WHITE;
        textSize = 30;

        setLayoutParams(new ViewGroup.LayoutParams(100, 100));

    }


    /**
     * A negative max becomes 0 and progress is lowered to fit. No redraw is requested.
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
     * Out-of-range values are dropped silently and do not redraw.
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

    public void setRingColor(int ringColor) {
        this.ringColor = res.getColor(ringColor);
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = res.getColor(progressColor);
    }

    public void setTextColor(int textColor) {
        this.textColor = res.getColor(textColor);
    }

    /**
     * The size is passed straight to Paint.setTextSize, so it is in pixels; the text is also
     * placed using it.
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int centre = getWidth() / 2;
        // The radius is moved in by half the stroke so the ring stays inside the view: width 100
        // and ringWidth 8 give centre 50 and radius 46, and the stroke covers 42 to 50 from the
        // centre.
        int radius = centre - ringWidth / 2;

        //背景环
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(ringColor);
        paint.setStrokeWidth(ringWidth);
        canvas.drawCircle(centre, centre, radius, paint);

        //进度环
        mRectF.set(centre - radius, centre - radius, centre + radius, centre + radius);
        paint.setColor(progressColor);
        // The arc starts at 90 degrees, the bottom, and sweeps clockwise; 360 * progress / max is
        // integer math, so 50 of 100 gives 180, and a max of 0 draws no arc.
        canvas.drawArc(mRectF, 90, max == 0 ? 0 : 360 * progress / max, false, paint);  //根据进度画圆弧

        //文字
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        paint.setStrokeWidth(0);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        // This works out to 100 * progress / max, truncated: 37 of 200 gives 18. With max 0,
        // progress is also 0, so 0 / 0.0 is NaN, which casts to 0 and shows "0%".
        int percent = (int) (1000.0 * (progress / (10.0 * max)));
        textProgress = percent + "%";
        float textWidth = paint.measureText(textProgress);
        // The baseline sits half the text size below the centre, which roughly centres the digits
        // vertically.
        canvas.drawText(textProgress, centre - textWidth / 2, textSize / 2 + centre, paint);

        super.onDraw(canvas);
    }
}
