/*
 * Read-only holder of a QQ nickname, id and token, all strings exposed through getters only.
 */
package com.teltaria.app.bean;

public class QQInfoBean {

    private String nickname;
    private String qq_id;
    private String qq_token;

    public String getNickname() {
        return nickname;
    }

    public String getQq_id() {
        return qq_id;
    }

    public String getQq_token() {
        return qq_token;
    }
}
