/*
 * Persists chat messages in the ChatMessage table, keyed by a string id and indexed by session and
 * sender. Static lookups find a message by id, by session, and among the current user's unfinished
 * sends. The progress column doubles as send state: 0 means waiting for resend and 1 means
 * complete, and getSendingMessage treats anything from 0 up to but not including 1 as still
 * sending. The type constants give the meaning of the type column, and getSender resolves the
 * author against UserEntity or the current user.
 */
package com.teltaria.app.model.dao;

import com.teltaria.app.helper.UserHelper;

import java.util.List;

import se.emilsjolander.sprinkles.Model;
import se.emilsjolander.sprinkles.Query;
import se.emilsjolander.sprinkles.annotations.Column;
import se.emilsjolander.sprinkles.annotations.Index;
import se.emilsjolander.sprinkles.annotations.PrimaryKey;
import se.emilsjolander.sprinkles.annotations.Table;

@Table("ChatMessage")
public class ChatMessage extends Model {

    @Column("id")
    @PrimaryKey
    private String id;
    @Column("message")
    private String message;
    @Column("type")
    private Integer type;
    @Column("time")
    private Long time;
    /**
     * Indexed because getAll, deleteAllBySessionId and getLatestBySessionId all filter on it.
     */
    @Column("sessionId")
    @Index
    private Long sessionId;
    /**
     * Indexed for getSendingMessage, which filters on the sender's uid.
     */
    @Column("uid")
    @Index
    private Long uid;

    @Column("localUrl")
    private String localUrl;
    /**
     * A float, so values between the two progress constants can be stored; getSendingMessage
     * counts any value in [0, 1) as unfinished.
     */
    @Column("progress")
    private float progress;

    @Column("played")
    private Integer played;

    @Column("voiceLength")
    private Long voiceLength;


    @Column("sex")
    private int sex;

    @Column("lat")
    private double lat;

    @Column("lng")
    private double lng;

    @Column("is_anonymous")
    private int is_anonymous;

    @Column("anonymous_name")
    private String anonymous_name;


    public ChatMessage() {

    }

    public ChatMessage(String id) {
        this.id = id;
    }

    /**
     * Stored into the float progress column; these two ints are the ends of the range that
     * getSendingMessage checks.
     */
    public static final int progress_waitingForResend = 0;
    public static final int progress_complete = 1;

    public static final int type_text = 1;
    public static final int type_image = 2;
    public static final int type_timelineNotification = 3;
    public static final int type_friendNotification = 4;
    public static final int type_encounterNotification = 5;
    public static final int type_sticker = 6;
    public static final int type_voice = 7;
    public static final int type_mentionNotification = 8;

    /**
     * Returns null when no message has this id.
     */
    public static ChatMessage get(String id) {
        return Query.one(ChatMessage.class, "select * from ChatMessage where id = ?", id).get();
    }

    /**
     * Rows come back in no set order; sort by time when display order matters.
     */
    public static List<ChatMessage> getAll(long sessionId) {
        return Query.many(ChatMessage.class, "select * from ChatMessage where sessionId=?", sessionId).get().asList();
    }

    /**
     * Finds the current user's own messages that have not reached progress 1. For example,
     * progress 0 or 0.5 is returned, while 1 is not, and a negative value is skipped as well.
     */
    public static List<ChatMessage> getSendingMessage() {
        return Query.many(ChatMessage.class, "select * from ChatMessage where uid=? and progress>=0 and progress<1", UserHelper.getCurrentUid()).get().asList();
    }

    /**
     * Each row is removed with deleteAsync, so the deletes run in the background and rows may
     * still be readable right after this returns.
     */
    public static void deleteAllBySessionId(long sessionId) {
        List<ChatMessage> list = getAll(sessionId);
        for (ChatMessage message : list) message.deleteAsync();
    }

    /**
     * Query.one keeps the first row of the descending time order, which is the newest message;
     * returns null when the session has none.
     */
    public static ChatMessage getLatestBySessionId(long sessionId) {
        return Query.one(ChatMessage.class, "select * from ChatMessage where sessionId=? order by time desc", sessionId).get();
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Integer getType() {
        return this.type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Long getTime() {
        return this.time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public Long getSessionId() {
        return this.sessionId;
    }

    public void setSessionId(Long sessionId) {
        this.sessionId = sessionId;
    }

    public Long getUid() {
        return this.uid;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }

    public String getLocalUrl() {
        return this.localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }


    public float getProgress() {
        return this.progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public Integer getPlayed() {
        return this.played;
    }

    public void setPlayed(Integer played) {
        this.played = played;
    }

    public Long getVoiceLength() {
        return voiceLength;
    }

    public void setVoiceLength(Long voiceLength) {
        this.voiceLength = voiceLength;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public int getIs_anonymous() {
        return is_anonymous;
    }

    public void setIs_anonymous(int is_anonymous) {
        this.is_anonymous = is_anonymous;
    }

    public String getAnonymous_name() {
        return anonymous_name;
    }

    public void setAnonymous_name(String anonymous_name) {
        this.anonymous_name = anonymous_name;
    }

    /**
     * getUid() is unboxed for the compare with the current uid, so a null uid throws.
     */
    public UserEntity getSender() {
        // Messages from other users are resolved from UserEntity, and a sender missing there gets
        // a fresh unsaved UserEntity carrying only the id, so this branch never returns null.
        // Messages from the current user return the current-user info from UserHelper instead of a
        // database row.
        if (this.getUid() != UserHelper.getCurrentUid()) {
            UserEntity user = Query.one(UserEntity.class, "select * from UserEntity where id=?", this.getUid()).get();
            if (user == null) {
                user = new UserEntity();
                user.setId(this.getUid());
            }
            return user;
        } else {
           return UserHelper.getCurrentUserInfo();
        }
    }
}
