/*
 * Final step of password recovery: the user types a new password twice, and the OK button is
 * enabled only while verify finds no problem. resetPassword sends the account and verify code from
 * the earlier steps, together with the trimmed new password. On success it parses a LoginBean,
 * stores it, logs in, opens MainActivity and finishes the current activity. setAccount and
 * setVerifyCode must be called before the request is made. mDestroy stops the response from being
 * handled after the view is gone.
 */
package com.teltaria.app.activity.fragment.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.teltaria.app.MixinActivity;
import com.teltaria.app.MixinFragment;
import com.teltaria.app.R;
import com.teltaria.app.activity.MainActivity;
import com.teltaria.app.api.LoginApi;
import com.teltaria.app.api.NewPasswordApi;
import com.teltaria.app.bean.LoginBean;
import com.teltaria.app.helper.UserHelper;
import com.teltaria.app.util.DlgUtil;
import com.teltaria.app.util.HttpClient;

import org.json.JSONObject;

public class ForgotPasswordSetupFragment extends MixinFragment {

	private String account;
	private String verifyCode;

	public void setAccount(String account) {
		this.account = account;
	}

	public void setVerifyCode(String verifyCode) {
		this.verifyCode = verifyCode;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.forgot_password_setup_fragment, null);
		initView(view);
		return view;
	}

	/**
	 * Set in onDestroyView and checked in onOk, so a response that arrives after the view is
	 * destroyed is ignored.
	 */
	private boolean mDestroy = false;

	@Override
	public void onDestroyView() {
		mDestroy = true;
		super.onDestroyView();
	}

	private void initView(View view) {
		final EditText pwdEditText = (EditText) view
				.findViewById(R.id.passwordEditText);
		final EditText pwdEditText2 = (EditText) view
				.findViewById(R.id.pwdEditText2);
		final TextView okBtn = (TextView) view
				.findViewById(R.id.okTextViewButton);

		// One watcher is shared by both fields, so editing either one re-runs the same check on
		// both.
		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String msg = verify();
				if (TextUtils.isEmpty(msg)) {
					okBtn.setTextColor(getResources().getColor(R.color.white));
					okBtn.setClickable(true);
					okBtn.setBackgroundResource(R.drawable.corner_round_gray_bg_red_pressed_selector);
				} else {
					okBtn.setTextColor((getResources()
							.getColor(R.color.gray_text)));
					okBtn.setClickable(false);
					okBtn.setBackgroundResource(R.drawable.corner_round_gray_bg_gray_border);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};

		pwdEditText.addTextChangedListener(textWatcher);
		pwdEditText2.addTextChangedListener(textWatcher);

		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetPassword();
			}
		});
	}

	private void resetPassword() {
		String msg = verify();
		if (msg == null) {
			msg = checkIfPasswordSame();
			if (msg != null) {
				DlgUtil.msg(getActivity(), msg);
			} else {
				EditText pwdEditText = (EditText) getView().findViewById(
						R.id.passwordEditText);
				// The password is trimmed, so leading and trailing spaces are not part of the new
				// password.
				final String pwd = pwdEditText.getText().toString().trim();

				NewPasswordApi param = new NewPasswordApi();
				param.setAccount(account);
				param.setVerify_code(verifyCode);
				param.setNew_password(pwd);

				HttpClient.HttpResponseHandler handler = new HttpClient.HttpResponseHandler(
						getActivity()) {
					@Override
					public void onOk(JSONObject response) {
						if (mDestroy)
							return;
						// The response is read as login data, so a successful reset also signs the
						// user in without another login request.
						LoginBean bean = jsonToBean(response, LoginBean.class);
						LoginApi.persistence(bean);
						UserHelper.login((MixinActivity) ForgotPasswordSetupFragment.this.getActivity(),
								bean.getId(), bean.getToken());
						ForgotPasswordSetupFragment.this.getActivity().startActivity(
								new Intent(ForgotPasswordSetupFragment.this.getActivity(), MainActivity.class));
						// Finishing the activity removes the recovery screens from the back stack
						// behind MainActivity.
						ForgotPasswordSetupFragment.this.getActivity().finish();
					}

				};
				HttpClient.request(param, handler);

			}
		}
	}

	private String verify() {
		View view = getView();
		final EditText pwdEditText = (EditText) view
				.findViewById(R.id.passwordEditText);
		final EditText pwdEditText2 = (EditText) view
				.findViewById(R.id.pwdEditText2);

		String pwd = pwdEditText.getText().toString().trim();
		String pwd2 = pwdEditText2.getText().toString().trim();

		// Emptiness is tested only on the first field and before the match. Example: "" and ""
		// gives the empty message, while "abc" and "" gives the mismatch message.
		return TextUtils.isEmpty(pwd) ? getString(R.string.password_is_empty)
				: (!pwd.equals(pwd2)) ? getString(R.string.password_no_match)
						: null;

	}

	private String checkIfPasswordSame() {
		View view = getView();
		final EditText pwdEditText = (EditText) view
				.findViewById(R.id.passwordEditText);
		final EditText pwdEditText2 = (EditText) view
				.findViewById(R.id.pwdEditText2);
		String pwd = pwdEditText.getText().toString().trim();
		String pwd2 = pwdEditText2.getText().toString().trim();

		return (!pwd.equals(pwd2)) ? getString(R.string.password_no_match)
				: null;
	}
}
