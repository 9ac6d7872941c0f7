/*
 * Shows the signed-in user's profile and account settings and lets each item be edited.
 * onCreateView inflates the layout, and initView looks up the views and sends their clicks to
 * onClick. onResume reloads the current user into the shared userEntity field and fills the
 * fields, the gender icon and the QQ and Weibo bind state from it. Edits either call an update API
 * and, when the server answers with status 1, save the change on the user entity and refresh the
 * view, or they open another fragment or activity. QQ and Weibo binding starts with ShareSDK
 * authorization, whose completion callback hands the Platform to mHandler, which then calls bindQQ
 * or bindSina; picked images come back through mPhotoBottomDialog, which onActivityResult feeds.
 */
package com.teltaria.app.activity.fragment;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import com.teltaria.app.MixinActivity;
import com.teltaria.app.MixinFragment;
import com.teltaria.app.R;
import com.teltaria.app.activity.AboutActivity;
import com.teltaria.app.activity.ChangeSettingActivity;
import com.teltaria.app.activity.MainActivity;
import com.teltaria.app.activity.fragment.setting.ChangePasswordFragment;
import com.teltaria.app.activity.fragment.setting.ChangeSettingProcessor;
import com.teltaria.app.activity.fragment.setting.EncounterBlackListFragment;
import com.teltaria.app.activity.fragment.setting.InputPhoneFragment;
import com.teltaria.app.activity.fragment.setting.UserBlackListFragment;
import com.teltaria.app.api.BindQQApi;
import com.teltaria.app.api.BindSinaApi;
import com.teltaria.app.api.UnBindQQApi;
import com.teltaria.app.api.UnBindWeiboApi;
import com.teltaria.app.api.UpdateUserCoverApi;
import com.teltaria.app.api.UpdateUserInfoApi;
import com.teltaria.app.helper.UserHelper;
import com.teltaria.app.model.dao.UserEntity;
import com.teltaria.app.util.EmojiFactory;
import com.teltaria.app.util.HttpClient;
import com.teltaria.app.util.ImageLoaderProxy;
import com.teltaria.app.util.ToastUtil;
import com.teltaria.app.view.RecyclingImageView;
import com.teltaria.app.widget.PhotoBottomDialog;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置
 */
public class SettingFragment extends MixinFragment implements View.OnClickListener {

