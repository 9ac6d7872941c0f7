/*
 * Declares a POST to the timeline like path that carries an int operation and a long post id;
 * getOperation reads back the value that was set.
 */
package com.teltaria.app.api;

public class LikeApi extends AbstractApi {

    private int operation;

    private long post_id;

    @Override
    protected String getPath() {
        return "/timeline/like";
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.POST;
    }

    public int getOperation() {
        return operation;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }

    public void setPost_id(long post_id) {
        this.post_id = post_id;
    }
}
