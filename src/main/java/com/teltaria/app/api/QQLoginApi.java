/*
 * Declares the POST for login through QQ, carrying a QQ token and a QQ id that callers set and can
 * read back.
 */
package com.teltaria.app.api;

public class QQLoginApi extends AbstractApi {

    private String qq_token;
    private String qq_id;

    @Override
    protected String getPath() {
        return "/platform/qq_login";
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.POST;
    }

    public String getQq_id() {
        return qq_id;
    }

    public void setQq_id(String qq_id) {
        this.qq_id = qq_id;
    }

    public String getQq_token() {
        return qq_token;
    }

    public void setQq_token(String qq_token) {
        this.qq_token = qq_token;
    }
}
