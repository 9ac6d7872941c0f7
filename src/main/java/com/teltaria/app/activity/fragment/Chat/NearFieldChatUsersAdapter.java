/*
 * Binds each UserEntity of the nearby-users list to a row showing distance from the viewer,
 * introduction, name, avatar, gender badge, age, constellation and a second-degree marker. Rows
 * are recycled through a ViewHolder kept in the view's tag, so every field that can differ between
 * users is set again on each bind. Anonymous users get a stock avatar chosen by gender and their
 * nickname or a fixed label. Tapping an anonymous user shows a toast instead of opening their home
 * page.
 */
package com.teltaria.app.activity.fragment.Chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.model.LatLng;
import com.teltaria.app.R;
import com.teltaria.app.activity.UserHomePageActivity;
import com.teltaria.app.helper.LocationHelper;
import com.teltaria.app.model.dao.UserEntity;
import com.teltaria.app.updater.DataUpdateAdapter;
import com.teltaria.app.util.EmojiFactory;
import com.teltaria.app.util.ImageLoaderProxy;
import com.teltaria.app.util.ToastUtil;
import com.teltaria.app.view.RecyclingImageView;

public class NearFieldChatUsersAdapter extends DataUpdateAdapter {
    /**
     * Holds the row's child views, looked up once per inflated row so later binds skip
     * findViewById.
     */
    public static class ViewHolder {
        public final RecyclingImageView avatarIv;
        public final ImageView intimateIv;
        public final TextView distanceTv;
        public final TextView userDisplayNameTv;
        public final TextView userIntroductionTv;
        public final RelativeLayout userGenderRl;
        public final TextView secondFriendTv;
        public final ImageView userGenderSymbol;
        public final TextView userConstellationTextView;
        public final TextView userAgeTextView;

