package com.teltaria.app.api;

/**
 * Loads a page of one user's posts and stores them like HomePostApi does, without marking them as
 * home posts.
 */
public class GetUserTimeLineApi extends HomePostApi {

    /**
     * Sent even while 0, since it is a primitive. The paging fields of the superclasses are sent
     * with it.
     */
    private long uid;

    public void setUid(long uid) {
        this.uid = uid;
    }

    @Override
    protected String getPath() {
        return "/timeline/user";
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.GET;
    }
}
