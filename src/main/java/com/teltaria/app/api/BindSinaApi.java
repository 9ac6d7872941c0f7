/*
 * Request object posted to the Weibo binding path. It holds the Weibo token, Weibo id and expiry
 * time, all as strings, and any of them left unset stays null.
 */
package com.teltaria.app.api;

public class BindSinaApi extends AbstractApi {
    private String weibo_token;
    private String weibo_id;
    private String expire_time;

    public void setWeibo_token(String weibo_token) {
        this.weibo_token = weibo_token;
    }

    public void setWeibo_id(String weibo_id) {
        this.weibo_id = weibo_id;
    }

    public void setExpire_time(String expire_time) {
        this.expire_time = expire_time;
    }

    @Override
    protected String getPath() {
        return "/platform/weibo_bind";
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.POST;
    }

}
