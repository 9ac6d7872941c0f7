/*
 * Combines the face picker and an emoji keyboard into one panel. A ViewPager shows either
 * FacePageAdapter or EmojiPageAdapter pages, and a row of indicator dots marks the current page.
 * The constructor inflates face_layout into this view; onFinishInflate then builds the face
 * adapter and a page listener that redraws the dots and forwards events to any listener set from
 * outside. Item clicks from both adapters arrive through the two listener interfaces and are
 * passed to the OnFaceSelect callback.
 */
package com.teltaria.app.view.face;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.teltaria.app.R;

/**
 * 表情选择器自定义View
 */
public class FaceView extends RelativeLayout implements FacePageAdapter.FaceItemClickListener, EmojiPageAdapter.EmojiClickListener{
    private static final String TAG = "FaceView";
    /**
     * Chooses which adapter's page count resetPages uses for the dots; it is changed only by
     * setCurrentMode.
     */
    private MODE currentMode = MODE.FACE;
    public enum MODE {
        FACE,
        EMOJI
    }

    private Context mContext;
    ViewPager viewPager;

    private LinearLayout mItemLayout;

    private FacePageAdapter facePageAdapter;
    private EmojiPageAdapter emojiPageAdapter;
    private ViewPager.OnPageChangeListener onPageChangeListener;

    public FaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        // Passing this as root attaches the layout's children here, so viewPager and mItemLayout
        // exist before onFinishInflate calls initView.
        LayoutInflater.from(context).inflate(R.layout.face_layout, this);
        viewPager = (ViewPager) findViewById(R.id.pageView);
        mItemLayout = (LinearLayout) findViewById(R.id.showItme);
    }

    public void setCurrentMode(MODE currentMode) {
        this.currentMode = currentMode;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener) {
        this.onPageChangeListener = onPageChangeListener;
    }

    public void setOnFaceSelect(OnFaceSelect onFaceSelect) {
        this.onFaceSelect = onFaceSelect;
    }

    /**
     * Switches the pager's adapter but not currentMode, and the dots follow currentMode, so they
     * are rebuilt only when resetPages runs. The emoji adapter is created on first use and reused
     * after that.
     */
    public void setFaceType(FaceType type, FragmentManager fragmentManager){
        if (type == FaceType.YOLKS){
            viewPager.setAdapter(facePageAdapter);
        } else{
            if (emojiPageAdapter == null){
                emojiPageAdapter = new EmojiPageAdapter(getContext(), this);
            }
            viewPager.setAdapter(emojiPageAdapter);
        }
    }

    public enum FaceType {
        YOLKS,
        EMOJI
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    private void initView() {
        facePageAdapter = new FacePageAdapter(mContext, this);
        viewPager.setAdapter(facePageAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (onPageChangeListener != null){
                    onPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // resetPages redraws every dot in the off state, then the selected page's dot is
                // switched on; getChildAt returns null for a position with no dot.
                resetPages();
                ImageView imageView = (ImageView) mItemLayout.getChildAt(position);
                if (imageView != null) {
                    imageView.setImageResource(R.drawable.page_indicat_on);
                }

                if (onPageChangeListener != null){
                    onPageChangeListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (onPageChangeListener != null){
                    onPageChangeListener.onPageScrollStateChanged(state);
                }
            }
        });


        // Draws the initial dots; none is lit until a page is selected.
        resetPages();
    }

    public void resetPages() {
        mItemLayout.removeAllViews();
        int margin = mContext.getResources().getDimensionPixelSize(R.dimen.indicat_marg);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // One LayoutParams object with only a left margin is shared by all dots, spacing each from
        // the one before it.
        layoutParams.setMargins(margin, 0, 0, 0);
        if (currentMode == MODE.FACE) {
            for (int i = 0; i < facePageAdapter.getCount(); i++) {
                ImageView imageView = new ImageView(mContext);
                imageView.setImageResource(R.drawable.page_indicat);
                imageView.setLayoutParams(layoutParams);
                mItemLayout.addView(imageView);
            }
        } else {
            for (int i = 0; i < emojiPageAdapter.getCount(); i++) {
                ImageView imageView = new ImageView(mContext);
                imageView.setImageResource(R.drawable.page_indicat);
                imageView.setLayoutParams(layoutParams);
                mItemLayout.addView(imageView);
            }
        }
    }



    public void setOnPageSelectListener(ViewPager.OnPageChangeListener onPageSelectListener) {
        // Sets the same field as setOnPageChangeListener.
        onPageChangeListener = onPageSelectListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false means touches that reach this view itself are not consumed and go back
        // to its parent.
        return false;
    }

    @Override
    public void onFaceItemClick(Face face) {
        // setOnFaceSelect must be called before any item is clicked, as this calls onFaceSelect
        // directly.
        onFaceSelect.onFaceChoice(face);
    }

    @Override
    public void onEmojiClick(String emojiCode) {
        onFaceSelect.onEmojiClick(emojiCode);
    }


    public interface OnFaceSelect{
        void onFaceChoice(Face face);
        void onEmojiClick(String emojiCode);
    }
    private OnFaceSelect onFaceSelect;

    public void setOnYolksClickListener(OnClickListener onYolksClickListener) {
        findViewById(R.id.yolks).setOnClickListener(onYolksClickListener);
    }

    public void setOnEmojiClickListener(OnClickListener onEmojiClickListener) {
        findViewById(R.id.emoji).setOnClickListener(onEmojiClickListener);
    }

    /**
     * Routes a click by item type: a Face goes to onFaceChoice, and anything else is cast to
     * String and sent to onEmojiClick.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            if (onFaceSelect != null){
                Object o = adapterView.getAdapter().getItem(i);
                if (o instanceof  Face){
                    onFaceSelect.onFaceChoice((Face) o);
                } else {
                    onFaceSelect.onEmojiClick((String)o);
                }
            }
        }
    };
}
