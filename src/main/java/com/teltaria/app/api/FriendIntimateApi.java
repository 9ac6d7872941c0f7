/*
 * Request object posted to the set-intimate path with a uid and an operation. operation is a boxed
 * Integer, so it stays null until setOperation runs.
 */
package com.teltaria.app.api;

public class FriendIntimateApi extends AbstractApi {

    private long uid;
    private Integer operation;

    @Override
    protected String getPath() {
        return "/friend/set_intimate";
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.POST;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public void setOperation(Integer operation) {
        this.operation = operation;
    }
}
