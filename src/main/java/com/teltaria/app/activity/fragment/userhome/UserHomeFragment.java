/*
 * Shows one user's profile page and lets the viewer act on that user. onCreateView seeds mUser
 * from the local cache, onViewCreated draws it, and onResume fetches the server copy, saves it and
 * draws again through refreshView. refreshView lays the page out by relation value, treating the
 * viewer's own page as relation 3, and attaches the button listeners. Those listeners send friend,
 * intimate, stealth and blacklist requests; on success they update mUser, save it and patch the
 * view fields directly. mUserId must be set before the view is created, and the listeners rely on
 * the views refreshView stores in fields.
 */
package com.teltaria.app.activity.fragment.userhome;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltaria.app.MixinFragment;
import com.teltaria.app.R;
import com.teltaria.app.activity.ChangeSettingActivity;
import com.teltaria.app.activity.ChatActivity;
import com.teltaria.app.activity.EncounterRecordActivity;
import com.teltaria.app.activity.ImageShowActivity;
import com.teltaria.app.activity.NotifyActivity;
import com.teltaria.app.activity.SettingActivity;
import com.teltaria.app.activity.UserFriendListActivity;
import com.teltaria.app.activity.UserTimelineActivity;
import com.teltaria.app.activity.fragment.setting.ChangeSettingProcessor;
import com.teltaria.app.api.EncounterUpdateBlackListApi;
import com.teltaria.app.api.FriendAddApi;
import com.teltaria.app.api.FriendIntimateApi;
import com.teltaria.app.api.FriendRemoveApi;
import com.teltaria.app.api.FriendRequestResponseApi;
import com.teltaria.app.api.UserAddToBlackListApi;
import com.teltaria.app.api.UserDetailApi;
import com.teltaria.app.bean.UserBean;
import com.teltaria.app.helper.UserHelper;
import com.teltaria.app.model.dao.UserEntity;
import com.teltaria.app.util.DlgUtil;
import com.teltaria.app.util.EmojiFactory;
import com.teltaria.app.util.HttpClient;
import com.teltaria.app.util.ImageLoaderProxy;
import com.teltaria.app.view.DynamicImageView;
import com.teltaria.app.view.RecyclingImageView;
import com.teltaria.app.widget.BottomDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONObject;

public class UserHomeFragment extends MixinFragment {

    private static String TAG = "UserHomeFragment";

    /**
     * Entity being shown; stays null while there is no cached copy and no server reply, and is
     * replaced by each reloadUserInfo reply.
     */
    private UserEntity mUser;
    /**
     * Uid of the page owner, used for the cache lookup, the detail request, the chat sessionId and
     * every action request's fuid.
     */
    public long mUserId;
    /**
     * Items last handed to the bottom dialog; the select callback indexes this array by position
     * and passes the label text to onRightMenuSelect.
     */
    private String[] menuList;
    /**
     * View fields are reassigned on every refreshView pass, so the request callbacks below always
     * update the views of the current layout.
     */
    private TextView menuBtnTextView;
    int DisplayMetrics;
    TextView addFriendTextView;
    private View message;
    private TextView mainButtonTextView;
    private LinearLayout addFriendLayout;

