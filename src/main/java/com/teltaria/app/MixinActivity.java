package com.teltaria.app;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Base activity of the app: registers itself with MainApp and shows fragments in the window's
 * content frame, so a subclass needs no layout of its own to host one.
 */
public class MixinActivity extends FragmentActivity {

	/** The content frame exists whether or not the subclass calls setContentView. */
	private static final int FRAGMENT_CONTAINER_ID = android.R.id.content;

	private boolean mHideInputMethodOutSide = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered after super.onCreate and removed before super.onDestroy, so MainApp's list
		// holds an activity only between these two calls.
		MainApp.addActivity(this);
	}

	@Override
	protected void onDestroy() {
		MainApp.removeActivity(this);
		super.onDestroy();
	}

	public void replaceFragment(Fragment fragment) {
		// This form always adds to the back stack, so the back key returns to the previous
		// fragment.
		replaceFragment(fragment, true);
	}

	/**
	 * Shows the fragment in place of the current one; with addToBackStack the back key returns to
	 * the previous one.
	 */
	public void replaceFragment(Fragment fragment, boolean addToBackStack) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(FRAGMENT_CONTAINER_ID, fragment);
		if (addToBackStack) {
			ft.addToBackStack(null);
		}
		// commit runs the transaction later on the main thread, not before this method returns.
		ft.commit();
	}

	/**
	 * Shows the fragment on top of the current one, which stays underneath.
	 */
	public void addFragment(Fragment fragment, boolean addToBackStack) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(FRAGMENT_CONTAINER_ID, fragment);
		if (addToBackStack) {
			ft.addToBackStack(null);
		}
		ft.commit();
	}

	/**
	 * true (the default): a touch outside the focused input field hides the soft keyboard.
	 */
	public void setHideInputMethodOutSide(boolean hide) {
		mHideInputMethodOutSide = hide;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only the press that starts a gesture is checked; moves and ups never hide the keyboard.
		if (mHideInputMethodOutSide && ev.getAction() == MotionEvent.ACTION_DOWN) {
			View focus = getCurrentFocus();
			if (focus instanceof EditText) {
				Rect rect = new Rect();
				// The field's visible area; a press inside it keeps the keyboard up.
				focus.getGlobalVisibleRect(rect);
				if (!rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
				}
			}
		}
		// The event is always passed on, so the touched view still gets the press even when the
		// keyboard was hidden.
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Default back handler of HeaderBar, which looks it up by name.
	 */
	public void onBackButtonClicked(View view) {
		onBackPressed();
	}
}
