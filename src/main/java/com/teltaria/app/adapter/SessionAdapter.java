/*
 * Shows chat sessions, one row per ChatSession in the list passed to the constructor or to
 * setList. For each row, getView fills in the sender's small avatar, name and intimate-friend
 * star, the session time, and a preview taken from the latest stored message of that session.
 * setBadge then adds the unread count. Row views are reused with a ViewHold cached in their tag,
 * and every field is set on each bind, so nothing from a previous session stays visible.
 */
package com.teltaria.app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teltaria.app.R;
import com.teltaria.app.model.dao.ChatMessage;
import com.teltaria.app.model.dao.ChatSession;
import com.teltaria.app.model.dao.UserEntity;
import com.teltaria.app.util.DateUtil;
import com.teltaria.app.util.EmojiFactory;
import com.teltaria.app.util.ImageLoaderProxy;
import com.teltaria.app.widget.CircleImageView;

import java.util.List;

public class SessionAdapter extends BaseAdapter {
    /**
     * The list is held by reference, not copied, and getCount, getItem and getView read it
     * directly.
     */
    private List<ChatSession> list;
    private Context mContext;

    public SessionAdapter(List<ChatSession> list, Context mContext) {
        this.list = list;
        this.mContext = mContext;
    }

    public List<ChatSession> getList() {
        return list;
    }

    /**
     * Only swaps the reference. The new list is read on the next getCount and getView calls.
     */
    public void setList(List<ChatSession> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public ChatSession getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is used as the id, so an id follows the place in the list, not the session.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ChatSession session = this.getItem(i);

        if (view == null)
            view = LayoutInflater.from(mContext).inflate(R.layout.item_message_session, null);

        // A holder is built whenever the view has no tag, whether it was just inflated or passed
        // in without one.
        ViewHold viewHold = (ViewHold) view.getTag();
        if (viewHold == null) {
            viewHold = new ViewHold();
            viewHold.avatarView = (CircleImageView) view.findViewById(R.id.avatarImageView);
            viewHold.avatarIntimateStar = view.findViewById(R.id.avatarIntimateStar);
            viewHold.contentText = (TextView) view.findViewById(R.id.content);
            viewHold.nameText = (TextView) view.findViewById(R.id.nameView);
            viewHold.notReadText = (TextView) view.findViewById(R.id.notRead);
            viewHold.time = (TextView) view.findViewById(R.id.message_session_time);
            view.setTag(viewHold);
        }

        UserEntity userEntity = session.getSender();
        ImageLoaderProxy.displaySmallAvatar(userEntity.getAvatar(), viewHold.avatarView);
        viewHold.nameText.setText(EmojiFactory.convertToEmojiText(mContext, userEntity.getRemarkOrDisplayName()));

        // A null flag, or any value other than 1, hides the star. INVISIBLE keeps the star's
        // space, so the layout does not shift between rows.
        if (userEntity.getIs_intimate() == null)
            viewHold.avatarIntimateStar.setVisibility(View.INVISIBLE);
        else
            viewHold.avatarIntimateStar.setVisibility(userEntity.getIs_intimate() == 1 ? View.VISIBLE : View.INVISIBLE);

        // A zero time clears the text a recycled row may still show.
        if (session.getTime() != 0) {
            viewHold.time.setText(DateUtil.sessionTime(session.getTime()));
        } else {
            viewHold.time.setText("");
        }

        // One lookup of the newest stored message is made for every bound row. With no message,
        // the preview stays blank.
        ChatMessage message = ChatMessage.getLatestBySessionId(session.getSessionId());
        viewHold.contentText.setText("");
        if (message != null) {
            // For image and voice messages, a fixed bracketed label replaces the stored text.
            String text = message.getMessage();
            // type 2 is a photo, type 7 a voice record
            if (message.getType() == ChatMessage.type_image)
                text = "[\u56fe\u7247]";
            else if (message.getType() == ChatMessage.type_voice)
                text = "[\u8bed\u97f3]";
            // Empty text leaves the preview cleared above.
            if (!TextUtils.isEmpty(text))
                viewHold.contentText.setText(EmojiFactory.convertToEmojiText(mContext, text));
        }

        setBadge(viewHold, session);

        return view;
    }

    /**
     * The count is always written, and the badge is shown only when it is positive. For example, 3
     * shows "3", while 0 keeps the text "0" but hides the badge.
     */
    private void setBadge(ViewHold viewHold, ChatSession session) {
        viewHold.notReadText.setText(session.getNotReadCount() + "");
        if (session.getNotReadCount() > 0)
            viewHold.notReadText.setVisibility(View.VISIBLE);
        else
            viewHold.notReadText.setVisibility(View.GONE);
    }

    static class ViewHold {
        public CircleImageView avatarView;
        public View avatarIntimateStar;
        public TextView nameText;
        public TextView contentText;
        public TextView notReadText;
        public TextView time;
    }
}
