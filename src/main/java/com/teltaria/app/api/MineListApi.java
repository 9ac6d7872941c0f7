package com.teltaria.app.api;

/**
 * Fetches the minelist endpoint with a GET and adds no request fields.
 */
public class MineListApi extends AbstractApi {

    @Override
    protected String getPath() {
        return "/encounter/minelist";
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.GET;
    }
}
