/*
 * Defines a POST request to /platform/weibo_login carrying a Weibo token, a Weibo id and an expiry
 * time, all as strings.
 */
package com.teltaria.app.api;

public class WeiboLoginApi extends AbstractApi {
    @Override
    protected String getPath() {
        return "/platform/weibo_login";
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.POST;
    }

    private String weibo_token;
    private String weibo_id;
    /**
     * The expiry is held as a string here, while WeiboInfoBean stores it as a long.
     */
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
}
