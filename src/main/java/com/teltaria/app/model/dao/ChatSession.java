/*
 * Keeps one summary row per chat session, holding the preview text, unread count and last activity
 * time, with lists ordered newest first. One fixed id, nearFieldChatId, marks the nearby chat
 * session, which getAll leaves out and getAllIncludeNF keeps. saveSessionFromMessageBean folds
 * each incoming MessageBean into its session's row and saves it, while getSender reads the session
 * id as a user id.
 */
package com.teltaria.app.model.dao;

import com.teltaria.app.bean.MessageBean;

import java.util.List;

import se.emilsjolander.sprinkles.Model;
import se.emilsjolander.sprinkles.Query;
import se.emilsjolander.sprinkles.annotations.Column;
import se.emilsjolander.sprinkles.annotations.PrimaryKey;
import se.emilsjolander.sprinkles.annotations.Table;

@Table("ChatSession")
public class ChatSession extends Model {
    @Column("sessionId")
    @PrimaryKey
    private Long sessionId;

    @Column("lastMessage")
    private String lastMessage;

    @Column("notReadCount")
    private Integer notReadCount;

    @Column("time")
    private Long time;

    @Column("isGroup")
    private boolean isGroup;

    /**
     * Reserved session id for the nearby chat; getAll excludes it and getNearFieldSession uses it
     * as the key.
     */
    public static long nearFieldChatId = 100000001;

    public static ChatSession getSession(long sessionId) {
        return Query.one(ChatSession.class, "select * from ChatSession where sessionId=?", sessionId).get();
    }

    public static List<ChatSession> getAll() {
        return Query.many(ChatSession.class, "select * from ChatSession where sessionId!=? order by time desc", nearFieldChatId).get().asList();
    }

    public static List<ChatSession> getAllIncludeNF() {
        return Query.many(ChatSession.class, "select * from ChatSession order by time desc").get().asList();
    }

    //附近聊天
    public static ChatSession getNearFieldSession() {
        // When no row exists, the default session is built but not saved, so callers must save it
        // to persist it.
        ChatSession session = getSession(nearFieldChatId);
        if (session == null) {
            session = new ChatSession();
            session.setSessionId(nearFieldChatId);
            session.setGroup(false);
            session.setNotReadCount(0);

        }
        return session;
    }

    /**
     * Every call counts as one more unread message: a new session starts at 1, and an existing one
     * with 2 unread becomes 3. The time comes from the bean's create_time, so the session moves to
     * the top of getAll's newest-first order.
     */
    public static ChatSession saveSessionFromMessageBean(MessageBean bean, long sessionId) {
        ChatSession session = getSession(sessionId);
        if (session == null) {
            session = new ChatSession();
            session.setNotReadCount(1);
            session.setGroup(false);

        } else {
            session.setNotReadCount(session.getNotReadCount() + 1);
        }
        session.setSessionId(sessionId);
        session.setTime(bean.getCreate_time());
        // Image and voice messages get a bracketed placeholder instead of their content, NFMESSAGE
        // types get a single space, and any other type gets the message text itself.
        if (bean.getType() == Integer.parseInt(MessageBean.MessageType.ImageMessage.toString())) {
            session.setLastMessage("[图片]");
        } else if (bean.getType() == Integer.parseInt(MessageBean.MessageType.VOICEMESSAGE.toString())) {
            session.setLastMessage("[语音]");
        } else if (bean.getType() == Integer.parseInt(MessageBean.MessageType.NFMESSAGE.toString())) {
            session.setLastMessage(" ");
        } else {
            session.setLastMessage(bean.getContent());
        }
        session.save();
        return session;
    }


    public Long getSessionId() {
        return this.sessionId;
    }

    public void setSessionId(Long sessionId) {
        this.sessionId = sessionId;
    }

    public String getLastMessage() {
        return this.lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public Integer getNotReadCount() {
        return this.notReadCount;
    }

    public void setNotReadCount(Integer notReadCount) {
        this.notReadCount = notReadCount;
    }

    public Long getTime() {
        return this.time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public boolean isGroup() {
        return this.isGroup;
    }

    public void setGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }

    /**
     * The session id is looked up as a UserEntity id. An unknown id yields an unsaved UserEntity
     * holding only that id, never null.
     */
    public UserEntity getSender() {
        UserEntity user = Query.one(UserEntity.class, "select * from UserEntity where id=?", this.getSessionId()).get();
        if (user == null) {
            user = new UserEntity();
            user.setId(this.getSessionId());
        }
        return user;
    }
}
