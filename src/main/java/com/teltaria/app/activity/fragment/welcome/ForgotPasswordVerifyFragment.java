/*
 * Middle step of password recovery: it shows the account and enables OK only for exactly six
 * digits. OK sends the account and code with NewPasswordApi, and on success opens
 * ForgotPasswordSetupFragment with both values. The resend link stays disabled during a countdown.
 * The time of the last send is kept in Settings under "forgotpwd_resend", so the countdown
 * continues when the screen is recreated. mDestroy stops timers and responses from touching the
 * view after onDestroyView.
 */
package com.teltaria.app.activity.fragment.welcome;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.teltaria.app.MixinActivity;
import com.teltaria.app.MixinFragment;
import com.teltaria.app.R;
import com.teltaria.app.Settings;
import com.teltaria.app.api.NewPasswordApi;
import com.teltaria.app.util.DateUtil;
import com.teltaria.app.util.DlgUtil;
import com.teltaria.app.util.HttpClient;

import org.json.JSONObject;

public class ForgotPasswordVerifyFragment extends MixinFragment {

	private String account;

	public void setAccount(String account) {
		this.account = account;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.forgot_password_verify_fragment, null);
		initView(view);
		return view;
	}

	private boolean mDestroy = false;

	@Override
	public void onDestroyView() {
		mDestroy = true;
		super.onDestroyView();
	}

	private void initView(View view) {
		TextView nameTextView = (TextView) view.findViewById(R.id.nameTextView);
		nameTextView.setText(account);
		final EditText verifyCodeEditText = (EditText) view
				.findViewById(R.id.verifyCodeEditText);
		final TextView okBtn = (TextView) view
				.findViewById(R.id.okTextViewButton);
		verifyCodeEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Example: "123456" enables the button, while "12345", "1234567" and "12a456" do
				// not. The click handler checks again on the trimmed text.
				if (s.toString().matches("^[0-9]{6}$")) {
					okBtn.setClickable(true);
					okBtn.setBackgroundResource(R.drawable.corner_round_gray_bg_red_pressed_selector);
					okBtn.setTextColor(getResources().getColor(R.color.white));
				} else {
					okBtn.setClickable(false);
					okBtn.setBackgroundResource(R.drawable.corner_round_gray_bg_gray_border);
					okBtn.setTextColor(getResources()
							.getColor(R.color.gray_text));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String code = verifyCodeEditText.getText().toString()
						.trim();
				if (!code.matches("^[0-9]{6}$")) {
					DlgUtil.msg(getActivity(),
							getString(R.string.verify_code_wrong));
				} else {
					finishVerify(code);
				}
			}
		});

		View reSendCodeBtn = view.findViewById(R.id.reSendCodeTextView);
		// If no send time is stored (read as 0) or more than the interval has passed, opening the
		// screen counts as a new send and gets the full countdown. Otherwise only the rest is
		// counted: with an interval of 60 and a send 20 s ago, 40 s remain.
		if (DateUtil.getUnixTime() - Settings.getLong("forgotpwd_resend", 0) > Settings.ReSendCodeInterval) {
			Settings.setLong("forgotpwd_resend", DateUtil.getUnixTime());
			countDownReSend((TextView) reSendCodeBtn,
					Settings.ReSendCodeInterval);
		} else {
			countDownReSend(
					(TextView) reSendCodeBtn,
					Settings.ReSendCodeInterval
							- (DateUtil.getUnixTime() - Settings.getLong(
									"forgotpwd_resend", 0)));
		}
		reSendCodeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The time is recorded and the countdown starts before the request goes out, so
				// the link is locked whatever the outcome.
				Settings.setLong("forgotpwd_resend", DateUtil.getUnixTime());
				countDownReSend((TextView) v, Settings.ReSendCodeInterval);

				NewPasswordApi param = new NewPasswordApi();
				param.setAccount(account);

				HttpClient.HttpResponseHandler handler = new HttpClient.HttpResponseHandler(
						getActivity()) {
					@Override
					public void onOk(JSONObject response) {
						if (mDestroy)
							return;
						DlgUtil.msg(ForgotPasswordVerifyFragment.this.getActivity(),
								ForgotPasswordVerifyFragment.this.getString(R.string.verify_code_sent) + account);
					}
				};
				HttpClient.request(param, handler);
			}
		});
	}

	/**
	 * Disables the link, shows the remaining seconds once per second, then re-enables it. It also
	 * clears the stored time, so the next opening of this screen starts a full countdown.
	 */
	private void countDownReSend(final TextView textView, long sec) {
		textView.setTag(textView.getTextColors());
		textView.setEnabled(false);
		// Seconds are converted to milliseconds, with one tick each second.
		new CountDownTimer(sec * 1000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				// Once the view is destroyed, the timer cancels itself instead of writing to a
				// detached TextView.
				if (mDestroy) {
					cancel();
				} else {
					textView.setText(getString(R.string.resend_verify_code_sec,
							millisUntilFinished / 1000));
				}
			}

			@Override
			public void onFinish() {
				if (!mDestroy) {
					textView.setText(Html
							.fromHtml(getString(R.string.resend_verify_code)));
					textView.setEnabled(true);
					// Removing the stored time marks that no resend wait is running.
					Settings.remove("forgotpwd_resend");
				}
			}
		}.start();
	}

	private void finishVerify(final String code) {
		NewPasswordApi param = new NewPasswordApi();
		param.setAccount(account);
		param.setVerify_code(code);

		HttpClient.HttpResponseHandler handler = new HttpClient.HttpResponseHandler(getActivity()) {
			@Override
			public void onOk(JSONObject response) {
				if (mDestroy)
					return;
				// The verified code is passed on, because the setup step sends it again with the
				// new password.
				ForgotPasswordSetupFragment setupFragment = new ForgotPasswordSetupFragment();
				setupFragment.setAccount(account);
				setupFragment.setVerifyCode(code);
				((MixinActivity) ForgotPasswordVerifyFragment.this.getActivity())
						.replaceFragment(setupFragment);
			}
		};
		HttpClient.request(param, handler);
	}
}
