/*
 * IQ packet that acknowledges one received message by its packet id, in the jabber:iq:receipt
 * namespace.
 */
package com.teltaria.app.xmpp;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 消息回执：告诉服务器已收到 packet id 为 messagePacketId 的消息
 */
public class ReceiptIQ extends IQ {
    private String messagePacketId;

    public ReceiptIQ(String messagePacketId) {
        this.messagePacketId = messagePacketId;
    }

    @Override
    public String getChildElementXML() {
        // The id is escaped so characters such as < or & cannot break the XML.
        return "<receipt xmlns=\"jabber:iq:receipt\"><id>" + StringUtils.escapeForXML(messagePacketId) + "</id></receipt>";
    }
}
