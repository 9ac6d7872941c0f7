/*
 * Screen for changing, or setting for the first time, the password of the signed-in account.
 * onCreateView shows the account, asks CheckPasswordApi whether a password exists in order to
 * choose the title, resumes any resend countdown still running, and wires the send-code and OK
 * buttons. Both actions go through NewPasswordApi: sending a code passes only the account, and
 * submitting passes the code and the new password as well. After a successful submit the returned
 * login is stored and the screen is popped.
 */
package com.teltaria.app.activity.fragment.setting;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltaria.app.MixinFragment;
import com.teltaria.app.R;
import com.teltaria.app.Settings;
import com.teltaria.app.api.CheckPasswordApi;
import com.teltaria.app.api.LoginApi;
import com.teltaria.app.api.NewPasswordApi;
import com.teltaria.app.bean.CheckPasswordBean;
import com.teltaria.app.bean.LoginBean;
import com.teltaria.app.helper.UserHelper;
import com.teltaria.app.model.dao.UserEntity;
import com.teltaria.app.util.DateUtil;
import com.teltaria.app.util.DlgUtil;
import com.teltaria.app.util.HttpClient;
import com.teltaria.app.util.ToastUtil;
import com.teltaria.app.util.SdkUtil;
import com.teltaria.app.view.HeaderBar;

import org.json.JSONObject;

/**
 * 设置 → 密码: asks whether the account has a password yet (title 修改密码 or 设置密码), then sets
 * the new one with a verification code sent to the account's phone (or email).
 */
public class ChangePasswordFragment extends MixinFragment {

	/**
	 * The mobile number if one is set, otherwise the email. It is sent as the account both when a
	 * code is requested and when the password is set.
	 */
	private String account;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.change_password_fragment, container, false);
		final HeaderBar headerBar = new HeaderBar(getActivity(), true, false, true,
				getString(R.string.change_password_title), null);
		headerBar.setBackButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		((LinearLayout) view).addView(headerBar, 0, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, SdkUtil.dp2px(getActivity(), 48)));
		// taps stay on this screen instead of reaching the one underneath
		view.setClickable(true);

		UserEntity user = UserHelper.getCurrentUserInfo();
		account = !TextUtils.isEmpty(user.getMobile()) ? user.getMobile() : user.getEmail();
		((TextView) view.findViewById(R.id.accountTextView)).setText(account);

		HttpClient.request(new CheckPasswordApi(), new HttpClient.HttpResponseHandler(getActivity()) {
			@Override
			public void onOk(JSONObject response) {
				// The view may be gone by the time the answer arrives, and then nothing is
				// changed.
				if (mDestroy)
					return;
				CheckPasswordBean bean = jsonToBean(response, CheckPasswordBean.class);
				// Only a has_password of 0 switches the title; a missing or unreadable answer
				// keeps the change-password title.
				if (bean != null && bean.getHas_password() == 0) {
					headerBar.mTitleTextView.setText(R.string.set_password_title);
				}
			}
		});

		final TextView sendCodeTextView = (TextView) view.findViewById(R.id.sendCodeTextView);
		// a code sent a moment ago (here or in password recovery) is still being waited for
		long elapsed = DateUtil.getUnixTime() - Settings.getLong("forgotpwd_resend", 0);
		// With the 60-second interval, a code sent 20 s ago leaves 60 - 20 = 40 s to count down.
		// With no stored time, elapsed is the whole Unix time and no countdown starts.
		if (elapsed < Settings.ReSendCodeInterval) {
			countDownReSend(sendCodeTextView, Settings.ReSendCodeInterval - elapsed);
		}
		sendCodeTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without an account no code can be requested, so the tap does nothing.
				if (TextUtils.isEmpty(account)) {
					return;
				}
				// The time is saved and the countdown started before the request, so resending
				// stays blocked for the interval even if the request fails.
				Settings.setLong("forgotpwd_resend", DateUtil.getUnixTime());
				countDownReSend(sendCodeTextView, Settings.ReSendCodeInterval);
				NewPasswordApi param = new NewPasswordApi();
				param.setAccount(account);
				HttpClient.request(param, new HttpClient.HttpResponseHandler(getActivity()) {
					@Override
					public void onOk(JSONObject response) {
						DlgUtil.msg(getActivity(), getString(R.string.verify_code_sent) + account);
					}
				});
			}
		});

		view.findViewById(R.id.okTextViewButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePassword();
			}
		});
		return view;
	}

	private void changePassword() {
		View view = getView();
		String code = ((EditText) view.findViewById(R.id.verifyCodeEditText)).getText().toString().trim();
		String pwd = ((EditText) view.findViewById(R.id.passwordEditText)).getText().toString().trim();
		String pwd2 = ((EditText) view.findViewById(R.id.pwdEditText2)).getText().toString().trim();
		// The code must be exactly six digits, for example 012345; surrounding spaces were already
		// trimmed off.
		if (!code.matches("^[0-9]{6}$")) {
			DlgUtil.msg(getActivity(), getString(R.string.verify_code_wrong));
			return;
		}
		if (TextUtils.isEmpty(pwd)) {
			DlgUtil.msg(getActivity(), getString(R.string.password_is_empty));
			return;
		}
		// Both entries are compared after trimming, so leading and trailing spaces never become
		// part of the password.
		if (!pwd.equals(pwd2)) {
			DlgUtil.msg(getActivity(), getString(R.string.password_no_match));
			return;
		}
		NewPasswordApi param = new NewPasswordApi();
		param.setAccount(account);
		param.setVerify_code(code);
		param.setNew_password(pwd);
		HttpClient.request(param, new HttpClient.HttpResponseHandler(getActivity()) {
			@Override
			public void onOk(JSONObject response) {
				if (mDestroy)
					return;
				// the answer carries the account and its token, as after password recovery
				LoginBean bean = jsonToBean(response, LoginBean.class);
				// The returned account and token are stored, and the user is logged in again with
				// them.
				LoginApi.persistence(bean);
				UserHelper.login(getActivity(), bean.getId(), bean.getToken());
				ToastUtil.showToast(getActivity(), R.string.edit_success);
				// Pops the back-stack entry that showed this screen, returning to the screen
				// before it.
				getFragmentManager().popBackStack();
			}
		});
	}

	private void countDownReSend(TextView textView, long sec) {
		// At the end of the countdown the resend text, parsed as HTML, is shown and the saved send
		// time is removed. A new code can then be requested at once, even after the screen is
		// reopened.
		countDownReSend(textView, sec, Html.fromHtml(getString(R.string.resend_verify_code)), "forgotpwd_resend");
	}
}
