/*
 * Base class for the friend list screens, supplying one click listener that subclasses attach to
 * every row's button. The listener picks an action by comparing the button's current text with
 * string resources, so the label is both what the user sees and the row's state. Each action reads
 * the row's FriendLabelItem from the button's tag. Successful requests change the button in place,
 * either relabelling or hiding it.
 */
package com.teltaria.app.activity.fragment.friend;

import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.teltaria.app.MixinFragment;
import com.teltaria.app.R;
import com.teltaria.app.activity.fragment.friend.adapter.FriendLabelItem;
import com.teltaria.app.api.FriendAddApi;
import com.teltaria.app.api.FriendRequestResponseApi;
import com.teltaria.app.helper.UserHelper;
import com.teltaria.app.model.dao.NoticeFriendEntity;
import com.teltaria.app.util.DlgUtil;
import com.teltaria.app.util.HttpClient;

import org.json.JSONObject;

public class FriendFragment extends MixinFragment {

    protected View.OnClickListener mOnButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The clicked view must be a TextView whose tag is a FriendLabelItem; a label matching
            // none of the three strings does nothing.
            String text = ((TextView) v).getText().toString();

            FriendLabelItem item = (FriendLabelItem) v.getTag();

            if (getString(R.string.add_friend).equals(text)) {
                requestAddFriend(v, item.getUid());
            } else if (getString(R.string.agreed_to_add_friend).equals(text)) {
                agreeAddFriend(v, item.getUid());
            } else if (getString(R.string.invite).equals(text)) {
                inviteFriend(v, item);
            }

        }
    };


    protected void requestAddFriend(final View btn, Long uid) {

        FriendAddApi api = new FriendAddApi();
        api.setFuid(uid);

        HttpClient.request(api, new HttpClient.HttpResponseHandler(FriendFragment.this.getActivity()) {
            @Override
            public void onOk(JSONObject obj) {
                // The button is unchecked, grayed and relabelled as sent. The new label matches no
                // branch in the listener, so a second tap does nothing.
                CheckedTextView tv = (CheckedTextView)btn;
                tv.setTextColor(tv.getResources().getColor(R.color.gray_text));
                tv.setChecked(false);
                tv.setText(FriendFragment.this.getString(R.string.sent_add_friend_request));
            }
        });
    }

    protected void agreeAddFriend(final View btn, final Long uid) {

        FriendRequestResponseApi api = new FriendRequestResponseApi();
        api.setFuid(uid);
        // 1 = agree
        api.setType(1);

        HttpClient.request(api, new HttpClient.HttpResponseHandler(FriendFragment.this.getActivity()) {
            @Override
            public void onOk(JSONObject obj) {
                // After agreeing, the button is hidden and the pending friend notice for this user
                // is deleted from local storage.
                btn.setVisibility(View.GONE);

                NoticeFriendEntity.deleteByUserId(uid);
            }
        });
    }

    private void inviteFriend(View v, FriendLabelItem item) {

        // Only contact rows can be invited, and for them getUserInfo holds the phone number the
        // SMS goes to; other row types do nothing.
        if (item.getType() == FriendLabelItem.typeContact) {
            if (TextUtils.isEmpty(item.getUserInfo())) {
                DlgUtil.msg(this.getActivity(), this.getString(R.string.phone_not_be_empty));
            } else {

                // The SMS body is the invite template filled in with the current user's display
                // name.
                String msg = this.getString(R.string.invite_sms_template, UserHelper.getCurrentUserInfo().getDisplayName());
                try {
                // No sent or delivery intents are passed, so reaching the next line only means the
                // message was handed to the system; a thrown exception shows the failure message
                // instead.
                SmsManager.getDefault().sendTextMessage(item.getUserInfo(), null, msg, null, null);
                DlgUtil.msg(this.getActivity(), this.getString(R.string.sent_invite_message));
                } catch (Exception e) {
                    DlgUtil.msg(this.getActivity(), this.getString(R.string.send_invite_message_fail));
                }

                // The invite button is hidden after any send attempt, whether it succeeded or
                // failed.
                v.setVisibility(View.GONE);
            }
        }

    }
}
