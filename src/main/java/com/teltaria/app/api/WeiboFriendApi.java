package com.teltaria.app.api;

/**
 * Lists users by GET; response handling is left to the base class.
 */
public class WeiboFriendApi extends AbstractApi {
    @Override
    protected String getPath() {
        return "/user/list";
    }

    @Override
    public Object persistence(String object) {
        return super.persistence(object);
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.GET;
    }
}
