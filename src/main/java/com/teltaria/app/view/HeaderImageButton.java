/*
 * A padded image button for the header bar: a RelativeLayout holding one centre-inside ImageView
 * over a selector background. The image comes from the XML src attribute, which defaults to
 * R.drawable.back, or from setSrc. The chainable align methods add rules to the layout params that
 * initButton creates and applies.
 */
package com.teltaria.app.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teltaria.app.R;

public class HeaderImageButton extends RelativeLayout {
	private LayoutParams mLayoutParams;
	int mSrc;
	ImageView mImageView;

	public HeaderImageButton(Context context) {
		super(context);
		initButton();
	}

	public HeaderImageButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HeaderImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.HeaderImageButton, defStyle, 0);
		mSrc = typedArray.getResourceId(0, R.drawable.back);
		typedArray.recycle();
		initButton();
	}

	/**
	 * Stores the resource and, once the image view exists, shows it.
	 */
	public void setSrc(int mSrc) {
		this.mSrc = mSrc;
		if(mImageView != null){
			mImageView.setImageResource(mSrc);
		}
	}

	private void initButton() {
		mImageView = new ImageView(getContext());
		mImageView.setImageResource(mSrc);
		mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		addView(mImageView);
		setBackgroundResource(R.drawable.header_botton_selector);
		mLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		int padding = getResources().getDimensionPixelSize(
				R.dimen.body_margin_13);
		// Default padding is applied only when no side already has padding. In the Context-only
		// constructor mSrc is still 0 at this point, so that button shows an image only after
		// setSrc.
		if (this.getPaddingLeft() <= 0 && this.getPaddingRight() <= 0
				&& this.getPaddingTop() <= 0 && this.getPaddingBottom() <= 0) {
			setPadding(padding, padding, padding, padding);
		}
		mLayoutParams.addRule(CENTER_VERTICAL);
		setLayoutParams(mLayoutParams);
	}

	/**
	 * Each align method adds a rule to the params object set in initButton and returns this for
	 * chaining, as in leftAlign().setSrc(...).
	 */
	public HeaderImageButton leftAlign() {
		mLayoutParams.addRule(ALIGN_PARENT_LEFT);
		return this;
	}

	public HeaderImageButton rightAlign() {
		mLayoutParams.addRule(ALIGN_PARENT_RIGHT);
		return this;
	}

	public HeaderImageButton centerAlign() {
		mLayoutParams.addRule(CENTER_IN_PARENT);
		return this;
	}

}
