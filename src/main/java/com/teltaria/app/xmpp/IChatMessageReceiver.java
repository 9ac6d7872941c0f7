/*
 * Callback for each received chat message.
 */
package com.teltaria.app.xmpp;

import com.teltaria.app.model.dao.ChatMessage;

/**
 * 收到聊天消息的接收者（MainApp.ChatMessageReceiverList），在收包线程上被调用
 */
public interface IChatMessageReceiver {
    boolean didReceiveChatMessage(ChatMessage chatMessage);
}
