/*
 * Reports whether sending a packet succeeded or why it failed.
 */
package com.teltaria.app.xmpp;

import org.jivesoftware.smack.packet.Packet;

/**
 * 发包结果回调
 */
public interface MessageSendListener {
    enum FailType {
        NOT_AUTHENTICATED
    }

    void sendSuccess(Packet packet);

    void sendFail(Packet packet, FailType type);
}
