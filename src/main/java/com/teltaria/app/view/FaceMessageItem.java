/*
 * A chat list item that shows a single face image for a ChatMessage. The constructor stores the
 * fragment, message and time flag in the AbstChatItem fields. It then picks the outgoing or
 * incoming layout by comparing the sender's uid with the current user, and fills in the common
 * parts and the image.
 */
package com.teltaria.app.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;

import com.teltaria.app.R;
import com.teltaria.app.activity.fragment.Chat.ChatFragment;
import com.teltaria.app.helper.UserHelper;
import com.teltaria.app.model.dao.ChatMessage;
import com.teltaria.app.view.face.FaceAdapter;
import com.teltaria.app.view.face.FaceParser;

public class FaceMessageItem extends AbstChatItem {

    public FaceMessageItem(ChatFragment fragment,Context activity, final ChatMessage message,boolean needTime) {
        super(activity);
        mNeedTime = needTime;
        mChatFragment = fragment;
        mMessage = message;
        mContext = activity;
        if(message.getUid().longValue() == UserHelper.getCurrentUid()){
        	LayoutInflater.from(activity).inflate(R.layout.message_face_to, this);
        }else{
        	LayoutInflater.from(activity).inflate(R.layout.message_face_from, this);
        }
        setLayout();


    }
    /**
     * An empty message leaves the image view untouched; otherwise the key is mapped to a file name
     * through FaceParser and then to a drawable through FaceAdapter.
     */
    private void setLayout(){
    	 setCommonLayout();

         RecyclingImageView contentImageView = (RecyclingImageView) findViewById(R.id.content);
         String msg = mMessage.getMessage();
         if(!TextUtils.isEmpty(msg)){
         	// The stored message wraps the face key in one delimiter character on each side,
         	// which is stripped before the key lookup.
         	msg = msg.substring(1, msg.length()-1);
             String fileName = FaceParser.getValueByKey(mContext,msg);
             contentImageView.setImageDrawable(FaceAdapter.getDrawableByFileName(fileName,mContext));
         }
    }

}
