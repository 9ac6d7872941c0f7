/*
 * Lets the user switch anonymity and near-field chat notifications and open the editor for the
 * anonymous nickname. initView runs on every resume and reads the stored current user into both
 * switches and the nickname line, so an edited nickname shows on return. Each switch change
 * records the new 0/1 value in a field and sends it to the server. Only when the request succeeds
 * is the local user updated and saved; an anonymity change then also broadcasts
 * NFSETTING_CHANGE_ACTION through MainActivity's broadcaster.
 */
package com.teltaria.app.activity.fragment.Chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.teltaria.app.MixinActivity;
import com.teltaria.app.R;
import com.teltaria.app.activity.ChangeSettingActivity;
import com.teltaria.app.activity.MainActivity;
import com.teltaria.app.activity.fragment.setting.ChangeSettingProcessor;
import com.teltaria.app.api.AuthApi;
import com.teltaria.app.api.NFCSetAnonymousApi;
import com.teltaria.app.helper.UserHelper;
import com.teltaria.app.model.dao.UserEntity;
import com.teltaria.app.util.EmojiFactory;
import com.teltaria.app.util.HttpClient;

import org.json.JSONObject;

public class NearFieldSettingActivity extends MixinActivity {

    /**
     * Action of the broadcast sent once the server has accepted a new anonymity setting.
     */
    public static String NFSETTING_CHANGE_ACTION = "NFSETTING_CHANGE_ACTION";
    /**
     * Both flags use 1 for on and 0 for off.
     */
    private int isAnonymous = 0;
    private int nfNotification = 0;
    private String anonymousName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_near_field_setting);
    }

    @Override
    protected void onResume() {
        super.onResume();
        initView();
    }

    private void initView() {
        // Null stored flags leave the fields unchanged, so before any value is stored they stay 0.
        UserEntity userEntity = UserHelper.getCurrentUserInfo();

        CheckBox anonymousCheckBox = (CheckBox) findViewById(R.id.anonymous);
        TextView anonymousNameTextView = (TextView) findViewById(R.id.anonymous_name);
        CheckBox nfNotificationCheckBox = (CheckBox) findViewById(R.id.nfNotification);
        findViewById(R.id.anonymous_name_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeSettingActivity.startActivity(v.getContext(), UserHelper.getCurrentUid(), ChangeSettingProcessor.nfNick);
            }
        });

        if (userEntity.getIs_anonymous() != null) {
            isAnonymous = userEntity.getIs_anonymous();
        }

        if (userEntity.getNfchat() != null) {
            nfNotification = userEntity.getNfchat();
        }

        // A null nickname shows a fixed default label; an empty one is shown as it is.
        if (userEntity.getNf_nickname() != null) {
            this.anonymousName = userEntity.getNf_nickname();
        } else {
            this.anonymousName = "匿名";
        }

        if (isAnonymous == 1) {
            anonymousCheckBox.setChecked(true);
        } else {
            anonymousCheckBox.setChecked(false);
        }

        if (nfNotification == 1) {
            nfNotificationCheckBox.setChecked(true);
        } else {
            nfNotificationCheckBox.setChecked(false);
        }

        // On the first resume, the listener is attached only after the setChecked calls above, so
        // filling the switches sends no request.
        anonymousCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        nfNotificationCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        anonymousNameTextView.setText(EmojiFactory.convertToEmojiText(anonymousNameTextView.getContext(), this.anonymousName));
    }


    /**
     * One listener serves both switches and tells them apart by view id.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView.getId() == R.id.anonymous) {
                if (isChecked) {
                    isAnonymous = 1;
                } else {
                    isAnonymous = 0;
                }
                updateAnonymous();
            } else if (buttonView.getId() == R.id.nfNotification) {
                if (isChecked) {
                    nfNotification = 1;
                } else {
                    nfNotification = 0;
                }
                updateAuth();
            }
        }
    };

    /**
     * Rereads the nickname from the stored user, with the same fallback label as initView.
     */
    private void updateAnonymousTextView() {
        UserEntity userEntity = UserHelper.getCurrentUserInfo();
        if (userEntity.getNf_nickname() != null) {
            anonymousName = userEntity.getNf_nickname();
        } else {
            anonymousName = "匿名";
        }
        TextView anonymousNameTextView = (TextView) findViewById(R.id.anonymous_name);
        anonymousNameTextView.setText(EmojiFactory.convertToEmojiText(anonymousNameTextView.getContext(), this.anonymousName));
    }

    /**
     * Sends the notification flag through the general AuthApi.
     */
    private void updateAuth() {
        AuthApi authApi = new AuthApi();
        authApi.setNfchat(nfNotification);
        // The other switches go as stored (on when none is), so this one leaves them as they are.
        UserEntity user = UserHelper.getCurrentUserInfo();
        authApi.setFriend_request(user.getFriend_request() == null ? 1 : user.getFriend_request());
        authApi.setComment(user.getComment() == null ? 1 : user.getComment());
        authApi.setEncount(user.getEncount() == null ? 1 : user.getEncount());
        HttpClient.request(authApi, new HttpClient.HttpResponseHandler(this) {
            @Override
            public void onOk(JSONObject obj) {
                // The local copy changes only on success, so after a failed request the switch and
                // the stored value can differ until the next resume rereads them.
                UserHelper.getCurrentUserInfo().setNfchat(nfNotification);
                UserHelper.getCurrentUserInfo().save();
            }
        });
    }

    private void updateAnonymous() {
        NFCSetAnonymousApi api = new NFCSetAnonymousApi();
        // The type carries the anonymity flag, with 1 meaning anonymous.
        api.setType(isAnonymous);
        HttpClient.request(api, new HttpClient.HttpResponseHandler(this) {
            @Override
            public void onOk(JSONObject obj) {
                UserHelper.getCurrentUserInfo().setIs_anonymous(isAnonymous);
                UserHelper.getCurrentUserInfo().save();
                Intent intent = new Intent(NFSETTING_CHANGE_ACTION);
                // The broadcast goes out only after the saved user holds the new flag, so
                // receivers that read it see the change.
                MainActivity.mBroadcaster.sendBroadcast(intent);
            }
        });
    }
}
