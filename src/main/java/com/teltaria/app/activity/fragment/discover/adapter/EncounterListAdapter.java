/*
 * Renders encounter rows from DataUpdateAdapter data, joining each EncounterUserEntity with the
 * UserEntity for its uid to fill name, avatar, gender, age and introduction. A row shows as
 * unread, with a red line, when its encounter time is later than lastReadTime. handleData reads
 * that value from Settings on the first page and stores the first item's time as the new mark, so
 * the next adapter sees those rows as read. Flag 0 rows show a distance, other flags show mine
 * icons and text. Tapping a row opens the user's home page.
 */
package com.teltaria.app.activity.fragment.discover.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltaria.app.R;
import com.teltaria.app.Settings;
import com.teltaria.app.activity.UserHomePageActivity;
import com.teltaria.app.model.dao.EncounterUserEntity;
import com.teltaria.app.model.dao.UserEntity;
import com.teltaria.app.updater.DataUpdateAdapter;
import com.teltaria.app.util.DateUtil;
import com.teltaria.app.util.EmojiFactory;
import com.teltaria.app.util.ImageLoaderProxy;
import com.teltaria.app.view.RecyclingImageView;

import java.util.List;

public class EncounterListAdapter extends DataUpdateAdapter {

    // 最后已读时间的存储键
    public static String EncounterLastReadTime = "EncounterLastReadTime";
    /**
     * Loaded once per adapter, on the first data load (a refresh empties the adapter again). It
     * stays -1 until then, so every row would show as unread.
     */
    private long lastReadTime = -1;

    public EncounterListAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.encounter_list_item, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final EncounterUserEntity encounterUserEntity = (EncounterUserEntity) getItem(position);
        // User details come from a separate lookup by uid for every bind.
        final UserEntity userEntity = UserEntity.getUser(encounterUserEntity.getUid());

        // 是否是缘分地雷
        if (encounterUserEntity.getFlag() == 0) {
            // Equal times count as read: with lastReadTime 1000, a row at 1000 gets the gray line
            // and one at 1001 the red line.
            viewHolder.line.setImageResource(encounterUserEntity.getEncounter_time() <= lastReadTime ? R.drawable.encounter_gray_line : R.drawable.encounter_red_line);    //设置竖线颜色
            viewHolder.distanceMineIv.setImageResource(R.drawable.encounter_distance);
            // The distance string is parsed as a float, multiplied by 1000 and truncated: "0.35"
            // becomes "350米"; Float.valueOf throws NumberFormatException on text it cannot parse.
            viewHolder.distanceMineTv.setText((int) (Float.valueOf(encounterUserEntity.getDistance()) * 1000) + "米");
        } else {
            viewHolder.line.setImageResource(encounterUserEntity.getEncounter_time() <= lastReadTime ? R.drawable.mine_gray_line : R.drawable.mine_red_line);
            viewHolder.distanceMineIv.setImageResource(R.drawable.encounter_mine);
            viewHolder.distanceMineTv.setText(R.string.my_mine);
        }

        // 时间
        viewHolder.timeTv.setText(DateUtil.encounterTime(encounterUserEntity.getEncounter_time()));

        //displayName
        viewHolder.userDisplayNameTv.setText((EmojiFactory.convertToEmojiText(mInflater.getContext(), userEntity.getRemarkOrDisplayName())));

        // 设置签名
        if (userEntity.getIntroduction().isEmpty()) {
            viewHolder.userIntroductionTv.setText("米信号: " + userEntity.getMixin_number());
        } else {
            viewHolder.userIntroductionTv.setText(EmojiFactory.convertToEmojiText(mInflater.getContext(), userEntity.getIntroduction()));
        }
        viewHolder.intimateIv.setVisibility(userEntity.getIs_intimate() == 1 ? View.VISIBLE : View.INVISIBLE);
        ImageLoaderProxy.displayImage(userEntity.getAvatar(), viewHolder.avatarIv);

        // Gender 1 gets the male style; any other value gets the female style.
        if (userEntity.getGender() == 1) {
            viewHolder.userGenderRl.setBackgroundResource(R.drawable.user_male_background);
            viewHolder.userGenderSymbol.setImageResource(R.drawable.user_male_symbol);
        } else {
            viewHolder.userGenderRl.setBackgroundResource(R.drawable.user_female_background);
            viewHolder.userGenderSymbol.setImageResource(R.drawable.user_female_symbol);
        }

