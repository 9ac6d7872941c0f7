/*
 * A title bar built in code: a single-line title, either a back button or a fixed icon on the
 * left, and an optional OK text button on the right. Options come from the constructor arguments
 * or from the HeaderBar XML attributes. Back and OK handlers named in XML are looked up by name on
 * the hosting context through reflection on the first click. Code can set listeners directly
 * instead.
 */
package com.teltaria.app.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltaria.app.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HeaderBar extends RelativeLayout {

	/**
	 * Public so callers can change the title after construction.
	 */
	public TextView mTitleTextView;
	private ImageView mIcon;
	private HeaderImageButton mBackButton;
	private TextView mOkButton;

	private final boolean mShowBackButton;
	private final boolean mShowOkButton;

	private final boolean mEnabledButton;

	private final String mHeaderTitle;
	private final String mOkButtonText;

	public HeaderBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * This constructor always applies the default background colour and attaches no click
	 * handlers, so callers must use the setter methods.
	 */
	public HeaderBar(Context context, boolean showBackButton,
			boolean showOkButton, boolean enabledButton, String headerTitle,
			String okButtonText) {
		super(context);
		mShowBackButton = showBackButton;
		mShowOkButton = showOkButton;
		mEnabledButton = enabledButton;
		mHeaderTitle = headerTitle;
		mOkButtonText = okButtonText;
		setBackgroundColor(getResources().getColor(R.color.header_bar_bg_color));
		initView();
	}

	/**
	 * The default background colour is applied only when the XML set none. The attribute indices
	 * follow the HeaderBar styleable: 0 back shown, 1 OK shown, 2 title, 3 back handler name, 4 OK
	 * handler name, 5 OK text, 6 OK enabled (default true).
	 */
	public HeaderBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Drawable background = this.getBackground();
		if (background == null) {
			this.setBackgroundColor(getResources().getColor(
					R.color.header_bar_bg_color));
		}
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.HeaderBar, defStyle, 0);
		mShowBackButton = a.getBoolean(0, false);
		mShowOkButton = a.getBoolean(1, false);
		mEnabledButton = a.getBoolean(6, true);
		mHeaderTitle = a.getString(2);
		mOkButtonText = a.getString(5);
		// initView must run before the listeners are attached, because it creates the buttons.
		initView();
		final String backButtonClickHandlerName = a.getString(3);
		// A shown back button always gets a handler, which defaults to a method named
		// onBackButtonClicked; the OK button gets one only when a handler name is given.
		if (mShowBackButton) {
			if (backButtonClickHandlerName != null) {
				mBackButton
						.setOnClickListener(new HeaderBarOnClickListener(
								backButtonClickHandlerName));
			} else {
				mBackButton
						.setOnClickListener(new HeaderBarOnClickListener(
								"onBackButtonClicked"));
			}
		}

		final String okButtonClickHandlerName = a.getString(4);
		if (mShowOkButton && okButtonClickHandlerName != null) {
			mOkButton.setOnClickListener(new HeaderBarOnClickListener(
					okButtonClickHandlerName));
		}

		// Recycled only after every attribute has been read, including the handler names read
		// after initView.
		a.recycle();

	}

	/**
	 * Builds the children in order: the title, then the back button or the icon, then the OK
	 * button. The title is laid out to the right of whichever left view exists, and it is hidden
	 * when there is no title text.
	 */
	private void initView() {
		Resources res = getResources();
		int padding = getResources()
				.getDimensionPixelSize(R.dimen.body_margin_5);
		mTitleTextView = new TextView(getContext());
		mTitleTextView.setId(R.id.titleTextView);
		mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				res.getDimensionPixelSize(R.dimen.headerbar_title_text_size));
		mTitleTextView.setTextColor(res.getColor(R.color.header_bar_font_color));
		mTitleTextView.setEllipsize(TextUtils.TruncateAt.END);
		mTitleTextView.setSingleLine(true);
		addView(mTitleTextView);
		if (!TextUtils.isEmpty(mHeaderTitle)) {
			mTitleTextView.setText(mHeaderTitle);
		} else {
			mTitleTextView.setVisibility(View.GONE);
		}
		final int iconVPadding = getResources().getDimensionPixelSize(R.dimen.body_margin_13);
		if (mShowBackButton) {
			mBackButton = new HeaderImageButton(getContext());
			mBackButton.leftAlign().setSrc(R.drawable.back_with_icon);
			mBackButton.setId(R.id.back);
			mBackButton.setPadding(0, iconVPadding, 0, iconVPadding);
			addView(mBackButton);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.back);
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			mTitleTextView.setLayoutParams(layoutParams);
		} else {
			mIcon = new ImageView(getContext());
			mIcon.setId(R.id.icon);
			mIcon.setImageResource(R.drawable.mixin_icon);
			mIcon.setPadding(padding, iconVPadding, 0, iconVPadding);
			addView(mIcon);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			mIcon.setLayoutParams(layoutParams);
			RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			titleLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.icon);
			titleLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			mTitleTextView.setLayoutParams(titleLayoutParams);
		}
		// The OK text falls back to the ok string resource. The button fills the parent's height,
		// sits against the right edge and is disabled when the enabled flag is false.
		if (mShowOkButton) {
			mOkButton = new HeaderTextButton(getContext());
			mOkButton.setId(R.id.ok_button);
			mOkButton.setTextColor(res
					.getColorStateList(R.drawable.header_button_selector));
			mOkButton
					.setText(mOkButtonText != null ? mOkButtonText : res
							.getString(R.string.ok));
			mOkButton.setPadding(0, 0, 5, 0);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			mOkButton.setLayoutParams(layoutParams);
			if (!mEnabledButton) {
				mOkButton.setEnabled(false);
			}
			addView(mOkButton);
		}
	}

	/**
	 * Does nothing when the bar was built without an OK button, because mOkButton then stays null.
	 */
	public void setOkButtonOnClickListener(
			android.view.View.OnClickListener clickListener) {
		if (mOkButton != null) {
			mOkButton.setOnClickListener(clickListener);
		}
	}

	/**
	 * Does nothing when the bar was built without a back button, because mBackButton then stays
	 * null.
	 */
	public void setBackButtonOnClickListener(
			android.view.View.OnClickListener clickListener) {
		if (mBackButton != null) {
			mBackButton.setOnClickListener(clickListener);
		}
	}

	/** Looks up the named handler method on the context by reflection and invokes it on click. */
	private class HeaderBarOnClickListener implements
			android.view.View.OnClickListener {
		private final String mHandlerName;
		/**
		 * Resolved on the first click and reused for every later click.
		 */
		private Method mHandler;

		public HeaderBarOnClickListener(String handlerName) {
			mHandlerName = handlerName;
		}

		/**
		 * The method must be public, take a single View and be reachable through getMethod on the
		 * context's class. It is called with the HeaderBar itself as the argument, not the clicked
		 * button. A missing method, an inaccessible method, or an exception thrown inside it is
		 * rethrown as IllegalStateException, whose message includes this bar's id when one is set.
		 */
		@Override
		public void onClick(View v) {
			if (mHandler == null) {
				try {
					mHandler = getContext().getClass().getMethod(mHandlerName,
							View.class);
				} catch (NoSuchMethodException e) {
					int id = getId();
					String idText = id == NO_ID ? "" : " with id '"
							+ getContext().getResources().getResourceEntryName(
									id) + "'";
					throw new IllegalStateException("Could not find a method "
							+ mHandlerName + "(View) in the activity "
							+ getContext().getClass() + " for onClick handler"
							+ " on view " + HeaderBar.this.getClass()
							+ idText, e);
				}
			}
			try {
				mHandler.invoke(getContext(), HeaderBar.this);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(
						"Could not execute non "
								+ "public method of the activity", e);
			} catch (InvocationTargetException e) {
				throw new IllegalStateException(
						"Could not execute method of the activity", e);
			}
		}

	}
}
