/*
 * Request object posted to the friend remove path with the fuid value, zero until set.
 */
package com.teltaria.app.api;

public class FriendRemoveApi extends AbstractApi {
    private long fuid;

    @Override
    protected String getPath() {
        return "/friend/remove";
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.POST;
    }

    public void setFuid(long fuid) {
        this.fuid = fuid;
    }
}
