/*
 * Builds a chat row for a text message, using the outgoing or incoming layout depending on whether
 * the sender's uid is the current user's. The message text is run through EmojiFactory before
 * display. A long press opens a dialog listing the choices array, and choosing any entry copies
 * the text to the clipboard.
 */
package com.teltaria.app.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.teltaria.app.R;
import com.teltaria.app.helper.UserHelper;
import com.teltaria.app.model.dao.ChatMessage;
import com.teltaria.app.util.EmojiFactory;

/**
 * The listener field is initialised after super returns but before the constructor body runs, so
 * it is already set when setLayout attaches it.
 */
public class TextMessageItem extends AbstChatItem {

    public TextMessageItem(Context context, ChatMessage message, boolean
            needTime) {
        super(context);
        mNeedTime = needTime;
        mMessage = message;
        mContext = context;
        if (message.getUid() == UserHelper.getCurrentUid()) {
            LayoutInflater.from(context).inflate(R.layout.message_item_to,
                    this);
        } else {   //from
            LayoutInflater.from(context).inflate(R.layout.message_item_from,
                    this);
        }
        setLayout();
    }

    private void setLayout() {

        setCommonLayout();
        TextView contentTextView = (TextView) findViewById(R.id.content);
        contentTextView.setText(EmojiFactory.convertToEmojiText
                (contentTextView.getContext(), mMessage.getMessage()));
        contentTextView.setOnLongClickListener(onLongClickListener);
    }

    private View.OnLongClickListener onLongClickListener = new View
            .OnLongClickListener() {
        @Override
        public boolean onLongClick(final View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.choice)
                    .setItems(R.array.choices, new DialogInterface
                            .OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog,
                                            int which) {
                            // The 'which' argument contains the index
                            // position of the selected item
                            ClipboardManager clipboard = (ClipboardManager) mContext
                                    .getSystemService(Context
                                            .CLIPBOARD_SERVICE);
                            // The handler never looks at which, so every entry in the list copies
                            // the full text.
                            clipboard.setText(((TextView) v).getText().toString());
                        }
                    });
            builder.create().show();
            // Returning false reports the long press as not consumed.
            return false;
        }
    };
}
