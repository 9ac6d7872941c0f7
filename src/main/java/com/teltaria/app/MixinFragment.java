package com.teltaria.app;

import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.widget.TextView;

/**
 * Base fragment of the app's screens.
 */
public class MixinFragment extends Fragment {

	/** set once the view is gone; callbacks arriving later leave it alone */
	protected boolean mDestroy = false;

	@Override
	public void onDestroyView() {
		// Set before the view goes so that timer callbacks from countDownReSend stop touching its
		// TextView.
		mDestroy = true;
		super.onDestroyView();
	}

	/**
	 * Disables textView and counts down the seconds left before a verify code may be sent again; at the end
	 * shows finishText, enables it again and removes the Settings key of the last send (if any).
	 */
	protected void countDownReSend(final TextView textView, long sec, final CharSequence finishText,
			final String resendKey) {
		textView.setEnabled(false);
		// Ticks every 1000 ms for sec seconds, e.g. 60 gives 60000 ms; the shown seconds are
		// rounded down, so the first tick may read 59.
		new CountDownTimer(sec * 1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				if (mDestroy) {
					// onFinish never runs after cancel, so the key of the last send stays stored
					// and the next screen can resume the wait.
					cancel();
				} else {
					textView.setText(getString(R.string.resend_verify_code_sec, millisUntilFinished / 1000));
				}
			}

			@Override
			public void onFinish() {
				if (!mDestroy) {
					textView.setText(finishText);
					textView.setEnabled(true);
					if (resendKey != null) {
						Settings.remove(resendKey);
					}
				}
			}
		}.start();
	}
}
