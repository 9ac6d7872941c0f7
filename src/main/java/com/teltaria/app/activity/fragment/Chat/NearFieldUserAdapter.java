/*
 * Backs a strip of nearby-user avatars. It holds the known users from setData, followed by one
 * placeholder tile per gender for anonymous users whenever that gender's count is above zero. The
 * placeholders are private sentinel objects, which getView tells apart by identity. The first real
 * user's row also shows the total count; tapping it opens NearFieldChatUsersActivity with the ids
 * and range held here. Rows are recycled, so getView resets click handlers and visibility before
 * binding.
 */
package com.teltaria.app.activity.fragment.Chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltaria.app.R;
import com.teltaria.app.activity.UserHomePageActivity;
import com.teltaria.app.bean.UserBean;
import com.teltaria.app.util.ImageLoaderProxy;
import com.teltaria.app.util.ToastUtil;
import com.teltaria.app.view.RecyclingImageView;

import java.util.ArrayList;
import java.util.List;

public class NearFieldUserAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Counts of anonymous users who are not in the list; they still add to the displayed total.
     */
    public int anonymousMaleCount;
    public int anonymousFemaleCount;

    /**
     * Real UserBeans come first, then the sentinels; the list is raw because it mixes both types.
     */
    private List showingItems;
    private Object anonymousMaleObject;
    private Object anonymousFemaleObject;
    /**
     * Number of real users; only positions below it hold UserBeans.
     */
    private int size;

    /**
     * Underscore-joined ids passed on to NearFieldChatUsersActivity; an empty string is treated as
     * not yet loaded.
     */
    private String uidsString;
    private int range;

    public NearFieldUserAdapter(Context context, int range) {
        super();
        mContext = context;
        showingItems = new ArrayList();
        anonymousMaleObject = new Object();
        anonymousFemaleObject = new Object();
        this.range = range;

    }

    /**
     * Replaces all items. For example, 3 users with 2 anonymous men and 0 women give 4 items, the
     * users then the male tile, and a total of 5.
     */
    public void setData(List<UserBean> users, int anonymousMaleCount, int anonymousFemaleCount, String uidsString) {
        this.anonymousMaleCount = anonymousMaleCount;
        this.anonymousFemaleCount = anonymousFemaleCount;

        showingItems.clear();
        this.uidsString = uidsString;
        showingItems.addAll(users);

        size = users.size();
        if (anonymousMaleCount > 0) {
            showingItems.add(anonymousMaleObject);
        }
        if (anonymousFemaleCount > 0) {
            showingItems.add(anonymousFemaleObject);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return showingItems.size();
    }

    @Override
    public Object getItem(int position) {
        return showingItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids.
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final UserItemViewHolder holder;

        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.nearfield_user_item, null);
            holder = new UserItemViewHolder();
            holder.avatarView = (RecyclingImageView) view.findViewById(R.id.avatarImageView);
            holder.tvNearFieldTotalUserCount = (TextView) view.findViewById(R.id.nearfield_total_user_count);
            holder.nearFieldTotalLayout = (RelativeLayout) view.findViewById(R.id.nearfield_total_layout);
            holder.nearFieldAvatarLayout = (LinearLayout) view.findViewById(R.id.near_field_avatar_layout);
            view.setTag(holder);
        } else {
            holder = (UserItemViewHolder) view.getTag();
        }

        // These views and the click listeners are reset on every bind because rows are recycled.
        view.setOnClickListener(null);
        holder.avatarView.setOnClickListener(null);
        holder.avatarView.setClickable(false);
        holder.nearFieldAvatarLayout.setVisibility(View.VISIBLE);
        // Total is real users plus both anonymous counts, e.g. 3 + 2 + 0 shows 5. It is set on
        // every row, though only the first user's row makes the total block visible.
        holder.tvNearFieldTotalUserCount.setText(+(size + anonymousFemaleCount + anonymousMaleCount) + "");
        holder.nearFieldTotalLayout.setVisibility(View.GONE);

        // Positions 0 to size-1 are real users; when size is 0 this block never runs.
        if (i <= (size - 1)) {
            final UserBean userBean = (UserBean) showingItems.get(i);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserHomePageActivity.startActivity(mContext, userBean.getUid());
                }
            });

            // Only the first user's row carries the total block, so with no real users the total
            // is never shown.
            if (i == 0) {
                holder.nearFieldTotalLayout.setVisibility(View.VISIBLE);
                holder.nearFieldTotalLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty id string shows a toast instead of opening the list.
                        if (!uidsString.equals(""))
                            NearFieldChatUsersActivity.startActivity(mContext, uidsString, range);
                        else
                            ToastUtil.showToast(mContext, "尚未加载完成，请稍后重试");
                    }
                });
            }

            ImageLoaderProxy.displaySmallAvatar(userBean.getAvatar(), holder.avatarView);
        }

        // The anonymous tiles are chosen by their placeholder item (the men's is left out when none).
        if (showingItems.get(i) == anonymousMaleObject) {
            // Only a tap on the avatar, not on the row, shows the count in a toast.
            if (anonymousMaleCount > 0) {
                holder.avatarView.setImageResource(R.drawable.nf_male_anonymous);
                holder.avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToastUtil.showToast(mContext, "一共有" + anonymousMaleCount + "个匿名的帅哥");
                    }
                });
            } else {
                holder.nearFieldAvatarLayout.setVisibility(View.GONE);
            }
        }

        if (showingItems.get(i) == anonymousFemaleObject) {
            if (anonymousFemaleCount > 0) {
                holder.avatarView.setImageResource(R.drawable.nf_female_anonymous);
                holder.avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToastUtil.showToast(mContext, "一共有" + anonymousFemaleCount + "个匿名的美女");
                    }
                });
            } else {
                holder.nearFieldAvatarLayout.setVisibility(View.GONE);
            }
        }
        return view;
    }

    /**
     * Views are looked up once when a row is inflated and are reused through the view's tag.
     */
    static class UserItemViewHolder {
        public RecyclingImageView avatarView;
        private TextView tvNearFieldTotalUserCount;
        private RelativeLayout nearFieldTotalLayout;
        private LinearLayout nearFieldAvatarLayout;
    }
}
