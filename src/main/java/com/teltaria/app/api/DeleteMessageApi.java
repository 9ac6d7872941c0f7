/*
 * Request object posted to the notification delete path with a notification id, held as a string.
 */
package com.teltaria.app.api;

public class DeleteMessageApi extends AbstractApi {
    private String id;

    @Override
    protected String getPath() {
        return "/notification/delete";
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.POST;
    }

    public void setId(String id) {
        this.id = id;
    }
}
