/*
 * Describes a POST request to the /platform/qq_unbind path, with no parameters and no response
 * handling of its own.
 */
package com.teltaria.app.api;

public class UnBindQQApi extends AbstractApi {
    @Override
    protected String getPath() {
        return "/platform/qq_unbind";
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.POST;
    }
}
