package com.teltaria.app.bean;

import java.util.List;

/**
 * One post with its author, pictures, comments, likes and mentioned users nested. The lists stay
 * null when the JSON omits them.
 */
public class PostBean {
    private long id;
    private long uid;
    private String text;
    /**
     * create_time does not move when comments, likes or mentions change. Only last_update_time
     * does.
     */
    private long create_time;
    private int type;
    /**
     * Changes whenever comments, likes or mentions change; the client refreshes them only then.
     */
    private long last_update_time;
    /**
     * The author is null when the JSON omits it, in the same way as the lists.
     */
    private UserBean user;
    private int like_status;
    /**
     * All four lists are null, not empty, when missing, so check for null before iterating or
     * calling size().
     */
    private List<PictureBean> thumbnail_pics;
    private List<CommentBean> comments;
    private List<UserBean> like_users;
    private List<UserBean> at_users;

    public long getId() {
        return id;
    }

    public long getUid() {
        return uid;
    }

    public String getText() {
        return text;
    }

    public long getCreate_time() {
        return create_time;
    }

    public int getType() {
        return type;
    }

    public long getLast_update_time() {
        return last_update_time;
    }

    public UserBean getUser() {
        return user;
    }

    public int getLike_status() {
        return like_status;
    }

    public List<PictureBean> getThumbnail_pics() {
        return thumbnail_pics;
    }

    public List<CommentBean> getComments() {
        return comments;
    }

    public List<UserBean> getLike_users() {
        return like_users;
    }

    public List<UserBean> getAt_users() {
        return at_users;
    }
}
