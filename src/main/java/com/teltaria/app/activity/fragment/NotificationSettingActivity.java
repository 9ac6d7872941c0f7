/*
 * Edits notification preferences. Ring and vibrate are stored locally in Settings, while friend
 * requests, comments and encounters are server-side flags, held as 1 or 0 in the int fields and
 * sent through AuthApi. A change to any of the three server flags sends all three at once, and
 * onOk copies them into the current user entity and saves it.
 */
package com.teltaria.app.activity.fragment;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.teltaria.app.MixinActivity;
import com.teltaria.app.R;
import com.teltaria.app.Settings;
import com.teltaria.app.api.AuthApi;
import com.teltaria.app.helper.UserHelper;
import com.teltaria.app.model.dao.UserEntity;
import com.teltaria.app.util.HttpClient;

import org.json.JSONObject;

public class NotificationSettingActivity extends MixinActivity {
    /**
     * Settings keys, used both to read the defaults in initView and to store new states in the
     * listener.
     */
    public static final String RING = "ring";
    public static final String VIBRATE = "varbri";
    private int friendRequest = 0;
    private int comments = 0;
    private int meets = 0;
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Ring and vibrate write straight to Settings. The other three boxes set their field
            // to 1 when checked and 0 otherwise, then send the whole set.
            if (buttonView.getId() == R.id.bindqq) {

            }else if(buttonView.getId() == R.id.ring){
                Settings.setBoolean(RING,isChecked);

            }else if(buttonView.getId() == R.id.varbri){
                Settings.setBoolean(VIBRATE,isChecked);

            }else if(buttonView.getId() == R.id.friendRequest){
                if(isChecked){
                    friendRequest = 1;
                }else{
                    friendRequest = 0;
                }
                updateAuth();
            }else if(buttonView.getId() == R.id.comments){
                if(isChecked){
                    comments = 1;
                }else{
                    comments = 0;
                }
                updateAuth();
            }else if(buttonView.getId() == R.id.meets){
                if(isChecked){
                    meets = 1;
                }else{
                    meets = 0;
                }
                updateAuth();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_notice_fragment);
        initView();
    }

    private void initView() {
        // The local CheckBox variables shadow the int fields of the same names, so the fields are
        // reached through this.
        UserEntity userEntity = UserHelper.getCurrentUserInfo();
        CheckBox ring = (CheckBox)findViewById(R.id.ring);
        CheckBox vibrate = (CheckBox)findViewById(R.id.varbri);
        CheckBox friendRequest = (CheckBox)findViewById(R.id.friendRequest);
        CheckBox comments = (CheckBox)findViewById(R.id.comments);
        CheckBox meets = (CheckBox)findViewById(R.id.meets);
        // Listeners are attached before the first setChecked calls, so any box whose state changes
        // here fires the listener. For the server flags, that sends updateAuth with the values
        // already loaded into the fields.
        ring.setOnCheckedChangeListener(onCheckedChangeListener);
        friendRequest.setOnCheckedChangeListener(onCheckedChangeListener);
        vibrate.setOnCheckedChangeListener(onCheckedChangeListener);
        comments.setOnCheckedChangeListener(onCheckedChangeListener);
        meets.setOnCheckedChangeListener(onCheckedChangeListener);

        // A null value counts as enabled; for example, a null getComment() gives comments = 1, so
        // the comments box is checked.
        if(userEntity.getFriend_request() == null){
            this.friendRequest = 1;
        }else{
            this.friendRequest = userEntity.getFriend_request();
        }

        if(userEntity.getComment() == null){
            this.comments = 1;
        }else{
            this.comments = userEntity.getComment();
        }

        if(userEntity.getEncount() == null){
            this.meets = 1;
        }else{
            this.meets = userEntity.getEncount();
        }


        if(this.friendRequest==1){
            friendRequest.setChecked(true);
        }else{
            friendRequest.setChecked(false);
        }
        if(this.meets==1){
            meets.setChecked(true);
        }else{
            meets.setChecked(false);
        }
        if(this.comments==1){
            comments.setChecked(true);
        }else{
            comments.setChecked(false);
        }
        // Ring and vibrate default to on when nothing has been stored.
        if(Settings.getBoolean(RING, true)){
            ring.setChecked(true);
        }else{
            ring.setChecked(false);
        }
        if(Settings.getBoolean(VIBRATE, true)){
            vibrate.setChecked(true);
        }else{
            vibrate.setChecked(false);
        }
    }

    private void updateAuth() {
        // Every change sends all three flags. Unchecking comments, for example, sends comment 0
        // along with the current friend_request and encount values.
        AuthApi authApi = new AuthApi();
        authApi.setComment(comments);
        authApi.setFriend_request(friendRequest);
        authApi.setEncount(meets);
        Integer nfchat = UserHelper.getCurrentUserInfo().getNfchat();
        // nfchat is not edited on this screen; it is passed on from the current user, with null
        // sent as 1.
        authApi.setNfchat(nfchat == null ? 1 : nfchat);
        HttpClient.request(authApi,new HttpClient.HttpResponseHandler(this){

            @Override
            public void onOk(JSONObject json) {
                // The saved user changes only in onOk, using the field values current when the
                // reply arrives.
                UserHelper.getCurrentUserInfo().setFriend_request(friendRequest);
                UserHelper.getCurrentUserInfo().setEncount(meets);
                UserHelper.getCurrentUserInfo().setComment(comments);
                UserHelper.getCurrentUserInfo().save();
            }
        });
    }
}
