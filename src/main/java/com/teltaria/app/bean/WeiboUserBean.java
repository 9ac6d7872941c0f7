package com.teltaria.app.bean;

/**
 * A Weibo friend as the server lists it: the Weibo name and avatar, also for people not yet
 * registered here.
 */
public class WeiboUserBean {
    /**
     * There is no uid field, so entries cannot be matched to registered users by id here.
     */
    private String display_name;
    private String avatar;

    public String getDisplay_name() {
        return display_name;
    }

    public String getAvatar() {
        return avatar;
    }
}
