/*
 * Request object posted to the user auth path. It holds four int values (friend_request, comment,
 * encount and nfchat), each zero until its setter is called.
 */
package com.teltaria.app.api;

public class AuthApi extends AbstractApi {
    private int friend_request;
    private int comment;
    private int encount;
    private int nfchat;

    public void setFriend_request(int friend_request) {
        this.friend_request = friend_request;
    }

    public void setComment(int comment) {
        this.comment = comment;
    }

    public void setEncount(int encount) {
        this.encount = encount;
    }

    public void setNfchat(int nfchat) {
        this.nfchat = nfchat;
    }

    @Override
    protected String getPath() {
        return "/user/auth";
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.POST;
    }

}
