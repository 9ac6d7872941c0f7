/*
 * Defines a POST request to /user/set_baiduTuiId that carries a push channel id and a push user
 * id, each supplied through its own setter.
 */
package com.teltaria.app.api;

public class UploadBaiduPush extends AbstractApi {

    /**
     * Both ids stay null until their setters are called.
     */
    private String baiduChannelId;
    private String baiduUserId;

    public void setBaiduUserId(String baiduUserId) {
        this.baiduUserId = baiduUserId;
    }

    public void setBaiduChannelId(String baiduChannelId) {
        this.baiduChannelId = baiduChannelId;
    }

    @Override
    protected String getPath() {
        return "/user/set_baiduTuiId";
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.POST;
    }
}
