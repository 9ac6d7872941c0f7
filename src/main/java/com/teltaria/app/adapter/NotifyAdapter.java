/*
 * Binds notification rows for a list. For each position, getView fills in the sender's avatar,
 * name, message and time, then chooses how the row shows a like and a preview of the related post.
 * Rows are recycled through a ViewHold kept as the view's tag, so every text and visibility is set
 * on each call, not only when a row is new. The post preview is read from the locally stored post
 * with the notification's post id. When that post has an image path, the image takes the place of
 * the post text.
 */
package com.teltaria.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltaria.app.R;
import com.teltaria.app.model.dao.NotifyModel;
import com.teltaria.app.model.dao.PostEntity;
import com.teltaria.app.model.dao.UserEntity;
import com.teltaria.app.updater.DataUpdateAdapter;
import com.teltaria.app.util.DateUtil;
import com.teltaria.app.util.EmojiFactory;
import com.teltaria.app.util.ImageLoaderProxy;
import com.teltaria.app.view.RecyclingImageView;

public class NotifyAdapter extends DataUpdateAdapter {
    private Context mContext;

    public NotifyAdapter(Context mContext) {
        super(mContext);
        this.mContext = mContext;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The cast assumes that every item the base class holds at a position is a NotifyModel.
        NotifyModel notifyModel = (NotifyModel) getItem(i);

        ViewHold viewHold = null;

        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_notify, null);
            viewHold = new ViewHold();
            viewHold.avatar = (RecyclingImageView) view.findViewById(R.id.avatar);
            viewHold.messageText = (TextView) view.findViewById(R.id.text);
            viewHold.nameText = (TextView) view.findViewById(R.id.nameView);
            viewHold.timeText = (TextView) view.findViewById(R.id.time);
            viewHold.postText = (TextView) view.findViewById(R.id.postTextView);
            viewHold.postImage = (RecyclingImageView) view.findViewById(R.id.postImage);
            viewHold.like = view.findViewById(R.id.like);
            // Caching the child views in the tag means a recycled row skips the findViewById
            // lookups.
            view.setTag(viewHold);
        } else
            viewHold = (ViewHold) view.getTag();

        UserEntity userEntity = notifyModel.getSender();
        ImageLoaderProxy.displayImage(userEntity.getAvatar(), viewHold.avatar);
        viewHold.messageText.setText(EmojiFactory.convertToEmojiText(mContext, notifyModel.getText()));
        viewHold.nameText.setText(EmojiFactory.convertToEmojiText(mContext, userEntity.getRemarkOrDisplayName()));
        viewHold.timeText.setText(DateUtil.notificationTime(notifyModel.getTime()));

        // type 4 is a "like" notification
        if (notifyModel.getType() == 4) {
            viewHold.like.setVisibility(View.VISIBLE);
            viewHold.messageText.setVisibility(View.GONE);
        } else {
            // Both branches set both views, so a row recycled from a like shows no leftover
            // message, and a row recycled from a message shows no leftover like mark.
            viewHold.like.setVisibility(View.GONE);
            viewHold.messageText.setVisibility(View.VISIBLE);
        }

        // When there is no post id, or no local post row, the preview is left empty as in a new
        // row, not as the recycled row last showed it.
        viewHold.postText.setText("");
        viewHold.postText.setVisibility(View.VISIBLE);
        viewHold.postImage.setVisibility(View.GONE);
        if (notifyModel.getPostId() != null) {
            // The post is looked up in local storage on every bind. If no row exists, the row
            // keeps the blank text preview set above.
            PostEntity postEntity = PostEntity.getRowByPostId(notifyModel.getPostId());
            if (postEntity != null) {
                // An image path wins over text: only the picture is shown, and the text view,
                // already emptied, is hidden.
                if (postEntity.getImagepath() != null) {
                    ImageLoaderProxy.displayImage(postEntity.getImagepath(), viewHold.postImage);
                    viewHold.postText.setVisibility(View.GONE);
                    viewHold.postImage.setVisibility(View.VISIBLE);
                } else {
                    viewHold.postText.setText(EmojiFactory.convertToEmojiText(mContext, postEntity.getText()));
                    viewHold.postText.setVisibility(View.VISIBLE);
                    viewHold.postImage.setVisibility(View.GONE);
                }
            }
        }

        return view;
    }

    /**
     * Holds one row's child views. One is created for each inflated row and stays attached as that
     * view's tag.
     */
    static class ViewHold {
        public RecyclingImageView avatar;
        public TextView messageText;
        public TextView nameText;
        public TextView timeText;
        public TextView postText;
        public RecyclingImageView postImage;
        public View like;
    }
}
