/*
 * Declares the POST to the notification delete path, with a string id that callers set and can
 * read back.
 */
package com.teltaria.app.api;

public class NoticeDeleteApi extends AbstractApi {

    private String id;

    @Override
    protected String getPath() {
        return "/notification/delete";
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.POST;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
