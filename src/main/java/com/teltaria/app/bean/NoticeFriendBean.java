package com.teltaria.app.bean;

/**
 * A friend request addressed to the current user, with its sender nested.
 */
public class NoticeFriendBean {
    private long id;
    /**
     * sender is null when the JSON lacks it, while sender_uid is a primitive and reads 0 when
     * absent.
     */
    private long sender_uid;
    private String message;
    private long create_time;
    private UserBean sender;

    public long getId() {
        return id;
    }

    public long getSender_uid() {
        return sender_uid;
    }

    public String getMessage() {
        return message;
    }

    public long getCreate_time() {
        return create_time;
    }

    public UserBean getSender() {
        return sender;
    }
}
