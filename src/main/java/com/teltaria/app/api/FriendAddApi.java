/*
 * Request object posted to the friend add-request path with the fuid value, zero until set.
 */
package com.teltaria.app.api;

public class FriendAddApi extends AbstractApi {
    private long fuid;

    @Override
    protected String getPath() {
        return "/friend/request_add";
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.POST;
    }

    public void setFuid(long fuid) {
        this.fuid = fuid;
    }

}
