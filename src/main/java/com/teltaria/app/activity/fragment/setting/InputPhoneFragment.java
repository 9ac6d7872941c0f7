/*
 * Collects a new phone number and moves on to ChangePhoneFragment once a verification code has
 * been sent to it. setArgs must be called before the view is created, because onViewCreated copies
 * phone into the edit box and settingFragment is handed on to the next fragment. A text watcher
 * rechecks the number with ValidUtil on every edit and switches the next button between clickable
 * and not. A click checks the number again, then either reuses a recent send to the same number or
 * requests a new code and opens the next fragment when the server answers.
 */
package com.teltaria.app.activity.fragment.setting;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.teltaria.app.MixinActivity;
import com.teltaria.app.MixinFragment;
import com.teltaria.app.R;
import com.teltaria.app.Settings;
import com.teltaria.app.activity.fragment.SettingFragment;
import com.teltaria.app.api.SendVerifyCodeApi;
import com.teltaria.app.util.DateUtil;
import com.teltaria.app.util.DlgUtil;
import com.teltaria.app.util.HttpClient;
import com.teltaria.app.util.ValidUtil;

import org.json.JSONObject;

public class InputPhoneFragment extends MixinFragment {

    SettingFragment settingFragment;

    public void setArgs(SettingFragment settingFragment, String phone) {
        this.settingFragment = settingFragment;
        this.phone = phone;

    }

    private String phone;
    private EditText phoneEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.phone_input_fragment, null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Setting a listener makes the root view clickable, so taps on its empty parts are
        // consumed by this view instead of reaching views beneath it.
        getView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        phoneEditText = (EditText) view.findViewById(R.id.phoneEditText);

        view.findViewById(R.id.next).setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View clickedView) {

                onNextButtonClicked();
            }
        });


        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // verify returns null for a valid number. An empty message therefore enables the
                // button with the red-pressed background, and any message disables it with the
                // gray one.
                String msg = verify();
                View btn = getView().findViewById(R.id.next);
                if (TextUtils.isEmpty(msg)) {
                    btn.setClickable(true);
                    btn.setBackgroundResource(R.drawable.corner_round_gray_bg_red_pressed_selector);
                } else {
                    btn.setClickable(false);
                    btn.setBackgroundResource(R.drawable.corner_round_gray_bg_gray_border);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        phoneEditText.addTextChangedListener(textWatcher);

        // Set after the watcher is attached, so the watcher runs for the prefilled number and the
        // button starts in the matching state.
        phoneEditText.setText(phone);

        // After 100 ms, focuses the box and forces the soft keyboard open.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                phoneEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) phoneEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(phoneEditText, InputMethodManager.SHOW_FORCED);
            }
        }, 100);

    }

    private String verify() {
        // Trimmed before checking, so leading or trailing spaces are not part of the checked
        // number.
        String phone = phoneEditText.getText().toString().trim();
        // Verify.
        if (!ValidUtil.isPhoneNumber(phone)) {
            return getString(R.string.reg_phone_invalid);
        }
        return null;
    }

    private void onNextButtonClicked() {
        final String phone = phoneEditText.getText().toString().trim();

        // Checked again on click; an invalid number is reported in a dialog and nothing is sent.
        String msg = verify();
        if (!TextUtils.isEmpty(msg)) {
            DlgUtil.msg(getActivity(), msg);
            return;
        }

        // If the last code was sent to this number within ReSendCodeInterval seconds, no new code
        // is requested and the user goes straight to entering the code. The time of the last send
        // is read from "set_resend", its number from "set_resend_phone", and 0 means no code has
        // been sent.
        long nowtime = DateUtil.getUnixTime();
        long lastsendtime = phone.equals(Settings.getString("set_resend_phone", null)) ? Settings.getLong("set_resend", 0) : 0;

        // A saved time of 0 makes the difference the whole current Unix time, which reaches the
        // interval, so a new code is requested. With a send 30 seconds ago and an interval above
        // 30, the existing code is reused.
        if ((nowtime - lastsendtime) < Settings.ReSendCodeInterval) {
            // When a recent code is reused, the next fragment replaces this one; after a fresh
            // send it is added instead.
            ChangePhoneFragment changePhoneFragment = new ChangePhoneFragment();
            changePhoneFragment.setArgs(settingFragment, phone);

            ((MixinActivity) getActivity()).replaceFragment(changePhoneFragment, true);

        } else {
            // A code for this number: ChangePhoneFragment counts its opening as the send.
            Settings.setString("set_resend_phone", phone);
            Settings.remove("set_resend");

            SendVerifyCodeApi api = new SendVerifyCodeApi();
            api.setMobile(phone);
            api.setType(2);
            api.setExist_error(1);
            // The next fragment opens only from onOk, so a failed send leaves the user on this
            // screen.
            HttpClient.request(api, new HttpClient.HttpResponseHandler(getActivity()) {
                @Override
                public void onOk(JSONObject jo) {
                    ChangePhoneFragment changePhoneFragment = new ChangePhoneFragment();
                    changePhoneFragment.setArgs(settingFragment, phone);

                    ((MixinActivity) getActivity()).addFragment(changePhoneFragment, true);

                }
            });
        }
    }
}
