/*
 * Defines a POST request to /user/upload_contact that carries all contacts as a single string
 * rather than a list.
 */
package com.teltaria.app.api;

public class UploadContactApi extends AbstractApi {
    @Override
    protected String getPath() {
        return "/user/upload_contact";
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.POST;
    }

    private String contacts;

    public void setContacts(String contacts) {
        this.contacts = contacts;
    }
}