        public ViewHolder(View view) {
            avatarIv = (RecyclingImageView) view.findViewById(R.id.chat_fragment_users_item_avatar_iv);
            intimateIv = (ImageView) view.findViewById(R.id.chat_fragment_item_intimateIv);
            distanceTv = (TextView) view.findViewById(R.id.distance_tv);
            userDisplayNameTv = (TextView) view.findViewById(R.id.chat_fragment_item_display_name_tv);
            userIntroductionTv = (TextView) view.findViewById(R.id.chat_fragment_item_introduction_tv);
            userGenderRl = (RelativeLayout) view.findViewById(R.id.userHeadGenderInfo);
            secondFriendTv = (TextView) view
                    .findViewById(R.id.chat_fragment_item_second_friend_tv);
            userGenderSymbol = (ImageView) view.findViewById(R.id.userGenderSymbol);
            userConstellationTextView = (TextView) view.findViewById(R.id.userConstellationTextView);
            userAgeTextView = (TextView) view.findViewById(R.id.userAgeTextView);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflating with attachToRoot false applies the parent's layout params without adding
            // the row to the list itself.
            convertView = mInflater.inflate(R.layout.near_field_users_item, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final UserEntity userEntity = (UserEntity) getItem(position);

        LatLng usersLatLng = new LatLng(userEntity.getLatitude(), userEntity.getLongitude());
        // Straight-line distance in metres between the user's stored coordinates and the viewer's
        // current position, rounded for display, e.g. 123.6 shows as "124m".
        float distance = AMapUtils.calculateLineDistance(usersLatLng, LocationHelper.getCurrentLatLng());
        viewHolder.distanceTv.setText(Math.round(distance) + "m");
        // There are three cases: a null introduction clears the text; an empty one shows a label
        // with the user's mixin number; any other text goes through EmojiFactory.
        if (userEntity.getIntroduction() != null) {
            if(userEntity.getIntroduction().isEmpty()){
                viewHolder.userIntroductionTv.setText("米信号: " + userEntity.getMixin_number());
            }
            else
                viewHolder.userIntroductionTv.setText(EmojiFactory.convertToEmojiText(mInflater.getContext(), userEntity.getIntroduction()));
        } else {
            viewHolder.userIntroductionTv.setText("");
        }
        // INVISIBLE rather than GONE keeps the row's layout the same whether or not the icon
        // shows.
        viewHolder.intimateIv.setVisibility(userEntity.getIs_intimate() == 1 ? View.VISIBLE : View.INVISIBLE);
        // For anonymous users, the real name and avatar stay hidden. The row shows the nickname if
        // it is non-empty, else a fixed label, and a stock avatar where gender 1 picks the male
        // one and any other value the female one.
        if (userEntity.getIs_anonymous() == 1) {
            if (userEntity.getNf_nickname() != null && userEntity.getNf_nickname().length() > 0) {
                viewHolder.userDisplayNameTv.setText(EmojiFactory.convertToEmojiText(mInflater.getContext(), userEntity.getNf_nickname()));
            } else {
                viewHolder.userDisplayNameTv.setText("匿名");
            }
            if (userEntity.getGender() == 1) {
                viewHolder.avatarIv.setImageResource(R.drawable.nearfield_an_avatar_male);
            } else {
                viewHolder.avatarIv.setImageResource(R.drawable.nearfield_an_avatar_female);
            }
        } else {
            // Loading the real avatar also replaces any stock avatar that a recycled row still
            // held.
            viewHolder.userDisplayNameTv.setText(EmojiFactory.convertToEmojiText(mInflater.getContext(), userEntity.getRemarkOrDisplayName()));
            ImageLoaderProxy.displayImage(userEntity.getAvatar(), viewHolder.avatarIv);
        }
        ImageView userGenderSymbol = viewHolder.userGenderSymbol;
        TextView userConstellationTextView = viewHolder.userConstellationTextView;
        TextView userAgeTextView = viewHolder.userAgeTextView;

        // This follows the same rule as the avatar: only 1 counts as male.
        if (userEntity.getGender() == 1) {
            viewHolder.userGenderRl.setBackgroundResource(R.drawable.user_male_background);
            userGenderSymbol.setImageResource(R.drawable.user_male_symbol);
        } else {
            viewHolder.userGenderRl.setBackgroundResource(R.drawable.user_female_background);
            userGenderSymbol.setImageResource(R.drawable.user_female_symbol);
        }

        // A birthday of 0 is treated as unknown, so constellation and age are hidden. Otherwise
        // both are made visible again, because a recycled row may have hidden them.
        if (userEntity.getBirthday() == 0) {
            userConstellationTextView.setVisibility(View.GONE);
            userAgeTextView.setVisibility(View.GONE);
        } else {
            userConstellationTextView.setVisibility(View.VISIBLE);
            userAgeTextView.setVisibility(View.VISIBLE);
            userConstellationTextView.setText(userEntity.getConstellation());
            userAgeTextView.setText(userEntity.getAgeInString());
        }

        // The marker only moves between GONE and VISIBLE; a view in any other state is left as it
        // is.
        if (userEntity.getIs_second_degree_friend() == 1) {
            if (viewHolder.secondFriendTv.getVisibility() == View.GONE) {
                viewHolder.secondFriendTv.setVisibility(View.VISIBLE);
            }
        } else if (viewHolder.secondFriendTv.getVisibility() == View.VISIBLE) {
            viewHolder.secondFriendTv.setVisibility(View.GONE);
        }

        // A new listener is set on every bind, so a click on a recycled row uses this position's
        // user.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userEntity.getIs_anonymous() == 1) {
                    ToastUtil.showToast(mInflater.getContext(), R.string.cannot_see_anonumous);
                } else {
                    UserHomePageActivity.startActivity(mInflater.getContext(), userEntity.getId());
                }
            }
        });
        return convertView;
    }

    public NearFieldChatUsersAdapter(Context context) {
        super(context);
    }
}