        // A birthday of 0 hides both constellation and age.
        if (userEntity.getBirthday() == 0) {
            viewHolder.userConstellationTextView.setVisibility(View.GONE);
            viewHolder.userAgeTextView.setVisibility(View.GONE);
        } else {
            viewHolder.userConstellationTextView.setVisibility(View.VISIBLE);
            viewHolder.userAgeTextView.setVisibility(View.VISIBLE);
            viewHolder.userConstellationTextView.setText(userEntity.getConstellation());
            viewHolder.userAgeTextView.setText(userEntity.getAgeInString());
        }

        viewHolder.secondFriendTv.setVisibility(userEntity.getIs_second_degree_friend() == 1 ? View.VISIBLE : View.GONE);

        // 文字地址信息
        viewHolder.meetPlaceTv.setText(encounterUserEntity.getEncounter_location());

        // A new listener is set on each bind so that a recycled view opens the user at its current
        // position; the item is read again at click time.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EncounterUserEntity encounterUserEntity = (EncounterUserEntity) getItem(position);
                UserHomePageActivity.startActivity(mInflater.getContext(), encounterUserEntity.getUid());
            }
        });
        return convertView;
    }

    @Override
    protected List handleData(List data) {
        // This runs only when the adapter is empty, meaning the first page. Later pages leave
        // lastReadTime alone.
        if (getData().size() == 0) {
            // 第一拉数据的时候，读取已经已读到的位置
            if (lastReadTime < 0) {
                // Read only while still negative, so it is loaded once per adapter; the default 0
                // makes every encounter with a positive time show as unread.
                lastReadTime = Settings.getLong(EncounterLastReadTime, 0);
            }
            if (data != null && data.size() > 0) {
                // The first item of the page is taken as the newest; its time is saved only if
                // later than lastReadTime. The field itself is not updated, so rows on this screen
                // still compare against the earlier value.
                EncounterUserEntity encounterUserEntity = (EncounterUserEntity) data.get(0);
                if (lastReadTime < encounterUserEntity.getEncounter_time()) {
                    Settings.setLong(EncounterLastReadTime, encounterUserEntity.getEncounter_time());
                }
            }
        }

        // Data passes through unchanged.
        return data;
    }

    public static class ViewHolder {
        public final RecyclingImageView avatarIv;
        public final ImageView intimateIv;

        public final TextView userDisplayNameTv;
        public final TextView userIntroductionTv;
        public final RelativeLayout userGenderRl;
        public final TextView secondFriendTv;

        public final TextView meetPlaceTv;

        public final ImageView distanceMineIv;
        public final TextView distanceMineTv;

        public final ImageView line;
        public final TextView timeTv;
        public final ImageView userGenderSymbol;
        public final TextView userConstellationTextView;
        public final TextView userAgeTextView;

        public ViewHolder(View view) {
            this.line = (ImageView) view.findViewById(R.id.line);
            this.avatarIv = (RecyclingImageView) view.findViewById(R.id.avatar_iv);
            this.intimateIv = (ImageView) view.findViewById(R.id.intimateIv);
            this.timeTv = (TextView) view.findViewById(R.id.time_tv);
            this.userDisplayNameTv = (TextView) view.findViewById(R.id.user_display_name_tv);
            this.userIntroductionTv = (TextView) view.findViewById(R.id.user_introduction_tv);
            this.userGenderRl = (RelativeLayout) view.findViewById(R.id.userHeadGenderInfo);
            this.secondFriendTv = (TextView) view.findViewById(R.id.second_friend_tv);
            this.meetPlaceTv = (TextView) view.findViewById(R.id.meet_place_tv);
            this.distanceMineIv = (ImageView) view.findViewById(R.id.distance_mine_iv);
            this.distanceMineTv = (TextView) view.findViewById(R.id.distance_mine_tv);
            this.userGenderSymbol = (ImageView) view.findViewById(R.id.userGenderSymbol);
            this.userConstellationTextView = (TextView) view.findViewById(R.id.userConstellationTextView);
            this.userAgeTextView = (TextView) view.findViewById(R.id.userAgeTextView);
        }
    }
}