    private TextView qqniknameTextView;
    private TextView weibonikenameTextView;
    private RecyclingImageView avatarRecyclingImageView;
    private RecyclingImageView coverRecyclingImageView;
    private TextView nickNameTextView, signatureTextView, professionTextView, companyTextView;
    private TextView setNewPass, passText, phoneChange;
    /**
     * Message codes for mHandler's what field. authWeibo sends BIND_WEIBO and authQQ sends
     * BIND_QQ, each with the authorized Platform as obj.
     */
    public static final int BIND_WEIBO = 1;
    public static final int BIND_QQ = 2;

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructs the fragment. The ShareSDK completion callbacks post here instead of calling
     * bindSina or bindQQ directly, so the bind request and its view updates start on that thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // msg.obj is always the Platform put there by the matching onComplete callback, so the
            // cast matches the code in what. A message with any other code is ignored.
            if (msg.what == BIND_WEIBO) {
                Platform plat = (Platform) msg.obj;
                bindSina(plat);
            } else if (msg.what == BIND_QQ) {
                Platform plat = (Platform) msg.obj;
                bindQQ(plat);
            }
        }
    };
    /**
     * Kept in a field so that onActivityResult can forward picker results to the dialog opened
     * most recently by selectAvatar.
     */
    private PhotoBottomDialog mPhotoBottomDialog;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        // initView must run before onResume, which writes into the views it finds.
        View view = inflater.inflate(R.layout.setting_fragment, container, false);
        initView(view);
        return view;
    }

    private TextView bindQQText;
    private TextView bindWeiboText;
    /**
     * Shared state, null until the first onResume. It is replaced after bind, unbind and image
     * updates, and read by the gender toggle, the QQ bind choice and the date picker.
     */
    private UserEntity userEntity;
    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume shows values saved elsewhere, for example by
        // ChangeSettingActivity, while this fragment was in the background.
        userEntity = UserHelper.reloadCurrentUserInfo();// 获取当前用户信息
        ImageLoaderProxy.displayImage(userEntity.getAvatar(), avatarRecyclingImageView);
        ImageLoaderProxy.displayImage(userEntity.getCover(), coverRecyclingImageView);
        // Looked up here rather than in initView. Its click listener is set again on every resume
        // and replaces the previous one.
        final ImageView sexImageView = (ImageView)getView().findViewById(R.id.sexImageView);
        // Only gender 1 shows the male icon. Any other value, including 0, shows the female icon.
        if(userEntity.getGender() == 1){
            sexImageView.setImageResource(R.drawable.setting_male_icon);
        }else{
            sexImageView.setImageResource(R.drawable.setting_famale_icon);
        }
        sexImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles the gender: 1 becomes 0, and any other value becomes 1. For example,
                // gender 0 sends "1" to the server.
                final int newGender = userEntity.getGender() == 1 ? 0 : 1;
                UpdateUserInfoApi updateUserInfoApi = new UpdateUserInfoApi();
                updateUserInfoApi.setGender(newGender+"");
                HttpClient.request(updateUserInfoApi, new HttpClient.HttpResponseHandler(getActivity()) {

                    @Override
                    public void onOk(JSONObject response) {
                        try {
                            // The local entity and the icon change only when the server reports
                            // status 1. Any other status leaves both unchanged with no message. A
                            // response without a status field throws JSONException, which is only
                            // printed.
                            if(response.getInt("status") == 1){
                                // Uses the captured newGender rather than rereading userEntity,
                                // which may have been replaced while the request was in flight.
                                userEntity.setGender(newGender);
                                userEntity.save();
                                if(newGender == 1){
                                    sexImageView.setImageResource(R.drawable.setting_male_icon);
                                }else{
                                    sexImageView.setImageResource(R.drawable.setting_famale_icon);
                                }
                                ToastUtil.showToast(getActivity(), R.string.edit_success);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    
                });
            }
        });
        
        // Text fields go through EmojiFactory so that stored emoji codes are shown as emoji. Phone
        // and email are set as plain text.
        nickNameTextView.setText(EmojiFactory.convertToEmojiText(getActivity(), userEntity.getDisplayName()));
        phoneText.setText(userEntity.getMobile());
        signatureTextView.setText(EmojiFactory.convertToEmojiText(getActivity(), userEntity.getIntroduction()));
        professionTextView.setText(EmojiFactory.convertToEmojiText(getActivity(), userEntity.getProfession()));
        companyTextView.setText(EmojiFactory.convertToEmojiText(getActivity(), userEntity.getCompany()));
        schoolTextView.setText(EmojiFactory.convertToEmojiText(getActivity(), userEntity.getSchool()));
        emailText.setText(userEntity.getEmail());
        Calendar c = Calendar.getInstance();
        // The birthday is stored as epoch milliseconds. Null or 0 means unset and leaves the text
        // blank.
        if(userEntity.getBirthday() == null || userEntity.getBirthday() == 0){
            birthdayTextView.setText("");
        }else{
            c.setTimeInMillis(userEntity.getBirthday());
            int y = c.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, hence the +1. The parts come from the default time
            // zone and are not zero-padded, so 5 March 1990 shows as "1990-3-5".
            int m = c.get(Calendar.MONTH) + 1;
            int d = c.get(Calendar.DATE);
            birthdayTextView.setText(y + "-" + m + "-" + d);
        }

        // A bound account shows gray "unbind" text and sets the view's selected flag. An unbound
        // one shows red "bind" text and clears it. onClick reads the selected flag of the Weibo
        // button to choose between bind and unbind.
        if (userEntity.isBindQQ()) {
            qqniknameTextView.setText(EmojiFactory.convertToEmojiText(getActivity(), userEntity.getQqnikename()));
            bindQQText.setTextColor(getResources().getColor(R.color.gray_text));
            bindQQText.setText(R.string.unbind);
            bindQQText.setSelected(true);
        } else {
            qqniknameTextView.setText("");
            bindQQText.setTextColor(getResources().getColor(R.color.red_text));
            bindQQText.setText(R.string.bind);
            bindQQText.setSelected(false);
        }

        if (userEntity.isBindWeibo()) {
            weibonikenameTextView.setText(EmojiFactory.convertToEmojiText(getActivity(), userEntity.getWeibonikename()));
            bindWeiboText.setTextColor(getResources().getColor(R.color.gray_text));
            bindWeiboText.setText(R.string.unbind);
            bindWeiboText.setSelected(true);
        } else {
            weibonikenameTextView.setText("");
            bindWeiboText.setTextColor(getResources().getColor(R.color.red_text));
            bindWeiboText.setText(R.string.bind);
            bindWeiboText.setSelected(false);
        }

    }

    /**
     * Sends the token, the user id and the expiry time that ShareSDK stored in the platform's
     * PlatformDb after authorization. On success it keeps the Weibo nickname locally; on success
     * the text color is not touched, only the text and the selected flag.
     */
    private void bindSina(final Platform plat) {
        BindSinaApi bindSinaApi = new BindSinaApi();
        final PlatformDb db = plat.getDb();
        // The expiry, a long, is sent as its decimal string.
        bindSinaApi.setExpire_time(db.getExpiresTime() + "");
        bindSinaApi.setWeibo_token(db.getToken());
        bindSinaApi.setWeibo_id(db.getUserId());

        HttpClient.request(bindSinaApi, new HttpClient.HttpResponseHandler(getActivity()) {

            @Override
            public void onOk(JSONObject response) {
                // Saves the nickname from the platform db on the current user info, then points
                // userEntity at it so later reads see the bound state.
                UserHelper.getCurrentUserInfo().setWeibonikename(db.getUserName());
                UserHelper.getCurrentUserInfo().save();
                userEntity = UserHelper.getCurrentUserInfo();
                weibonikenameTextView.setText(EmojiFactory.convertToEmojiText(getActivity(), userEntity.getWeibonikename()));
                bindWeiboText.setText(R.string.unbind);
                bindWeiboText.setSelected(true);
            }

            @Override
            public void onError(Throwable e, String errorInfo) {
                // The response can arrive after the fragment has left its activity. In that case
                // getActivity is null and the error is dropped.
                if(getActivity() != null){
                    weibonikenameTextView.setText("");
                    Toast.makeText(getActivity(), errorInfo, Toast.LENGTH_SHORT).show();
                }
            }

        });

    }

    /**
     * Same flow as bindSina, but only the QQ id and token are sent and there is no expiry time.
     */
    private void bindQQ(Platform plat) {
        final PlatformDb db = plat.getDb();
        BindQQApi bindQQApi = new BindQQApi();
        bindQQApi.setQq_id(db.getUserId());
        bindQQApi.setQq_token(db.getToken());
        HttpClient.request(bindQQApi, new HttpClient.HttpResponseHandler(getActivity()) {

            @Override
            public void onOk(JSONObject response) {
                UserHelper.getCurrentUserInfo().setQqnikename(db.getUserName());
                UserHelper.getCurrentUserInfo().save();
                userEntity = UserHelper.getCurrentUserInfo();
                qqniknameTextView.setText(EmojiFactory.convertToEmojiText(getActivity(), userEntity.getQqnikename()));
                bindQQText.setText(R.string.unbind);
                bindQQText.setSelected(true);
            }

            @Override
            public void onError(Throwable e, String errorInfo) {
                if(getActivity() != null){
                    qqniknameTextView.setText("");
                    Toast.makeText(getActivity(), errorInfo, Toast.LENGTH_SHORT).show();
                }
                
            }

        });
    }

    private TextView birthdayTextView;
    private TextView phoneText, emailText, schoolTextView;
    // 初始化视图
    private void initView(View view) {
        // 封面与头像
        coverRecyclingImageView = (RecyclingImageView)view.findViewById(R.id.cover);
        // Avatar and cover clicks both reach onClick, which passes type 1 or 2 to selectAvatar.
        coverRecyclingImageView.setOnClickListener(this);
        
        avatarRecyclingImageView = (RecyclingImageView) view.findViewById(R.id.avatarImageView);
        // Only the avatar gets rounded corners. The cover keeps its shape.
        avatarRecyclingImageView.setRoundCorner();
        avatarRecyclingImageView.setOnClickListener(this);
        // 昵称
        nickNameTextView = (TextView)view.findViewById(R.id.nikeName);
        // 手机号码点击出现更改
        phoneChange = (TextView)view.findViewById(R.id.editPhone);
        // Only the edit label is clickable, not the phone row. phoneText itself is found further
        // down.
        phoneChange.setOnClickListener(this);
        // 生日点击出现日期选择框
        view.findViewById(R.id.birthdayLayout).setOnClickListener(this);
        
        view.findViewById(R.id.blacklist).setOnClickListener(this);
        
        
        view.findViewById(R.id.not_see).setOnClickListener(this);
        
        view.findViewById(R.id.logout).setOnClickListener(this);
        
        view.findViewById(R.id.aboutLayout).setOnClickListener(this);
        
        phoneText = (TextView)view.findViewById(R.id.phone);
        schoolTextView = (TextView)view.findViewById(R.id.school_edit);
        
        // 生日点击出现日期选择框
        birthdayTextView = (TextView)view.findViewById(R.id.birthday);
        

        // Clicks on the bind labels toggle between bind and unbind in onClick, based on the state
        // that onResume shows.
        bindQQText = (TextView) view.findViewById(R.id.bindqq);
        bindQQText.setOnClickListener(this);
        qqniknameTextView = (TextView) view.findViewById(R.id.qqnikname);

        bindWeiboText = (TextView) view.findViewById(R.id.bindweibo);
        bindWeiboText.setOnClickListener(this);
        weibonikenameTextView = (TextView) view.findViewById(R.id.weibonikename);
        signatureTextView = (TextView)view.findViewById(R.id.signTextView);
        professionTextView = (TextView)view.findViewById(R.id.profession_text);
        companyTextView = (TextView)view.findViewById(R.id.company_text);
        view.findViewById(R.id.message_notice_setting).setOnClickListener(this);
        
        // 设置新密码
        passText = (TextView)view.findViewById(R.id.set_new_pwd);
        // The whole password row is clickable, not only passText.
        passwordLayout = (LinearLayout)view.findViewById(R.id.new_pw_layout);
        passwordLayout.setOnClickListener(this);
        //邮箱地址
        emailText = (TextView)view.findViewById(R.id.mailTextView);
        // The email edit label starts the email change flow in ChangeSettingActivity.
        emailChange = (TextView)view.findViewById(R.id.editMailTextView);
        emailChange.setOnClickListener(this);
        
        // Each of these layouts opens ChangeSettingActivity for one field. The new value shows up
        // through the reload in onResume when the fragment comes back.
        nickNameLayout = (LinearLayout)view.findViewById(R.id.nicknameLayout);
        nickNameLayout.setOnClickListener(this);
        signatureLayout = (RelativeLayout)view.findViewById(R.id.signLayout);
        signatureLayout.setOnClickListener(this);
        professionLayout = (LinearLayout)view.findViewById(R.id.profession_layout);
        professionLayout.setOnClickListener(this);
        companyLayout = (LinearLayout)view.findViewById(R.id.company_layout);
        companyLayout.setOnClickListener(this);
        schoolLayout = (LinearLayout)view.findViewById(R.id.school_layout);
        schoolLayout.setOnClickListener(this);
        
    }
    private TextView emailChange;
    private LinearLayout nickNameLayout, professionLayout, companyLayout, schoolLayout, passwordLayout;
    private RelativeLayout signatureLayout;
    @Override
    public void onClick(View v) {
        // Dispatches on the id of the clicked view. An id not listed here does nothing.
        if (v.getId() == R.id.avatarImageView) {
            // Type 1 means avatar and any other type means cover. selectAvatar uses this to pick
            // the upload API.
            selectAvatar(avatarRecyclingImageView, 1);
        } else if(v.getId() == R.id.cover){
            selectAvatar(coverRecyclingImageView, 2);
        } else if (v.getId() == R.id.birthdayLayout) {
            showDatePicker();
        } else if(v.getId() == R.id.logout){
            logout();
        } else if(v.getId() == R.id.aboutLayout){
            Intent intent = new Intent(getActivity(), AboutActivity.class);
            // Uses the activity's startActivity, so a result from AboutActivity never reaches this
            // fragment's onActivityResult.
            getActivity().startActivity(intent);
        } else if(v.getId() == R.id.blacklist){
            // Navigation to sub-screens casts the host to MixinActivity. A host of any other type
            // makes the cast throw ClassCastException.
            UserBlackListFragment userBlackListFragment = new UserBlackListFragment();
            ((MixinActivity)getActivity()).replaceFragment(userBlackListFragment, true);
        } else if(v.getId() == R.id.not_see){
            EncounterBlackListFragment encounterBlackListFragment = new EncounterBlackListFragment();
            ((MixinActivity)getActivity()).replaceFragment(encounterBlackListFragment, true);
        } else if(v.getId() == R.id.editPhone){
            // Receives this fragment and the phone number currently shown. It is added with
            // addFragment, not replaceFragment, so this fragment's view stays in place underneath
            // it.
            InputPhoneFragment inputPhoneFragment = new InputPhoneFragment();
            inputPhoneFragment.setArgs(this, phoneText.getText().toString());
            ((MixinActivity)getActivity()).addFragment(inputPhoneFragment, true);
        } else if (v.getId() == R.id.bindweibo) {
            // 查看当前微博是否绑定
            if (!bindWeiboText.isSelected()) {
                // The Weibo branch decides from the label's selected flag, while the QQ branch
                // below decides from userEntity.isBindQQ(). Both are refreshed together in
                // onResume.
                authWeibo();
            } else {
                unbindWeibo();
            }
        } else if (v.getId() == R.id.bindqq) {
            // 查看当前QQ是否绑定
            if (!userEntity.isBindQQ()) {
                authQQ();
            } else {
                unbindQQ();
            }
        } else if (v.getId() == R.id.new_pw_layout) {
            // 现在相应整个layout
            ((MixinActivity) getActivity()).replaceFragment(new ChangePasswordFragment(), true);
        } else if (v.getId() == R.id.editMailTextView) {
            // 发起更改邮箱流程
            ChangeSettingActivity.startActivity(getActivity(), UserHelper.getCurrentUid(), ChangeSettingProcessor.email);
        } else if(v.getId() == R.id.message_notice_setting){
            // 消息通知设置
            getActivity().startActivity(new Intent(getActivity(), NotificationSettingActivity.class));
        } else if(v.getId() == R.id.profession_layout){
            // The uid and a ChangeSettingProcessor constant tell ChangeSettingActivity which field
            // to edit.
            ChangeSettingActivity.startActivity(getActivity(), UserHelper.getCurrentUid(), ChangeSettingProcessor.profession);
        } else if(v.getId() == R.id.company_layout){
            ChangeSettingActivity.startActivity(getActivity(), UserHelper.getCurrentUid(), ChangeSettingProcessor.company);
        } else if(v.getId() == R.id.school_layout){
            ChangeSettingActivity.startActivity(getActivity(), UserHelper.getCurrentUid(), ChangeSettingProcessor.school);
        } else if(v.getId() == R.id.nicknameLayout){
            ChangeSettingActivity.startActivity(getActivity(), UserHelper.getCurrentUid(), ChangeSettingProcessor.nick);
        } else if(v.getId() == R.id.signLayout){
            ChangeSettingActivity.startActivity(getActivity(), UserHelper.getCurrentUid(), ChangeSettingProcessor.signature);
        }
        
    }

    /**
     * Returns false, with a toast, only when the user has neither a mobile number nor an email and
     * is not bound to both QQ and Weibo. For example, a user with no mobile and no email who is
     * bound only to QQ is refused. Any non-empty mobile or email lets the unbind through.
     */
    private boolean canUnbindSocial() {
        UserEntity user = UserHelper.getCurrentUserInfo();
        boolean canUnbind = true;
        if ((user.getMobile() == null || user.getMobile().length() <= 0)
                && (user.getEmail() == null || user.getEmail().length() <= 0)
                && (!user.isBindQQ() || !user.isBindWeibo())) {
            ToastUtil.showToast(getActivity(), "为不影响您下次登录，请先绑定其他信息");
            canUnbind = false;
        }
        return canUnbind;
    }

    /**
     * 授权qq相关处理
     */
    private void authQQ() {
        // Checks the current user info again, so a second tap on an account that is already bound
        // starts no authorization.
        if (!UserHelper.getCurrentUserInfo().isBindQQ()) {
            // The SDK is initialized before getPlatform on every call.
            ShareSDK.initSDK(getActivity());
            Platform plat = ShareSDK.getPlatform(getActivity(), QZone.NAME);
            // onError and onCancel are empty, so a failed or cancelled authorization leaves the
            // screen unchanged and shows no message.
            plat.setPlatformActionListener(new PlatformActionListener() {

                @Override
                public void onError(Platform plat, int action, Throwable t) {

                }

                @Override
                public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
                    // Passes the authorized Platform to mHandler, so bindQQ runs on the handler's
                    // thread and not inside the SDK callback.
                    Message ms = new Message();
                    ms.what = BIND_QQ;
                    ms.obj = plat;
                    SettingFragment.this.mHandler.sendMessage(ms);
                }

                @Override
                public void onCancel(Platform plat, int action) {

                }
            });
            // Starts the QQ authorization. The outcome arrives only through the listener set
            // above.
            plat.authorize();
        }
    }

    private void unbindQQ() {
        // Nothing happens unless canUnbindSocial allows it. That method shows its own toast when
        // it refuses.
        if (canUnbindSocial()) {
            UnBindQQApi unBindQQApi = new UnBindQQApi();
            HttpClient.request(unBindQQApi, new HttpClient.HttpResponseHandler(getActivity()) {

                @Override
                public void onOk(JSONObject response) {
                    // Any onOk response is handled as success; the status field is not read. The
                    // label, the local nickname and userEntity are reset before the SDK account is
                    // removed.
                    qqniknameTextView.setText("");
                    bindQQText.setText(R.string.bind);
                    bindQQText.setSelected(false);
                    UserHelper.getCurrentUserInfo().setQqnikename("");
                    UserHelper.getCurrentUserInfo().save();
                    userEntity = UserHelper.getCurrentUserInfo();
                    // removeAccount drops ShareSDK's stored authorization for QQ, so the next
                    // authQQ asks the user to authorize again.
                    ShareSDK.initSDK(getActivity());
                    Platform qqPlatform = ShareSDK.getPlatform(getActivity(), QZone.NAME);
                    qqPlatform.removeAccount();
                }

            });
        }
    }

    private void authWeibo() {
        // Mirrors authQQ: it does nothing if Weibo is already bound, and otherwise passes the
        // authorized Platform to mHandler as BIND_WEIBO.
        if (!UserHelper.getCurrentUserInfo().isBindWeibo()) {
            ShareSDK.initSDK(getActivity());
            Platform plat = ShareSDK.getPlatform(getActivity(), SinaWeibo.NAME);
            plat.setPlatformActionListener(new PlatformActionListener() {
                @Override
                public void onError(Platform plat, int action, Throwable t) {
                    
                }

                @Override
                public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
                    Message ms = new Message();
                    ms.what = BIND_WEIBO;
                    ms.obj = plat;
                    SettingFragment.this.mHandler.sendMessage(ms);
                }

                @Override
                public void onCancel(Platform plat, int action) {
                    
                }
            });
           // The outcome arrives only through onComplete. onError and onCancel are empty, so the
           // UI stays unchanged on failure.
           plat.authorize();
        }
    }

    /**
     * 解除微博绑定
     */
    private void unbindWeibo() {
        // Guarded by canUnbindSocial, like unbindQQ.
        if (canUnbindSocial()) {
            UnBindWeiboApi unBindWeiboApi = new UnBindWeiboApi();
            // 处理解绑
            HttpClient.request(unBindWeiboApi, new HttpClient.HttpResponseHandler(getActivity()) {

                @Override
                public void onOk(JSONObject response) {
                    // Clears the label and the local nickname on any onOk response, then removes
                    // the stored Weibo authorization from ShareSDK.
                    weibonikenameTextView.setText("");
                    bindWeiboText.setText(R.string.bind);
                    bindWeiboText.setSelected(false);
                    UserHelper.getCurrentUserInfo().setWeibonikename("");
                    UserHelper.getCurrentUserInfo().save();
                    userEntity = UserHelper.getCurrentUserInfo();
                    ShareSDK.initSDK(getActivity());
                    Platform plat = ShareSDK.getPlatform(getActivity(), SinaWeibo.NAME);
                    plat.removeAccount();
                }

            });
        }
    }

    private void logout() {
        // Logout is only requested here: a broadcast to MainActivity carries the flag saying the
        // logout API should be called. If MainActivity's broadcaster is null, the tap does
        // nothing.
        if(MainActivity.mBroadcaster != null){
            Intent i = new Intent(MainActivity.LOGOUT_ACTION);
            i.putExtra(MainActivity.LOGOUT_SHOULD_CALLAPI_KEY, true);
            MainActivity.mBroadcaster.sendBroadcast(i);
        }
    }

    // 设置头像或封面
    private void selectAvatar(final RecyclingImageView imageView, final int type) {
        // A new dialog is made on each tap and replaces the field, so onActivityResult forwards
        // only to the dialog opened last.
        mPhotoBottomDialog = new PhotoBottomDialog();
        mPhotoBottomDialog.setOnActionListener(new PhotoBottomDialog.OnActionListener() {
            
            @Override
            public void onImageResult(File imageFile) {
                // Type 1 uploads the file as the avatar through UpdateUserInfoApi. Any other type
                // uploads it as the cover through UpdateUserCoverApi.
                if(type == 1){
                    final UpdateUserInfoApi updateUserInfoApi = new UpdateUserInfoApi();
                    updateUserInfoApi.setAvatar(imageFile);
                    HttpClient.request(updateUserInfoApi, new HttpClient.HttpResponseHandler(getActivity()) {

                        @Override
                        public void onOk(JSONObject response) {
                            try {
                                if(response.getInt("status") == 1){
                                    // On status 1, persistence is given the "data" object as a
                                    // JSON string. The image is then shown from the URL that the
                                    // reread user info now holds.
                                    updateUserInfoApi.persistence(response.get("data").toString());
                                    userEntity = UserHelper.getCurrentUserInfo();
                                    ImageLoaderProxy.displayImage(userEntity.getAvatar(), avatarRecyclingImageView);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    });
                } else {
                    final UpdateUserCoverApi updateUserCoverApi = new UpdateUserCoverApi();
                    updateUserCoverApi.setCoverFile(imageFile);
                    HttpClient.request(updateUserCoverApi, new HttpClient.HttpResponseHandler(getActivity()) {

                        @Override
                        public void onOk(JSONObject response) {
                            try {
                                if(response.getInt("status") == 1){
                                    // Same as the avatar branch, but the cover URL is read back
                                    // after persistence.
                                    updateUserCoverApi.persistence(response.get("data").toString());
                                    userEntity = UserHelper.getCurrentUserInfo();
                                    ImageLoaderProxy.displayImage(userEntity.getCover(), coverRecyclingImageView);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    });
                }
                
            }
        });
        // This fragment is passed as the host, so picker results arrive in this fragment's
        // onActivityResult. The menu items come from the select_pic_item string array.
        mPhotoBottomDialog.showBottomPop(this, null, getResources().getStringArray(R.array.select_pic_item));
    }

    // 设置生日
    private void showDatePicker() {
        Calendar c = Calendar.getInstance();
        // When there is no stored birthday (null or 0, as in onResume), the picker opens on
        // today's date. Calendar.MONTH stays zero-based here, which matches what DatePickerDialog
        // expects.
        if (userEntity.getBirthday() != null && userEntity.getBirthday() != 0) {
            c.setTimeInMillis(userEntity.getBirthday());
        }
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DATE);
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear,
                    int dayOfMonth) {
                // A picked year below 1970 is refused with a message that depends on gender 1 or
                // not, and no request is sent.
                if(year < 1970) {
                    String toastText = userEntity.getGender() == 1 ? "你真的这么老？哥，别逗我成么 - -!"
                            : "姐姐，不要在能装嫩的年代装老 >.<";
                    Toast.makeText(getActivity(), toastText, Toast.LENGTH_SHORT).show();
                } else {
                    final UpdateUserInfoApi updateUserInfoApi = new UpdateUserInfoApi();
                    final Calendar cc = Calendar.getInstance();
                    // set changes only the date fields, so the current time of day stays in the
                    // stored milliseconds. For example, picking 5 March 1990 at 14:30 stores 5
                    // March 1990 14:30 local time, and onResume shows only "1990-3-5".
                    cc.set(year, monthOfYear, dayOfMonth);
                    final long birthday = cc.getTimeInMillis();
                    updateUserInfoApi.setBirthday(birthday + "");
                    // Built from the picker's values, with the month made one-based, so the text
                    // matches what onResume would format from the stored value.
                    final String birthdayText = year+"-"+(monthOfYear+1)+"-"+dayOfMonth;
                    HttpClient.request(updateUserInfoApi, new HttpClient.HttpResponseHandler(getActivity()) {
                    
                        @Override
                        public void onOk(JSONObject response) {
                            try {
                                if (response.getInt("status") == 1) {
                                    // The entity and the label change only on status 1, using the
                                    // captured birthday and birthdayText.
                                    userEntity.setBirthday(birthday);
                                    userEntity.save();
                                    birthdayTextView.setText(birthdayText);
                                    ToastUtil.showToast(getActivity(), R.string.edit_success);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    
                    });
                }
            }
        }, year, month, day);
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every result to the photo dialog so its onImageResult can receive the picked
        // file. Before selectAvatar has run, the field is null and results are ignored.
        if (mPhotoBottomDialog != null) {
            mPhotoBottomDialog.onActivityResult(requestCode, resultCode, data);
        }
    }

}
