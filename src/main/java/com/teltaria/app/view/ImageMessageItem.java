/*
 * Builds one chat row that shows an image message, choosing the outgoing or incoming layout by
 * comparing the message's uid with the current user's. setLayout prepares the shared row parts,
 * rounds the image corners and wires a tap that opens the full image through the owning
 * ChatFragment. updateImage loads the picture with Universal Image Loader: a height-limited
 * thumbnail of the remote address when the message text is set, otherwise the local file.
 * updateSendingStatus reloads the image and shows the upload ProgressBar only while an upload is
 * in progress.
 */
package com.teltaria.app.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.teltaria.app.R;
import com.teltaria.app.activity.fragment.Chat.ChatFragment;
import com.teltaria.app.helper.UserHelper;
import com.teltaria.app.model.dao.ChatMessage;
import com.teltaria.app.util.LogUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageMessageItem extends AbstChatItem {

    /**
     * The fields are assigned before inflating and before setLayout, because setLayout,
     * setCommonLayout and updateImage all read them.
     */
    public ImageMessageItem(ChatFragment fragment, Context context, ChatMessage message, boolean needTime) {
        super(context);
        mMessage = message;
        mNeedTime = needTime;
        mContext = context;
        mChatFragment = fragment;
        if (message.getUid() == UserHelper.getCurrentUid()) {
            LayoutInflater.from(context).inflate(R.layout.message_image_to, this);
        } else {
            LayoutInflater.from(context).inflate(R.layout.message_image_from, this);
        }
        setLayout();
    }

    private void setLayout() {
        setCommonLayout();
        DynamicImageView contentImageView = (DynamicImageView) findViewById(R.id.content);
        contentImageView.setRectRadius(mContext.getResources().getDimensionPixelSize(R.dimen.body_margin_5));

        // A tap prefers the remote address over the local path; if both are null the tap does
        // nothing.
        contentImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMessage.getMessage() != null) {
                    mChatFragment.showImage(mMessage.getMessage());
                } else if (mMessage.getLocalUrl() != null) {
                    mChatFragment.showImage(mMessage.getLocalUrl());
                }
            }
        });
        updateImage();
    }

    @Override
    protected void updateSendingStatus() {
        super.updateSendingStatus();
        updateImage();
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.imageUploadProgressBar);
        if(progressBar!=null){
            // A negative progress or progress_complete hides the bar, and any other value shows
            // it; INVISIBLE keeps the bar's space in the layout.
            if (mMessage.getProgress() < 0 || mMessage.getProgress() == ChatMessage.progress_complete) {
                progressBar.setVisibility(View.INVISIBLE);
            }else{
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateImage() {
        final String url;
        DynamicImageView contentImageView = (DynamicImageView) findViewById(R.id.content);
        if (mMessage.getMessage() != null) {
            url = thumbnailUrl(mMessage);
            ImageLoader.getInstance().displayImage(url, contentImageView);
        } else if (mMessage.getLocalUrl() != null) {
            ImageLoader.getInstance().displayImage("file://" + mMessage.getLocalUrl(), contentImageView);
        } else {
            LogUtil.d("ChatImageItem", "ChatImageItem chatMessage error");
        }
    }

    public static String thumbnailUrl(ChatMessage chatMessage) {
        String url = null;
        // type 2 is an image message
        if (chatMessage.getType() == ChatMessage.type_image) {
            url = chatMessage.getMessage();
            final int height = 100;
            if (height > 0 && url.startsWith("http")) {
                if (!url.contains("?")) {
                    url += "?";
                } else {
                    url += "&";
                }
                url += "height=" + height;
            }
        } else {
            LogUtil.d("ChatImageItem", "ChatImage's type is not Image");
        }
        return url;
    }
}
