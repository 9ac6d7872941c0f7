/*
 * Defines a GET request to /user/detail_v2 with two long ids, mid and uid. Both default to 0 until
 * they are set.
 */
package com.teltaria.app.api;

public class UserDetailApi extends AbstractApi {
    private long mid;
    private long uid;

    @Override
    protected String getPath() {
        return "/user/detail_v2";
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.GET;
    }

    public void setMid(long mid) {
        this.mid = mid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }
}
