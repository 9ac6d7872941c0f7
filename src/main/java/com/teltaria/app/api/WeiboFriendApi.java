/*
 * Defines a GET request to /user/list.
 */
package com.teltaria.app.api;

public class WeiboFriendApi extends AbstractApi {
    @Override
    protected String getPath() {
        return "/user/list";
    }

    @Override
    public Object persistence(String json) {
        // Delegates straight to the base class, so the response handling is exactly the inherited
        // one.
        return super.persistence(json);
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.GET;
    }
}
