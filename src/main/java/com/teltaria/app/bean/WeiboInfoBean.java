/*
 * Read-only holder of a Weibo id, nickname, token and a long expiry time.
 */
package com.teltaria.app.bean;

public class WeiboInfoBean {

    private String weibo_id;
    private String nickname;
    private String weibo_token;
    private long expire_time;

    public String getWeibo_id() {
        return weibo_id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getWeibo_token() {
        return weibo_token;
    }

    /**
     * Widens the long expiry to a double on return, so values above 2^53 may lose precision.
     */
    public double getExpire_time() {
        return expire_time;
    }
}
