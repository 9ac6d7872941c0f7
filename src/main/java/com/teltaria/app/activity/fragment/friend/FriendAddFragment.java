/*
 * Builds the add-friend screen: a list whose first row is a search header, followed by rows from
 * FriendAddAdapter that are told apart by their icon. A keyword search asks the server for one
 * match and, when at least one comes back, swaps in FriendSearchUserFragment with the keyword.
 * Tapping the contact or weibo row opens AddFriendFrom3rdActivity, but only when the current user
 * has the matching account field set. Tapping the QR row opens a dialog that shows the user's own
 * code and turns a scanned code into a user id, which it uses to open UserHomeFragment.
 */
package com.teltaria.app.activity.fragment.friend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.teltaria.app.MixinActivity;
import com.teltaria.app.MixinFragment;
import com.teltaria.app.R;
import com.teltaria.app.activity.MainActivity;
import com.teltaria.app.activity.fragment.friend.adapter.FriendAddAdapter;
import com.teltaria.app.activity.fragment.userhome.UserHomeFragment;
import com.teltaria.app.api.UserDetailApi;
import com.teltaria.app.api.UserSearchApi;
import com.teltaria.app.bean.UserBean;
import com.teltaria.app.helper.UserHelper;
import com.teltaria.app.model.dao.UserEntity;
import com.teltaria.app.util.DlgUtil;
import com.teltaria.app.util.HttpClient;
import com.teltaria.app.util.ToastUtil;
import com.teltaria.app.widget.FloatClosableDialog;

import java.util.List;

import org.json.JSONObject;

public class FriendAddFragment extends MixinFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {

        // The view is inflated without a parent and handed back to the framework, which attaches
        // it.
        View view = inflater.inflate(R.layout.friend_add_fragment, null);

        initView(view);