    /**
     * Sets the uid only; call it before onCreateView, which reads mUserId for the cache lookup.
     */
    public void setUserId(long userId) {
        this.mUserId = userId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A cached entity is shown at once while the server copy loads.
        UserEntity u = UserEntity.getUser(mUserId);
        // With no cached entity, mUser keeps its previous value, which is null on a new fragment,
        // so the first refreshView draws nothing.
        if (u != null) {
            mUser = u;
        }
        // Inflated with a null parent, so the layout is not attached here; the fragment machinery
        // adds the returned view.
        return View.inflate(getActivity(), R.layout.user_homepage_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Passing null draws from the cached entity only; the common-friend and album strips need
        // the bean and wait for the server reply.
        refreshView(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches on every resume, so a remark edited in the settings screen opened from this
        // page shows after returning.
        reloadUserInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void reloadUserInfo() {
        UserDetailApi api = new UserDetailApi();
        api.setUid(mUserId);

        HttpClient.request(api, new HttpClient.HttpResponseHandler(null) {
            @Override
            public void onOk(JSONObject response) {
                UserBean ub = jsonToBean(response, UserBean.class);
                // The bean updates or creates the stored entity, which becomes mUser and is saved;
                // on the viewer's own page it also replaces the shared current-user entity.
                mUser = UserEntity.insertOrUpdateUserEntityWithBean(ub);
                mUser.save();
                if(mUserId == UserHelper.getCurrentUid()){
                    UserHelper.setUserEntity(mUser);
                }
                // Passes the bean because common friends and album pictures are read from it, not
                // from the entity.
                refreshView(ub);
            }
        });
    }

    private void refreshView(final UserBean userBean) {
        if (mUser == null) {
            return;
        }
        // The reply can arrive after the fragment is detached, when getView may be null and
        // getResources would throw.
        if (isAdded() == false) {
            return;
        }
        View view = getView();

        // rel is a local copy; setting it to 3 for the viewer's own page changes the layout only,
        // never the stored relation.
        int rel = mUser.getRelation();
        // 3 表示自己的主页
        if (mUser.getId() == UserHelper.getCurrentUid()) {
            rel = 3;
        }

        final DynamicImageView avatarImageView = (DynamicImageView) view.findViewById(R.id.avatarImageView);

        // Opens the image viewer with a one-item array holding the avatar URL, which is also
        // passed as the image to show first.
        avatarImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageShowActivity.startActivity(getActivity(),
                        new String[]{mUser.getAvatar()},
                        mUser.getAvatar());
            }
        });
        ImageLoader.getInstance().displayImage(mUser.getAvatar(), avatarImageView);


        View avatarStarView = view.findViewById(R.id.avatarIntimateStar);
        // INVISIBLE rather than GONE keeps the star's space, so the header does not shift when the
        // flag changes.
        avatarStarView.setVisibility(mUser.getIs_intimate() == 1 ? View.VISIBLE : View.INVISIBLE);

        final RecyclingImageView coverImageView = (RecyclingImageView) view.findViewById(R.id.cover);

        // Reloads the cover only when the view's URL or the user's cover is null or the two
        // differ, so repeat refreshes with the same URL skip the load.
        if (coverImageView.getUrl() == null
                || mUser.getCover() == null
                || !coverImageView.getUrl().equals(mUser.getCover())) {
            ImageLoaderProxy.displayImage(mUser.getCover(), coverImageView);
        }

        coverImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageShowActivity.startActivity(getActivity(),
                        new String[]{mUser.getCover()},
                        mUser.getCover());
            }
        });

        ImageView backBtn = (ImageView) view.findViewById(R.id.user_home_back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Pops this fragment's back stack entry and then closes the host activity as well.
                getFragmentManager().popBackStack();
                getActivity().finish();
            }
        });

        TextView mixinIdTextView2 = (TextView) view.findViewById(R.id.mixinIdTextView2);
        // A null number leaves whatever text the view already holds.
        if (mUser.getMixin_number() != null) {
            mixinIdTextView2.setText(mUser.getMixin_number());
        }

        RelativeLayout userHeadGenderInfo = (RelativeLayout) view.findViewById(R.id.userHeadGenderInfo);
        ImageView userGenderSymbol = (ImageView) view.findViewById(R.id.userGenderSymbol);
        TextView userConstellationTextView = (TextView) view.findViewById(R.id.userConstellationTextView);
        TextView userAgeTextView = (TextView) view.findViewById(R.id.userAgeTextView);

        // Gender 1 gets the male symbol and colours; every other value, including 0, gets the
        // female ones.
        if (mUser.getGender() == 1) {
            userGenderSymbol.setImageResource(R.drawable.user_home_male_symbol);
            userGenderSymbol.setPadding(0, 0, 0, 0);
            userConstellationTextView.setTextColor(getResources().getColor(R.color.user_home_male_color));
            userAgeTextView.setTextColor(getResources().getColor(R.color.user_home_male_color));
        } else {
            userGenderSymbol.setImageDrawable(getResources().getDrawable(R.drawable.user_home_female_symbol));
            userGenderSymbol.setPadding(0, 0, 0, 0);
            userConstellationTextView.setTextColor(getResources().getColor(R.color.red_text));
            userAgeTextView.setTextColor(getResources().getColor(R.color.red_text));
        }

        userHeadGenderInfo.setBackgroundResource(0);
        userConstellationTextView.setText(mUser.getConstellation());
        userAgeTextView.setText(mUser.getAgeInString());

        // Re-found on each pass because this method runs again after every server reply.
        mainButtonTextView = (TextView) view.findViewById(R.id.mainButtonTextView);
        menuBtnTextView = (TextView) view.findViewById(R.id.menuBtnTextView);
        addFriendLayout = (LinearLayout) view.findViewById(R.id.addFriendLayout);

        // The main button and the add-friend text share one listener, which branches on the
        // entity's relation at click time, not on rel.
        mainButtonTextView.setOnClickListener(onButtonClickListener);

        TextView sendMessage = (TextView) view.findViewById(R.id.sendMessageTextView);
        addFriendTextView = (TextView) view.findViewById(R.id.addFriendTextView);
        addFriendTextView.setOnClickListener(onButtonClickListener);

        menuBtnTextView.setOnClickListener(onMenuButtonClickListener);

        // 发信息
        sendMessage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ChatActivity.class);
                // mUserId, like the main button listener: userBean is null on the first
                // refreshView call from onViewCreated, before reloadUserInfo has returned.
                intent.putExtra("sessionId", mUserId);
                startActivity(intent);
            }
        });
        // Own page: the main button is hidden and the menu button is stretched to full width and
        // turned into a Settings button.
        if (rel == 3) {
            mainButtonTextView.setVisibility(View.GONE);

            ViewGroup.LayoutParams lp = menuBtnTextView.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            menuBtnTextView.setLayoutParams(lp);

            menuBtnTextView.setText(getString(R.string.user_home_setting));
            Drawable drawable = getResources().getDrawable(R.drawable.profile_my_setting);
            menuBtnTextView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            menuBtnTextView.setBackgroundResource(R.drawable.user_home_sendmsg_btn_bg);
        } else {
            // Width and text are reset because an earlier pass may have styled these same views as
            // the Settings button.
            mainButtonTextView.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams lp = menuBtnTextView.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            menuBtnTextView.setLayoutParams(lp);
            menuBtnTextView.setText("");
            // Relation 2 shows the send-message button, 0 and 1 show the add-friend text with
            // different wording, and any other value, 4 by the legend in removeFriend, shows the
            // agree wording.
            if (rel == 2) {
                mainButtonTextView.setVisibility(View.VISIBLE);
                addFriendLayout.setVisibility(View.GONE);
                mainButtonTextView.setBackgroundResource(R.drawable.user_home_sendmsg_btn_bg);
                mainButtonTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.msg, 0, 0, 0);
                mainButtonTextView.setText(R.string.send_message);
            } else if (rel == 0) {
                mainButtonTextView.setVisibility(View.GONE);
                addFriendLayout.setVisibility(View.VISIBLE);
                addFriendTextView.setText(R.string.add_friends);
            } else if (rel == 1) {
                mainButtonTextView.setVisibility(View.GONE);
                addFriendLayout.setVisibility(View.VISIBLE);
                addFriendTextView.setText(R.string.add_as_friend_waiting);
            } else {
                mainButtonTextView.setVisibility(View.GONE);
                addFriendLayout.setVisibility(View.VISIBLE);
                addFriendTextView.setText(R.string.agreed_to_add_friend);
            }

        }

        // 晒图
        TextView postNumTextView = (TextView) view.findViewById(R.id.postNumTextView);
        // A negative count leaves the default text, and then the post area gets no click listener;
        // the friends area below is wired regardless.
        if (mUser.getPost_count() >= 0) {
            postNumTextView.setText(String.valueOf(mUser.getPost_count()));
            LinearLayout showPostLL = (LinearLayout) view.findViewById(R.id.showPost);
            showPostLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UserTimelineActivity.startActivity(getActivity(), mUserId);
                }
            });
        }

        // 好朋友
        TextView friendsCountTextView = (TextView) view.findViewById(R.id.friendsCountTextView);
        if (mUser.getFriend_count() >= 0) {
            friendsCountTextView.setText(String.valueOf(mUser.getFriend_count()));
        }
        LinearLayout showFriendsLinearLayout = (LinearLayout) view.findViewById(R.id.showFriends);
        showFriendsLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserFriendListActivity.startActivity(getActivity(), mUserId, false);
            }
        });

        // 相遇
        final TextView encounterTimesTextView = (TextView) view.findViewById(R.id.encounterTimesTextView);
        if (mUser.getEncounter_count() >= 0) {
            encounterTimesTextView.setText(String.valueOf(mUser.getEncounter_count()));
        }

        // 出行
        final TextView travelDistanceTextView = (TextView) view.findViewById(R.id.travelDistanceTextView);
        if (mUser.getTravel_distance() >= 0) {
            // The cast truncates, so a distance of 12.9 is shown as "12".
            travelDistanceTextView.setText(String.valueOf((int) mUser.getTravel_distance()));
        }

        // 个性签名
        TextView signTextView = (TextView) view.findViewById(R.id.signTextView);
        signTextView.setText(EmojiFactory.convertToEmojiText(getActivity(), mUser.getIntroduction()));


        // 共同好友头像
        LinearLayout friendLayoutLinearLayout = (LinearLayout) view.findViewById(R.id.friendLayout);
        // 相册
        LinearLayout albumLinearLayout = (LinearLayout) view.findViewById(R.id.albumLayout);

        // 和她共同好友
        RelativeLayout sameFriendRelativeLayout = (RelativeLayout) view.findViewById(R.id.sameFriend_ll);
        // 看看她的相册
        RelativeLayout albumRelativeLayout = (RelativeLayout) view.findViewById(R.id.album_ll);
        // 相遇记录
        RelativeLayout meetRecordRelativeLayout = (RelativeLayout) view.findViewById(R.id.meet_record_ll);
        // 备注
        RelativeLayout remarkRelativeLayout = (RelativeLayout) view.findViewById(R.id.remark);
        // 昵称
        TextView nameTextView = (TextView) view.findViewById(R.id.nameTextView);

        // Own page hides the common-friend, encounter-record and remark rows and shows the display
        // name without a remark.
        if (rel == 3) {
            sameFriendRelativeLayout.setVisibility(View.GONE);
            meetRecordRelativeLayout.setVisibility(View.GONE);
            remarkRelativeLayout.setVisibility(View.GONE);
            nameTextView.setText(EmojiFactory.convertToEmojiText(getActivity(), mUser.getDisplayName()));
        } else {
            // Only the bean carries common friends, so this stays null on the cached first pass;
            // when it is empty, the strip keeps what an earlier pass drew, as removeAllViews runs
            // only inside the branch.
            List<UserBean> sameFriends = null;
            if (userBean != null) {
                sameFriends = userBean.getSame_friend();
            }
            if (sameFriends != null && sameFriends.size() > 0) {
                sameFriendRelativeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UserFriendListActivity.startActivity(getActivity(), mUserId, true);
                    }
                });
                friendLayoutLinearLayout.removeAllViews();
                // Avatars are 80% of the button height, rounded: a 50 px button height gives 40 px
                // squares.
                int avatarSize = Math
                        .round((getResources().getDimensionPixelSize(R.dimen.button_height) * 0.80f));

                int intBodyMargin5 = getResources().getDimensionPixelSize(R.dimen.body_margin_5);

                int showNum = 0;
                for (UserBean bean : sameFriends) {
                    // The check runs before adding, so at most five avatars are shown: showNum 0
                    // to 4 add one each, and the sixth item meets showNum 5 and breaks.
                    if (showNum > 4) {
                        break;
                    }
                    RecyclingImageView recyclingImageView = new RecyclingImageView(
                            getActivity());
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(avatarSize, avatarSize);
                    p.rightMargin = intBodyMargin5;
                    recyclingImageView.setLayoutParams(p);
                    ImageLoaderProxy.displayImage(bean.getAvatar(), recyclingImageView);
                    friendLayoutLinearLayout.addView(recyclingImageView);
                    showNum++;
                }
            }

            List<String> pictures = null;
            if (userBean != null) {
                pictures = userBean.getPics();
            }
            // Same rules as the common-friend strip: bean only, at most five thumbnails, cropped
            // to fill the square.
            if (pictures != null && pictures.size() > 0) {
                albumRelativeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UserTimelineActivity.startActivity(getActivity(), mUserId);
                    }
                });
                albumLinearLayout.removeAllViews();

                int pictureSize = Math
                        .round(getResources().getDimensionPixelSize(R.dimen.button_height) * 0.80f);

                int intBodyMargin5 = getResources().getDimensionPixelSize(R.dimen.body_margin_5);

                int showNum = 0;
                for (String picUrl : pictures) {
                    if (showNum > 4) {
                        break;
                    }
                    RecyclingImageView recyclingImageView = new RecyclingImageView(
                            getActivity());
                    recyclingImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(pictureSize, pictureSize);
                    p.rightMargin = intBodyMargin5;
                    recyclingImageView.setLayoutParams(p);
                    ImageLoaderProxy.displayImage(picUrl, recyclingImageView);
                    albumLinearLayout.addView(recyclingImageView);
                    showNum++;
                }
            }

            // 相遇记录
            meetRecordRelativeLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    EncounterRecordActivity.startActivity(getActivity(), mUser.getId());
                }
            });
            // Shows the per-user encounter count inside a fixed phrase.
            TextView meetRecordCountTextView = (TextView) view.findViewById(R.id.meet_record_count_tv);

            meetRecordCountTextView.setText("我们相遇" + mUser.getEncounter_with_user_count()
                    + "次");

            TextView memoTextView = (TextView) view.findViewById(R.id.memoTextView);

            // Captured at refresh time for the name text below; the click handler does not use
            // them.
            final String userRemark = mUser.getRemark();
            final String displayName = mUser.getDisplayName();
            remarkRelativeLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                        // Opens the remark editor for this uid; the new remark appears after
                        // onResume refetches.
                        ChangeSettingActivity.startActivity(getActivity(), mUserId,
                                ChangeSettingProcessor.remark);

                }
            });

            // Any non-null remark, even an empty one, takes this branch and formats the name from
            // the remark and the display name through remark_display_name.
            if (userRemark != null) {
                memoTextView.setText(userRemark);
                nameTextView.setText(EmojiFactory.convertToEmojiText(getActivity(),
                        getString(R.string.remark_display_name, userRemark, displayName)));
            } else {
                nameTextView.setText(EmojiFactory.convertToEmojiText(getActivity(),
                        displayName));
                memoTextView.setText("点击设置备注");
            }
        }
        // These three rows are filled for every user, including the viewer.
        String profession = mUser.getProfession();
        String company = mUser.getCompany();
        String school = mUser.getSchool();
        LinearLayout infoLayout = (LinearLayout) view.findViewById(R.id.user_home_info_layout);
        RelativeLayout professionLayout = (RelativeLayout) infoLayout.findViewById(R.id.profession_layout);
        TextView professionTextView = (TextView) professionLayout.findViewById(R.id.profession_text);
        professionTextView.setText(EmojiFactory.convertToEmojiText(getActivity(), profession));
        RelativeLayout companyLayout = (RelativeLayout) infoLayout.findViewById(R.id.company_layout);
        TextView companyTextView = (TextView) companyLayout.findViewById(R.id.company_text);
        companyTextView.setText(EmojiFactory.convertToEmojiText(getActivity(), company));
        RelativeLayout schoolLayout = (RelativeLayout) infoLayout.findViewById(R.id.school_layout);
        TextView schoolTextView = (TextView) schoolLayout.findViewById(R.id.school_text);
        schoolTextView.setText(EmojiFactory.convertToEmojiText(getActivity(), school));

        // Empty profession, company and school rows are hidden only for other users; one's own
        // page keeps them visible. Shown again first, as a later refresh may bring the values.
        infoLayout.setVisibility(View.VISIBLE);
        professionLayout.setVisibility(View.VISIBLE);
        companyLayout.setVisibility(View.VISIBLE);
        schoolLayout.setVisibility(View.VISIBLE);
        // Example: for another user with only a school set, the info block stays, and the
        // profession and company rows are hidden.
        if (mUser.getId() != UserHelper.getCurrentUid()) {
            if (TextUtils.isEmpty(profession) && TextUtils.isEmpty(company) && TextUtils.isEmpty(school)) {
                infoLayout.setVisibility(View.GONE);
            } else {
                if (TextUtils.isEmpty(profession)) {
                    professionLayout.setVisibility(View.GONE);
                }
                if (TextUtils.isEmpty(company)) {
                    companyLayout.setVisibility(View.GONE);
                }
                if (TextUtils.isEmpty(school)) {
                    schoolLayout.setVisibility(View.GONE);
                }
            }
        }


    }

    /**
     * Relation 1 falls in the add branch too, so clicking again while waiting sends the add
     * request once more.
     */
    private View.OnClickListener onButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (mUser.getRelation() == 2) {
                // 发信息
                Intent intent = new Intent(getActivity(), ChatActivity.class);
                intent.putExtra("sessionId", mUserId);
                startActivity(intent);
                // Unlike the send-message text, this path also closes the host activity after
                // opening the chat.
                getActivity().finish();
            } else if (mUser.getRelation() == 0 || mUser.getRelation() == 1) {
                // 添加
                FriendAddApi api = new FriendAddApi();
                api.setFuid(mUserId);

                HttpClient.request(api, new HttpClient.HttpResponseHandler(getActivity()) {
                    @Override
                    public void onOk(JSONObject response) {
                        // 1 等待好友接受
                        mUser.setRelation(1);
                        mUser.save();
                        mainButtonTextView.setVisibility(View.GONE);
                        addFriendLayout.setVisibility(View.VISIBLE);
                        addFriendTextView.setText(R.string.add_as_friend_waiting);
                        DlgUtil.msg(getActivity(),
                                getString(R.string.sent_add_friend_request_pls_wait));
                    }
                });
            } else if (mUser.getRelation() == 4) {
                // 对方请求成为好友
                FriendRequestResponseApi api = new FriendRequestResponseApi();
                api.setFuid(mUserId);
                // On success the local relation becomes 2 and the main button takes the same
                // send-message style refreshView gives relation 2.
                api.setType(1);

                HttpClient.request(api, new HttpClient.HttpResponseHandler(getActivity()) {
                    @Override
                    public void onOk(JSONObject response) {
                        mUser.setRelation(2);
                        mUser.save();
                        mainButtonTextView.setVisibility(View.VISIBLE);
                        addFriendLayout.setVisibility(View.GONE);
                        mainButtonTextView.setBackgroundResource(R.drawable.user_home_sendmsg_btn_bg);
                        mainButtonTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.msg, 0, 0, 0);
                        mainButtonTextView.setText(R.string.send_message);
                        DlgUtil.msg(getActivity(),
                                getString(R.string.success_accept_friend_request));
                    }
                });
            }
        }
    };

    private View.OnClickListener onMenuButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // On the viewer's own page this button opens settings instead of the menu.
            if (mUser.getId() == UserHelper.getCurrentUid()) {
                startActivity(new Intent(getActivity(), SettingActivity.class));
                return;
            }

            // Labels follow the current flags, and onRightMenuSelect picks the action by matching
            // this text, so each label must stay distinct from the others.
            String blackMenu = mUser.getBlacklist() == 1 ? getString(R.string.remove_from_blacklist)
                    : getString(R.string.add_to_blacklist);
            String stealthMenu = mUser.getEncounter_blacklist() == 1 ? getString(R.string.cancel_stealth_to_this)
                    : getString(R.string.their_stealth);

            // Friends get four items with the intimate toggle first; everyone else gets only the
            // stealth and blacklist items.
            if (mUser.getRelation() == 2) {
                String intimateMenu = mUser.getIs_intimate() == 1 ? getString(R.string.cancel_intimate)
                        : getString(R.string.set_intimate);
                menuList = new String[]{intimateMenu, stealthMenu,
                        blackMenu,
                        getString(R.string.remove_friend)};
            } else {
                menuList = new String[]{stealthMenu, blackMenu};
            }

            BottomDialog dialog = new BottomDialog(getActivity());
            dialog.setMenu(menuList);
            dialog.setMenuSelectListener(new BottomDialog.OnMenuSelect() {

                @Override
                public void onCancelSelect() {

                }

                @Override
                public void onItemMenuSelect(int position) {
                    // The position indexes the array built just above for this dialog.
                    onRightMenuSelect(menuList[position]);
                }
            });

            dialog.show();
        }
    };

    private View.OnClickListener onMessageButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), NotifyActivity.class);
            getActivity().startActivity(intent);
        }
    };

    /**
     * Routing compares the chosen label with each resource string in turn; a label matching none
     * of them does nothing.
     */
    private void onRightMenuSelect(String item) {
        if (getString(R.string.set_intimate).equals(item)
                || getString(R.string.cancel_intimate).equals(item)) { // 设置亲密朋友 或取消

            updateIntimateStatus(item);

        } else if (getString(R.string.their_stealth).equals(item)
                || getString(R.string.cancel_stealth_to_this).equals(item)) { // 对她隐身 或允许
            updateStealthStatus(item);
        } else if (getString(R.string.add_to_blacklist).equals(item)
                || getString(R.string.remove_from_blacklist).equals(item)) { // 加入黑名单 或取消

            updateBlackList(item);
        } else if (getString(R.string.remove_friend).equals(item)) { // 删除好友

            removeFriend(item);
        } else if (getString(R.string.message_list).equals(item)) { // message

            Intent intent = new Intent(getActivity(), NotifyActivity.class);
            getActivity().startActivity(intent);
        }

    }

    private void updateIntimateStatus(final String item) {
        FriendIntimateApi friendIntimateApi = new FriendIntimateApi();
        friendIntimateApi.setUid(mUser.getId());
        // The operation is the inverse of the current flag: intimate 1 sends 0, anything else
        // sends 1; the same inversion is applied locally only after success.
        friendIntimateApi.setOperation(mUser.getIs_intimate() == 1 ? 0 : 1);
        HttpClient.request(friendIntimateApi,
                new HttpClient.HttpResponseHandler(getActivity()) {
                    @Override
                    public void onOk(JSONObject response) {
                        DlgUtil.msg(getActivity(),
                                getString(R.string.setting_success));
                        mUser.setIs_intimate(mUser.getIs_intimate() == 1 ? 0 : 1);
                        mUser.save();
                    }
                });
    }

    private void updateStealthStatus(final String item) {
        EncounterUpdateBlackListApi api = new EncounterUpdateBlackListApi();
        api.setFuid(mUserId);
        api.setOperation(mUser.getEncounter_blacklist() == 1 ? 0 : 1);
        HttpClient.request(api, new HttpClient.HttpResponseHandler(getActivity()) {
            @Override
            public void onOk(JSONObject response) {
                // The message is chosen from the flag before it is flipped: a flag of 1 shows the
                // cancel message, then becomes 0.
                DlgUtil.msg(
                        getActivity(),
                        mUser.getEncounter_blacklist() == 1 ? getString(R.string.cancel_their_stealth_success)
                                : getString(R.string.their_stealth_success));
                mUser.setEncounter_blacklist(mUser.getEncounter_blacklist() == 1 ? 0 : 1);
                mUser.save();
            }
        });
    }

    private void updateBlackList(final String item) {
        UserAddToBlackListApi api = new UserAddToBlackListApi();
        api.setFuid(mUserId);
        // Type 2 is sent when the user is already blacklisted (flag 1), type 1 otherwise; the flag
        // is flipped locally only on success.
        api.setType(mUser.getBlacklist() == 1 ? 2 : 1);
        HttpClient.request(api, new HttpClient.HttpResponseHandler(getActivity()) {
            @Override
            public void onOk(JSONObject response) {
                DlgUtil.msg(
                        getActivity(),
                        mUser.getBlacklist() == 1 ? getString(R.string.remove_from_blacklist_success)
                                : getString(R.string.add_to_blacklist_success));
                mUser.setBlacklist(mUser.getBlacklist() == 1 ? 0 : 1);
                mUser.save();

            }
        });
    }

    private void removeFriend(final String item) {
        FriendRemoveApi api = new FriendRemoveApi();
        api.setFuid(mUserId);
        HttpClient.request(api, new HttpClient.HttpResponseHandler(getActivity()) {
            @Override
            public void onOk(JSONObject response) {
                DlgUtil.msg(getActivity(),
                        getString(R.string.remove_friend_success));
                // 0=> 陌生人，1=> 我发出添加邀请，2=>TA是我好友，4=>TA请求成为我的朋友
                mUser.setRelation(0);
                mUser.save();
                mainButtonTextView.setVisibility(View.GONE);
                addFriendLayout.setVisibility(View.VISIBLE);
                addFriendTextView.setText(R.string.add_friends);
            }
        });
    }
}
