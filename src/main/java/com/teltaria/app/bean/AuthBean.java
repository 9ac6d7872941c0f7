/*
 * Holds four integer counts with getters only. Each stays 0 unless the fields are filled
 * reflectively, as Gson does.
 */
package com.teltaria.app.bean;

public class AuthBean {
    private int encount;
    private int friend_request;
    private int comment;
    private int nfchat;

    public int getEncount() {
        return encount;
    }

    public int getFriend_request() {
        return friend_request;
    }

    public int getComment() {
        return comment;
    }

    public int getNfchat() {
        return nfchat;
    }
}
