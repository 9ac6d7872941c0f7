package com.teltaria.app.api;

/**
 * Sets anonymous mode for near field chat; the type values are defined by the server.
 */
public class NFCSetAnonymousApi extends AbstractApi {

    private int type;

    public void setType(int type) {
        this.type = type;
    }

    @Override
    protected String getPath() {
        return "/nfchat/set_anonymous";
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.POST;
    }
}
