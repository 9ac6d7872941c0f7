/*
 * Defines a parameterless POST request to /xmpp/upload_picture that keeps the base class's default
 * response handling.
 */
package com.teltaria.app.api;

public class UploadImageApi extends AbstractApi{
    @Override
    protected String getPath() {
        return "/xmpp/upload_picture";
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.POST;
    }
}
