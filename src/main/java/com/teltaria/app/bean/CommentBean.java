package com.teltaria.app.bean;

/**
 * One comment of a post. reply_to_uid is 0 for a plain comment; reply_to is then null.
 */
public class CommentBean {
    private long id;
    private long post_id;
    private String text;
    private long create_time;
    /**
     * Test this for 0 before using reply_to, which is null for a plain comment.
     */
    private long reply_to_uid;
    /**
     * The user replied to, set only when reply_to_uid is not 0.
     */
    private UserBean reply_to;
    private UserBean user;

    public long getId() {
        return id;
    }

    public long getPost_id() {
        return post_id;
    }

    public String getText() {
        return text;
    }

    public long getCreate_time() {
        return create_time;
    }

    public long getReply_to_uid() {
        return reply_to_uid;
    }

    public UserBean getReply_to() {
        return reply_to;
    }

    public UserBean getUser() {
        return user;
    }
}
