/*
 * Mutable holder for one notification timeline entry, with getters and setters for every field.
 * Besides ids and timestamps it carries an integer type with a text remark and a message. It also
 * holds three nested objects: the sender as a UserBean, a CommentBean and a PostBean, each null
 * until set.
 */
package com.teltaria.app.bean;

public class NotifycationTimeLineBean {
    private long id;
    /**
     * uid, sender_uid and object_id are separate longs, all 0 until set.
     */
    private long uid;
    private long sender_uid;
    private long object_id;
    private long create_time;
    private long last_update_time;
    /**
     * type and type_remark are independent fields, so setting one does not update the other.
     */
    private int type;
    private String type_remark;
    private String message;
    /**
     * comment and post stay null unless set or filled, so callers should check them before use.
     */
    private CommentBean comment;
    private PostBean post;

    public UserBean getSender() {
        return sender;
    }

    public void setSender(UserBean sender) {
        this.sender = sender;
    }

    /**
     * This field is declared after its accessors, and the order of declarations has no effect on
     * access in Java.
     */
    private UserBean sender;

    public PostBean getPost() {
        return post;
    }

    public void setPost(PostBean post) {
        this.post = post;
    }

    public long getLast_update_time() {
        return last_update_time;
    }

    public void setLast_update_time(long last_update_time) {
        this.last_update_time = last_update_time;
    }

    public String getType_remark() {
        return type_remark;
    }

    public void setType_remark(String type_remark) {
        this.type_remark = type_remark;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public long getSender_uid() {
        return sender_uid;
    }

    public void setSender_uid(long sender_uid) {
        this.sender_uid = sender_uid;
    }

    public long getObject_id() {
        return object_id;
    }

    public void setObject_id(long object_id) {
        this.object_id = object_id;
    }

    public long getCreate_time() {
        return create_time;
    }

    public void setCreate_time(long create_time) {
        this.create_time = create_time;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public CommentBean getComment() {
        return comment;
    }

    public void setComment(CommentBean comment) {
        this.comment = comment;
    }

}
