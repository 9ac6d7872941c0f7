/*
 * Binds a post's row of mentioned-user avatars into a recycled layout. fillView reuses or creates
 * a ViewHolder kept in the layout tag and clears the avatar container. It then adds one framed
 * avatar per user, which loads its image through ImageLoaderProxy and opens that user's home page
 * on tap, plus a star overlay when the user's intimate flag equals 1. Screen width and row count
 * are static, so the first instance measures them and later ones share them.
 */
package com.teltaria.app.view.home;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.teltaria.app.R;
import com.teltaria.app.activity.UserHomePageActivity;
import com.teltaria.app.activity.fragment.HomePostEventListener;
import com.teltaria.app.model.dao.PostEntity;
import com.teltaria.app.model.dao.UserEntity;
import com.teltaria.app.util.ImageLoaderProxy;
import com.teltaria.app.util.SdkUtil;
import com.teltaria.app.view.RecyclingImageView;

import java.util.List;

public class HomePostAts {

    /**
     * Shared by all instances; zero means not yet measured, which is what the constructor checks
     * before measuring.
     */
    private static int screenWidth;
    private static int rowCount;
    Context mContext;
    private PostEntity postEntity;
    private HomePostEventListener mListener;
    private int position;

    public HomePostAts(int position, Context mContext, PostEntity postEntity, HomePostEventListener mListener) {
        this.mContext = mContext;
        this.postEntity = postEntity;
        this.mListener = mListener;
        this.position = position;
        if (screenWidth == 0) {
            screenWidth = SdkUtil.getWindowWidth(mContext);
            // Computed only alongside the first width measurement, with integer division: a
            // 1080-pixel-wide window gives (1080 - 50) / 35 = 29.
            rowCount = (screenWidth - 50) / 35;
        }

    }

    public void fillView(View homePostAtsLayout, final List<UserEntity> atUsers, boolean showIcon) {
        // The holder cached in the view tag saves repeated findViewById calls when a layout is
        // rebound; only a layout without one builds it.
        ViewHolder viewHolder = (ViewHolder) homePostAtsLayout.getTag();
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            viewHolder.atsLayout = homePostAtsLayout;
            viewHolder.atsAvatarViews = (ViewGroup) homePostAtsLayout.findViewById(R.id.atsAvatarViews);
            viewHolder.atsIconView = (ImageView) homePostAtsLayout.findViewById(R.id.atsIcon);
            homePostAtsLayout.setTag(viewHolder);
        }
        viewHolder.atsIconView.setVisibility(showIcon ? View.VISIBLE : View.INVISIBLE);
        // Clearing first is required because the layout may be recycled; without it avatars from
        // an earlier bind would pile up.
        viewHolder.atsAvatarViews.removeAllViews();

        for (final UserEntity atUser : atUsers) {
            FrameLayout avatarView = new FrameLayout(mContext);
            int avatarSize = mContext.getResources().getDimensionPixelSize(R.dimen.home_at_avatar_size);
            int space = mContext.getResources().getDimensionPixelSize(R.dimen.body_margin_5);
            // The frame is larger than the avatar by one spacing in each direction, leaving room
            // at the right and bottom; for example, a 40-pixel avatar with 5-pixel spacing gives a
            // 45-pixel square frame.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(avatarSize + space, avatarSize + space);
            avatarView.setLayoutParams(lp);

            final RecyclingImageView avatarImageView = new RecyclingImageView(mContext);
            ViewGroup.LayoutParams imageViewLp = new ViewGroup.LayoutParams(avatarSize,
                    avatarSize);
            avatarImageView.setBackgroundColor(mContext.getResources().getColor(R.color.image_loading_bg));
            avatarImageView.setLayoutParams(imageViewLp);
            avatarImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            avatarImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserHomePageActivity.startActivity(mContext, atUser.getId());
                }
            });
            avatarView.addView(avatarImageView);
            ImageLoaderProxy.displayImage(atUser.getAvatar(), avatarImageView);

            if (atUser.getIs_intimate() == 1) {
                ImageView avatarIntimateStarView = new ImageView(mContext);
                avatarIntimateStarView.setImageResource(R.drawable.intimate_star);
                avatarIntimateStarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                FrameLayout.LayoutParams starLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                // Integer halving: a 5-pixel spacing gives 2-pixel margins, pulling the star in
                // from the frame's lower right corner so it overlaps the avatar's edge.
                starLp.rightMargin = space / 2;
                starLp.bottomMargin = space / 2;
                starLp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                avatarIntimateStarView.setLayoutParams(starLp);
                avatarView.addView(avatarIntimateStarView);
            }

            viewHolder.atsAvatarViews.addView(avatarView);

        }
    }


    static class ViewHolder {
        public View atsLayout;
        public ViewGroup atsAvatarViews;
        public ImageView atsIconView;
    }

}
