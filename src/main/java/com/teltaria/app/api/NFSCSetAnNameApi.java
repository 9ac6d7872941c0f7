package com.teltaria.app.api;

/**
 * Sets the anonymous nickname that is used in near field chat.
 */
public class NFSCSetAnNameApi extends AbstractApi {

    private String nickname;

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    @Override
    protected String getPath() {
        return "/nfchat/set_nickname";
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.POST;
    }

}
