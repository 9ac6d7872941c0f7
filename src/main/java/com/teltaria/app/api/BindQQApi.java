/*
 * Request object posted to the QQ binding path with a QQ token and QQ id. Both stay null until
 * their setters run.
 */
package com.teltaria.app.api;

public class BindQQApi extends AbstractApi {
    private String qq_token;
    private String qq_id;

    public void setQq_token(String qq_token) {
        this.qq_token = qq_token;
    }

    public void setQq_id(String qq_id) {
        this.qq_id = qq_id;
    }

    @Override
    protected String getPath() {
        return "/platform/qq_bind";
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.POST;
    }

}
