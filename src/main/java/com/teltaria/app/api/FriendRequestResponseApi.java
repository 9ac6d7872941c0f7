/*
 * Declares a POST request to the friend request response path, with a long fuid and an int type
 * stored through the two setters.
 */
package com.teltaria.app.api;

public class FriendRequestResponseApi extends AbstractApi {

    private long fuid;
    private int type;

    @Override
    protected String getPath() {
        return "/friend/respond_to_request";
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.POST;
    }

    public void setFuid(long fuid) {
        this.fuid = fuid;
    }

    public void setType(int type) {
        this.type = type;
    }
}