        return view;
    }

    /**
     * Prefix of codes that carry a user id directly, followed by 1 to 18 digits.
     */
    private static String uidCodePrefix = "MIXIN_";
    /**
     * Prefix of codes that carry a mixin number; the dialog encodes the current user's own code in
     * this form.
     */
    private static String midCodePrefix = "mxid";

    private void initView(View view) {

        ListView listView = (ListView) view.findViewById(R.id.listView);
        // The header takes list position 0, so every adapter row sits one position lower in the
        // list, and the click listener subtracts one to undo this.
        listView.addHeaderView(getHeaderView());

        final FriendAddAdapter adapter = new FriendAddAdapter(this.getActivity());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // position 0 is the search header
                FriendAddAdapter.ItemInfo itemInfo = (FriendAddAdapter.ItemInfo)adapter.getItem(position - 1);

                // Items are told apart by their icon resource id, which onItemIconClick switches on.
                onItemIconClick(itemInfo.icon);

            }
        });

    }

    private View getHeaderView() {

        View view = LayoutInflater.from(this.getActivity()).inflate(R.layout.friend_search, null);

        // Both views are final so the anonymous listeners below can capture them.
        final ImageView searchImageView = (ImageView)view.findViewById(R.id.searchImageView);

        final EditText searchEditText = (EditText)view.findViewById(R.id.searchEditText);

        // The icon tap and the keyboard's search action both pass the trimmed text to
        // searchFriend, which ignores empty input.
        searchImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                searchFriend(searchEditText.getText().toString().trim());

            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false for any action other than search lets the system apply its
                // default handling.
                boolean isHandled = false;

                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchFriend(v.getText().toString().trim());
                    isHandled = true;
                }

                return isHandled;
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This only swaps the icon's look: any text shows the active selector and an empty
                // field shows the disabled image, while the click listener stays set either way.
                if (s.length() > 0) {
                    searchImageView.setImageResource(R.drawable.search_btn_selector);
                }else {
                    searchImageView.setImageResource(R.drawable.search_btn_diabled);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        return view;

    }

    /**
     * Rows are matched by drawable id, not by position, so the order of rows in the adapter does
     * not change what a tap does; unknown ids fall to default and do nothing.
     */
    private void onItemIconClick(int iconResId) {

        switch (iconResId) {
            case R.drawable.contact_icon: {
                // Opening the contact list needs a non-empty mobile number on the current user;
                // without one, only a toast is shown.
                if(UserHelper.getCurrentUserInfo().getMobile() != null &&
                        UserHelper.getCurrentUserInfo().getMobile().length() > 0) {
                    AddFriendFrom3rdActivity.startActivity(this.getActivity(), AddFriendFrom3rdActivity.TYPE_CONTACT);
                } else {
                    ToastUtil.showToast(this.getActivity(), "请先绑定手机号");
                }
            }
            break;

            case R.drawable.weibo_icon: {
                // Same gate as the contact row, here on a non-empty weibo nickname.
                if(UserHelper.getCurrentUserInfo().getWeibonikename() != null &&
                        UserHelper.getCurrentUserInfo().getWeibonikename().length() > 0) {
                    AddFriendFrom3rdActivity.startActivity(this.getActivity(), AddFriendFrom3rdActivity.TYPE_WEIBO);
                } else {
                    ToastUtil.showToast(this.getActivity(), "请先绑定新浪微博");
                }
            }
            break;

            case R.drawable.qr_code_icon: {

                final FriendAddFromQRCodeDialog dialog = new FriendAddFromQRCodeDialog();

                Bundle bundle =new Bundle();
                // Layout id passed to the dialog in its arguments under the key mLayoutResId.
                bundle.putInt("mLayoutResId", R.layout.friend_add_from_qrcode);
                dialog.setArguments(bundle);

                dialog.setOnCreateViewListener(new FloatClosableDialog.OnCreateViewListener() {

                    @Override
                    public View onCreateView(final View view) {

                        // The bitmap is sized from the ImageView's measured width, which stays 0
                        // until a layout pass has run; the 200 ms delay gives that pass time to
                        // happen.
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                ImageView iv = (ImageView) view.findViewById(R.id.qrcodeImageView);

                                // The user's own code is midCodePrefix plus the mixin number, e.g.
                                // mixin number 12345 becomes mxid12345.
                                iv.setImageBitmap(dialog.encodeAsBitmap(midCodePrefix + UserHelper.getCurrentUserInfo().getMixin_number(), iv.getMeasuredWidth()));

                            }
                        }, 200);

                        return view;
                    }
                });


                dialog.setOnQRCodeScannedListener(new FriendAddFromQRCodeDialog.OnQRCodeScannedListener() {

                    @Override
                    public boolean onScanned(String qrcode) {

                        ToastUtil.showToast(getActivity(), qrcode);

                        // An empty scan returns false and leaves the dialog open. Every non-empty
                        // scan dismisses it and returns true, whether or not the code was valid.
                        if (TextUtils.isEmpty(qrcode)) {
                            return false;
                        } else {
                            // matches needs the whole string to fit the pattern, so MIXIN_42 gives
                            // uid 42, while MIXIN_42x or a code with 19 digits falls through to
                            // the invalid-code message. Up to 18 digits always fits in a long.
                            if (qrcode.matches(uidCodePrefix + "\\d{1,18}")) {
                                // The rest after the prefix must be a decimal number that fits a
                                // long; anything else is an invalid code below.
                                long uid = Long.valueOf(qrcode.substring(uidCodePrefix.length()));
                                goUserHomeFragmentWithUid(uid);
                            } else if (qrcode.matches(midCodePrefix + "\\d{1,18}")) {
                                // An mxid code holds a mixin number, not a user id, so it is first
                                // resolved to a user: from the local store when it is there,
                                // otherwise from the server.
                                long mid = Long.valueOf(qrcode.substring(midCodePrefix.length()));
                                UserEntity userEntity = UserEntity.getUserByMixinId(mid);
                                if (userEntity != null) {
                                    goUserHomeFragmentWithUid(userEntity.getId());
                                } else {
                                    // On a local miss, the user detail is fetched by mixin number
                                    // and stored with insertOrUpdateUserEntityWithBean, and the
                                    // stored entity's id opens the home page. The response arrives
                                    // after the dialog has already been dismissed at the end of
                                    // this branch.
                                    UserDetailApi api = new UserDetailApi();
                                    api.setMid(mid);
                                    HttpClient.request(api, new HttpClient.HttpResponseHandler(getActivity()) {

                                        @Override
                                        public void onOk(JSONObject obj) {
                                            UserBean bean = jsonToBean(obj, UserBean.class);
                                            UserEntity userEntity = UserEntity.insertOrUpdateUserEntityWithBean(bean);
                                            goUserHomeFragmentWithUid(userEntity.getId());
                                        }
                                    });
                                }
                            } else {
                                DlgUtil.msg(getActivity(), getString(R.string.invalid_qrcode));
                            }

                            dialog.dismiss();

                            return true;
                        }

                    }

                });

                // QRCODE is the tag that names this dialog in the fragment manager.
                dialog.show(this.getFragmentManager(), "QRCODE");
            }

            break;


            default:

                break;
        }

    }

    /**
     * Empty or whitespace-only keywords send no request. Only a count of 1 is asked for, just to
     * learn whether the keyword finds anyone; the result list itself is not passed on, and
     * FriendSearchUserFragment receives only the keyword.
     */
    private void searchFriend(final String keyword) {

        if (!TextUtils.isEmpty(keyword)) {

            UserSearchApi api = new UserSearchApi();
            api.setKeyword(keyword);
            api.setCount(1);

            HttpClient.request(api, new HttpClient.HttpResponseHandler(getActivity()) {
                @Override
                public void onOk(JSONObject obj) {

                    try {

                        Gson gson = new Gson();

                        // A missing data key, a parse failure or a null list throws inside the try
                        // and shows the same no-result message as an empty list.
                        List<UserBean> list = gson.fromJson(obj.get("data").toString(), new TypeToken<List<UserBean>>() {}.getType());

                        if (list.size() > 0) {
                            // The keyboard is hidden before the replacement, while the search
                            // field is still in this fragment's view and dismissInput can find it.
                            dismissInput();

                            FriendSearchUserFragment fragment = new FriendSearchUserFragment();

                            Bundle b = new Bundle();
                            b.putString(FriendSearchUserFragment.kFriendSearchUserFragmentKeyword, keyword);
                            fragment.setArguments(b);

                            ((MixinActivity)getActivity()).replaceFragment(fragment);
                        } else {
                            DlgUtil.msg(getActivity(), getString(R.string.search_friend_no_result));
                        }
                    } catch (Exception e) {
                        DlgUtil.msg(getActivity(), getString(R.string.search_friend_no_result));
                    }
                }
            });

        }

    }

    /**
     * Shared end point of both QR code forms; the hosting activity must be a MixinActivity for the
     * cast to succeed.
     */
    private void goUserHomeFragmentWithUid(final long uid) {

        UserHomeFragment userHomeFragment = new UserHomeFragment();
        userHomeFragment.setUserId(uid);
        ((MixinActivity)getActivity()).addFragment(userHomeFragment, true);

    }



    /**
     * The search field is looked up through getView, so this only works while the fragment's view
     * exists.
     */
    public void dismissInput() {
        InputMethodManager inputManager = (InputMethodManager)this.getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);

        EditText searchEditText = (EditText)getView().findViewById(R.id.searchEditText);

        inputManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    }

    /**
     * Does nothing when MainActivity has no broadcaster; otherwise it broadcasts the logout action
     * with the flag set that asks for the logout API call.
     */
    private void logout() {
        if (MainActivity.mBroadcaster != null) {
            Intent i = new Intent(MainActivity.LOGOUT_ACTION);
            i.putExtra(MainActivity.LOGOUT_SHOULD_CALLAPI_KEY, true);
            MainActivity.mBroadcaster.sendBroadcast(i);
        }
    }

}
