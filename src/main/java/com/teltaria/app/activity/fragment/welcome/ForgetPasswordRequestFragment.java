/*
 * First step of password recovery: the user enters an account, and Next looks active only while
 * the trimmed text is non-blank. Pressing it sends NewPasswordApi with just the account. On
 * success the fragment is replaced by ForgotPasswordVerifyFragment, which is handed the trimmed
 * account. setAccount pre-fills the field before the view is created.
 */
package com.teltaria.app.activity.fragment.welcome;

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
import com.teltaria.app.api.NewPasswordApi;
import com.teltaria.app.util.HttpClient;

import org.json.JSONObject;

public class ForgetPasswordRequestFragment extends MixinFragment{
	
	private String account;
	
	public void setAccount(String account) {
		this.account = account;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forgot_password_request_fragment, container,false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		final TextView nextTextView=(TextView) view.findViewById(R.id.nextTextView);
		final EditText nameEditText=(EditText) view.findViewById(R.id.accountEditText);
		// The listener is added before setText below, so a pre-filled account immediately sets the
		// button's enabled look.
		nameEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Example: "  " trims to empty, so the button is made unclickable and gray.
				if(s.toString().trim().length()>0){
					nextTextView.setClickable(true);
					nextTextView.setBackgroundResource(R.drawable.corner_round_gray_bg_red_pressed_selector);
					nextTextView.setTextColor(getResources().getColor(R.color.white));
				}else{
					nextTextView.setClickable(false);
					nextTextView.setBackgroundResource(R.drawable.corner_round_gray_bg_gray_border);
					nextTextView.setTextColor(getResources().getColor(R.color.gray_text));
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
		nameEditText.setText(account);
		// setOnClickListener makes the view clickable again on Android, so the button can be
		// pressed even with a blank field.
		nextTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestVerifyCode();
			}
		});
	}
	
	private void requestVerifyCode() {
		final EditText nameEditText=(EditText) getView().findViewById(R.id.accountEditText);
		final String name=nameEditText.getText().toString().trim();
		// Because of that, this blank check is what keeps an empty account from being sent.
		if(TextUtils.isEmpty(name)){
			return;
		}
		NewPasswordApi param=new NewPasswordApi();
		param.setAccount(name);
		HttpClient.HttpResponseHandler handler=new HttpClient.HttpResponseHandler(getActivity()) {
			
			@Override
			public void onOk(JSONObject response) {
				ForgotPasswordVerifyFragment verifyFragment=new ForgotPasswordVerifyFragment();
				// The trimmed account is passed on, so the next step shows and resends exactly
				// what was submitted.
				verifyFragment.setAccount(name);
				((MixinActivity)ForgetPasswordRequestFragment.this.getActivity()).replaceFragment(verifyFragment);
				
			}
		};
		HttpClient.request(param, handler);
	}

}
