/*
 * An abstract vertical index bar: onDraw draws a search icon at the top and the labels in a column
 * below it. Touching or dragging maps the y position to an index, which is -1 for the icon area or
 * otherwise a label index. The chosen label is shown in a centred popup and sent to
 * OnScrollIndexChangedListener, and lifting or cancelling hides the popup and the pressed
 * background. Subclasses supply the labels and the popup size in init and the popup layout in
 * getLabelLayout, and setLabelIndex can swap the labels later. onDraw and onTouchEvent share one
 * geometry: padding, then the icon, then rows labelHeight tall.
 */
package com.teltaria.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.teltaria.app.R;
import com.teltaria.app.util.SdkUtil;

/**
 * 描述：垂直滚动条
 */
public abstract class VerticalScrollBar extends View {

    /**
     * Row height, the icon height plus padding; it both places the labels in onDraw and maps
     * touches to rows.
     */
    protected float labelHeight;
    private PopupWindow mLabelIndicator;
    private OnScrollIndexChangedListener mOnScrollIndexChangedListener;
    private Paint mPaint;
    private Bitmap searchIcon;
    private float yOffset;
    protected String[] labels;
    private TextView labelTextView;
    /**
     * -1 while the touch is over the search icon area, otherwise an index into labels.
     */
    private int currentIndex;
    private int padding;
    protected int widthAndHeight;

    /**
     *  构造函数
     *  @param context 上下文
     */
    public VerticalScrollBar(Context context) {
        super(context);
        initView(context);
    }

    /**
     *  构造函数
     *  @param context 上下文
     *  @param attrs 属性
     */
    public VerticalScrollBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     *  初始化视图
     *  @param context
     */
    private void initView(Context context) {
        // Runs before the fields below are set, so a subclass init may only set labels and
        // widthAndHeight.
        init();
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        padding = SdkUtil.dp2px(context, 10f);
        // The label layout must contain a TextView with id label_toast_text.
        View view = inflate(context, getLabelLayout(), null);
        int popupSize = SdkUtil.dp2px(context, widthAndHeight);
        mLabelIndicator = new PopupWindow(view, popupSize, popupSize);
        labelTextView = (TextView) view.findViewById(R.id.label_toast_text);
        searchIcon = BitmapFactory.decodeResource(getResources(), R.drawable.scroll_bar_search_icon);
        labelHeight = searchIcon.getHeight() + padding;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(getResources().getDimension(R.dimen.text_size_11));
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    /**
     * 初始化监听
     * @param listener
     */
    public final void setOnScrollIndexChangedListener(OnScrollIndexChangedListener listener) {
        this.mOnScrollIndexChangedListener = listener;
    }

    public final void resetOnScrollIndexChangedListener() {
        this.mOnScrollIndexChangedListener = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getMeasuredWidth();
        canvas.drawBitmap(searchIcon, (width - searchIcon.getWidth()) / 2f, padding, mPaint);

        for (int i = 0; i < labels.length; i++) {
            // Text is centred on x, and y is its baseline. Example: icon 30, padding 10 and
            // labelHeight 40 put the baselines at 80, 120 and 160.
            float x = width / 2f, y = labelHeight + i * labelHeight + searchIcon.getHeight() + padding;
            canvas.drawText(labels[i], x, y, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getAction is compared unmasked, so secondary-pointer down events do not update the
        // index.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            yOffset = event.getY();
            // Clamping keeps a drag past either end on the first or last row.
            if (yOffset < 0) {
                yOffset = 0;
            }
            if (yOffset > getMeasuredHeight()) {
                yOffset = getMeasuredHeight();
            }
            setBackgroundDrawable(getResources().getDrawable(R.drawable.scrollbar_bg));
            int index;
            // Touches within padding plus the icon height from the top select the search entry.
            if (yOffset < searchIcon.getHeight() + padding) {
                index = -1;
            } else {
                // Example: icon 30, padding 10, labelHeight 40, y 90 gives (90 - 30 - 10) / 40 =
                // 1. This is clamped to 0 .. length - 1; an empty labels array would give -1 and
                // then fail on labels[-1].
                index = (int) ((yOffset - searchIcon.getHeight() - padding) / labelHeight);
                if (index < 0) {
                    index = 0;
                }
                if (index >= labels.length) {
                    index = labels.length - 1;
                }
            }
            currentIndex = index;
            if (currentIndex == -1) {
                labelTextView.setText(R.string.scroll_bar_search);
            } else {
                labelTextView.setText(labels[currentIndex]);
            }
            // The popup is centred in the window this view is attached to.
            mLabelIndicator.showAtLocation(VerticalScrollBar.this, Gravity.CENTER, 0, 0);
            if (mOnScrollIndexChangedListener != null) {
                if (currentIndex == -1) {
                    mOnScrollIndexChangedListener.onScrollIndexChanged(currentIndex, getResources()
							.getString(R.string.scroll_bar_search));
                } else if (currentIndex < labels.length) {
                    mOnScrollIndexChangedListener.onScrollIndexChanged(currentIndex, labels[currentIndex]);
                }
            }

            invalidate();
        }

        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            setBackgroundResource(0);
            mLabelIndicator.dismiss();
        }

        // Always true, so the view receives the rest of the gesture after the down event.
        return true;
    }

    public void setLabelIndex(String[] labels) {
        // The next draw and the next touch use the new array; AlphabetScrollBar overrides this to
        // add its letters.
        this.labels = labels;
        requestLayout();
    }

    /**
     * Called from the constructor; it must leave labels non-null, because onDraw and onTouchEvent
     * read its length.
     */
    protected abstract void init();

    protected abstract int getLabelLayout();



    public interface OnScrollIndexChangedListener {
        public void onScrollIndexChanged(int index, String label);
    }

}
