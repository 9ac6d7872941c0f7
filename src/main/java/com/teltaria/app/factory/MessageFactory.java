/*
 * Builds the current user's outgoing ChatMessage objects. Each message gets a random UUID id, the
 * current uid, a clock time shifted by the stored xmpptime offset and the waiting-for-resend
 * progress. A type-specific method then adds the text, sticker key, or local image or voice file.
 * One lazily created instance is shared.
 */
package com.teltaria.app.factory;

import com.teltaria.app.Settings;
import com.teltaria.app.helper.UserHelper;
import com.teltaria.app.model.dao.ChatMessage;
import com.teltaria.app.view.face.Face;

import java.util.UUID;

/**
 * 生成自己发出的聊天消息（会话 id 由调用者设置）
 */
public class MessageFactory {
	private static MessageFactory instance;

	/**
	 * Synchronized, so two threads calling this for the first time still get the same single
	 * instance.
	 */
	public static synchronized MessageFactory getInstance() {
		if (instance == null) {
			instance = new MessageFactory();
		}
		return instance;
	}

	private ChatMessage createMessage(int type) {
		// A random UUID keeps ids distinct even for two messages created in the same millisecond.
		ChatMessage chatMessage = new ChatMessage(UUID.randomUUID().toString());
		chatMessage.setType(type);
		chatMessage.setUid(UserHelper.getCurrentUid());
		// 与服务器时间对齐
		chatMessage.setTime(System.currentTimeMillis() + Settings.getLong("xmpptime", 0));
		// Every new message starts as waiting-for-resend; something outside this class has to move
		// it forward once it is sent.
		chatMessage.setProgress(ChatMessage.progress_waitingForResend);
		return chatMessage;
	}

	public ChatMessage createTextMessage(String text) {
		ChatMessage chatMessage = createMessage(ChatMessage.type_text);
		chatMessage.setMessage(text);
		return chatMessage;
	}

	// 表情以 [key] 发送，FaceMessageItem 去掉首尾字符后按 key 找图
	public ChatMessage createFaceMessage(Face face) {
		ChatMessage chatMessage = createMessage(ChatMessage.type_sticker);
		// A face whose key is smile becomes the text "[smile]".
		chatMessage.setMessage("[" + face.key + "]");
		return chatMessage;
	}

	// message 为空，上传后填入图片 url
	public ChatMessage createImageMessage(String localUrl) {
		ChatMessage chatMessage = createMessage(ChatMessage.type_image);
		chatMessage.setLocalUrl(localUrl);
		return chatMessage;
	}

	// message 为空，上传后填入语音 url；自己发的语音算已听
	public ChatMessage createVoiceMessage(String localUrl, long length) {
		ChatMessage chatMessage = createMessage(ChatMessage.type_voice);
		chatMessage.setLocalUrl(localUrl);
		chatMessage.setVoiceLength(length);
		chatMessage.setPlayed(1);
		return chatMessage;
	}
}
