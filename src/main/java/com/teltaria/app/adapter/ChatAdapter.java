/*
 * Turns a list of chat messages into list rows, picking a voice, image, sticker or, for any other
 * type, text row for each message and telling the row whether to show a timestamp. needTimeView
 * decides that by comparing a message's time with the one just before it in the same list. The
 * list is kept by reference, so later changes to it appear on the next refresh.
 */
package com.teltaria.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.teltaria.app.activity.fragment.Chat.ChatFragment;
import com.teltaria.app.model.dao.ChatMessage;
import com.teltaria.app.view.FaceMessageItem;
import com.teltaria.app.view.ImageMessageItem;
import com.teltaria.app.view.TextMessageItem;
import com.teltaria.app.view.VoiceMessageItem;

import java.util.List;

public class ChatAdapter extends BaseAdapter{
    private Context mContext;
    private ChatFragment chatFragment;

    private List<ChatMessage> messagesList;

    /**
     * Image and sticker rows also receive the fragment, while voice and text rows get only the
     * context.
     */
    public ChatAdapter(Context context, ChatFragment chatFragment, List<ChatMessage> messagesList) {
        this.mContext = context;
        this.messagesList = messagesList;
        this.chatFragment = chatFragment;
    }

    @Override
    public int getCount() {
        return messagesList.size();
    }

    @Override
    public ChatMessage getItem(int position) {
        return messagesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow list order rather than the message itself.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ChatMessage chatMessage = getItem(position);

        if (chatMessage.getType()==ChatMessage.type_voice){
            return new VoiceMessageItem(mContext,chatMessage,needTimeView(position,chatMessage));
        }else if (chatMessage.getType() == ChatMessage.type_image) {
            return new ImageMessageItem(chatFragment,mContext,chatMessage,needTimeView(position,chatMessage));
        }else if (chatMessage.getType()==ChatMessage.type_sticker){
            return new FaceMessageItem(chatFragment,mContext,chatMessage,needTimeView(position,chatMessage));
        }else {
            return new TextMessageItem(mContext,chatMessage,needTimeView(position,chatMessage));
        }
    }

    // The time is shown for the first message and whenever more than two minutes passed since the previous one
    private boolean needTimeView(int position, ChatMessage message) {
        if (position == 0) {
            return true;
        }else {
            ChatMessage previousMessage = getItem(position-1);
            // The gap must be strictly greater, so messages at 0 and 120000 show no time but 0 and
            // 120001 do. A message older than its predecessor gives a negative gap, so no time is
            // shown.
            if (message.getTime() - previousMessage.getTime() > 120000) {
                return true;
            }else {
                return false;
            }
        }
    }
}
