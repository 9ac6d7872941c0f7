/*
 * Shows the screen where the code sent to the new number is entered, with a resend link that
 * counts down. setArgs must be called before the view is built, because initView puts phone into
 * the message text and into every request. The OK button first checks the code's form, then asks
 * CheckVerificationApi, and only on success sends UpdateUserInfoApi. After that it updates the
 * locally stored user, clears the back stack and has the settings fragment refresh itself. The
 * resend countdown and the resend button share the "set_resend" time in Settings.
 */
package com.teltaria.app.activity.fragment.setting;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltaria.app.MixinFragment;
import com.teltaria.app.R;
import com.teltaria.app.Settings;
import com.teltaria.app.activity.fragment.SettingFragment;
import com.teltaria.app.api.CheckVerificationApi;
import com.teltaria.app.api.SendVerifyCodeApi;
import com.teltaria.app.api.UpdateUserInfoApi;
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
 * Second step of changing the phone number: the code sent to the new number is checked, then the
 * number is saved and the settings screen shows it. The last send time is kept under "set_resend",
 * which InputPhoneFragment reads to skip sending again within the interval.
 */
public class ChangePhoneFragment extends MixinFragment {

	/**
	 * May be null; savePhone then only leaves this screen without refreshing the settings.
	 */
	private SettingFragment settingFragment;
	private String phone;

	/**
	 * Call before the fragment is shown; nothing here checks for null, and a null phone would
	 * appear as the text "null" in the sent-code message.
	 */
	public void setArgs(SettingFragment settingFragment, String phone) {
		this.settingFragment = settingFragment;
		this.phone = phone;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.change_phone_fragment, container, false);
		// The header is built in code and inserted first into the layout's root, which must be a
		// LinearLayout for the cast below; its height is 48 dp converted to pixels.
		HeaderBar headerBar = new HeaderBar(getActivity(), true, false, true,
				getString(R.string.change_phone_title), null);
		headerBar.setBackButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back goes through the activity, so it behaves like the system back key.
				getActivity().onBackPressed();
			}
		});
		((LinearLayout) view).addView(headerBar, 0, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, SdkUtil.dp2px(getActivity(), 48)));
		// taps stay on this screen instead of reaching the one underneath
		view.setClickable(true);
		initView(view);
		return view;
	}

	private void initView(View view) {
		((TextView) view.findViewById(R.id.phoneTextView)).setText(getString(R.string.verify_code_sent) + phone);
		final EditText verifyCodeEditText = (EditText) view.findViewById(R.id.verifyCodeEditText);

		TextView reSendCodeBtn = (TextView) view.findViewById(R.id.reSendCodeTextView);
		// Past the interval, InputPhoneFragment has just sent a code: this opening counts as the send.
		if (DateUtil.getUnixTime() - Settings.getLong("set_resend", 0) > Settings.ReSendCodeInterval) {
			// Storing now makes a reopening within the interval resume the count instead of
			// restarting it.
			Settings.setLong("set_resend", DateUtil.getUnixTime());
			countDownReSend(reSendCodeBtn, Settings.ReSendCodeInterval);
		} else {
			countDownReSend(reSendCodeBtn,
					Settings.ReSendCodeInterval - (DateUtil.getUnixTime() - Settings.getLong("set_resend", 0)));
		}
		reSendCodeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The time is stored and the countdown started before the request, so a failed
				// send still waits out the interval.
				Settings.setLong("set_resend", DateUtil.getUnixTime());
				countDownReSend((TextView) v, Settings.ReSendCodeInterval);
				SendVerifyCodeApi api = new SendVerifyCodeApi();
				api.setMobile(phone);
				// exist_error is 1, as on WelcomeFragment's register panel, while the type differs
				// from the 1 used there.
				api.setType(2);
				api.setExist_error(1);
				HttpClient.request(api, new HttpClient.HttpResponseHandler(getActivity()) {
					@Override
					public void onOk(JSONObject response) {
						DlgUtil.msg(getActivity(), getString(R.string.verify_code_sent) + phone);
					}
				});
			}
		});

		view.findViewById(R.id.okTextViewButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = verifyCodeEditText.getText().toString().trim();
				// Exactly six digits after trimming: "012345" passes, while "12345" and "12a456"
				// fail, and the server is never asked about a code of the wrong shape.
				if (!code.matches("^[0-9]{6}$")) {
					DlgUtil.msg(getActivity(), getString(R.string.verify_code_wrong));
				} else {
					checkCode(code);
				}
			}
		});
	}

	private void checkCode(String code) {
		CheckVerificationApi api = new CheckVerificationApi();
		api.setMobile(phone);
		api.setVerifyCode(code);
		HttpClient.request(api, new HttpClient.HttpResponseHandler(getActivity()) {
			@Override
			public void onOk(JSONObject response) {
				// If the fragment was destroyed while the check ran, the number is not saved at
				// all.
				if (mDestroy)
					return;
				savePhone();
			}
		});
	}

	private void savePhone() {
		UpdateUserInfoApi api = new UpdateUserInfoApi();
		api.setMobile(phone);
		HttpClient.request(api, new HttpClient.HttpResponseHandler(getActivity()) {
			@Override
			public void onOk(JSONObject response) {
				// The local user is updated before the mDestroy check, so the stored record
				// matches the server even if this screen is already gone.
				UserEntity user = UserHelper.getCurrentUserInfo();
				user.setMobile(phone);
				user.save();
				if (mDestroy)
					return;
				ToastUtil.showToast(getActivity(), R.string.edit_success);
				// back to the settings, past the phone input step
				getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				// onResume is called by hand to make the settings screen show the new number; the
				// getView() check keeps it from running while that fragment has no views.
				if (settingFragment != null && settingFragment.getView() != null) {
					settingFragment.onResume();
				}
			}
		});
	}

	private void countDownReSend(TextView textView, long sec) {
		// Every countdown here uses the resend label from resources and the "set_resend" key, the
		// same key initView reads.
		countDownReSend(textView, sec, Html.fromHtml(getString(R.string.resend_verify_code)), "set_resend");
	}
}
