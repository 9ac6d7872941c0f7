/*
 * An indeterminate progress dialog that cannot be cancelled, is shown as soon as it is built and
 * is placed near the top-left corner. It sets non-focusable and non-touch-modal flags on its
 * window attributes, and setMessage writes into the layout's own text view.
 */
package com.teltaria.app.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.teltaria.app.R;

public class FloatProgressBar extends ProgressDialog {

	private TextView mMessage;
	

	public FloatProgressBar(Context context) {
		super(context,R.style.Dialog_NoTitle_Black_Background);
		setCancelable(false);
		show();
		setContentView(R.layout.view_progress);
		mMessage = (TextView) findViewById(R.id.message);
		Window win = getWindow();
		WindowManager.LayoutParams attr = win.getAttributes();
		attr.width = WindowManager.LayoutParams.WRAP_CONTENT;
		attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
		attr.x = 15;
		attr.y = 130;
		attr.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		win.setGravity(Gravity.LEFT | Gravity.TOP);
		setIndeterminate(true);
	}


	@Override
	public void setMessage(CharSequence message) {
		mMessage.setText(message);
		mMessage.setVisibility(View.VISIBLE);
	}

	public void remove() {
		dismiss();
	}

	/**
	 * Returning false leaves every touch event unhandled by the dialog.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

}
