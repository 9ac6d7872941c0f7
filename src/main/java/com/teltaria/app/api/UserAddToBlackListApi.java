package com.teltaria.app.api;

/**
 * Request putting a user on the current user's blacklist or taking them off; type 1 adds, 2
 * removes.
 */
public class UserAddToBlackListApi extends AbstractApi {
    private long fuid;
    /**
     * Always sent, so the default 0, which is neither adding nor removing, goes out unless set.
     */
    private int type;

    @Override
    protected String getPath() {
        return "/user/update_blacklist";
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.POST;
    }

    public void setFuid(long fuid) {
        this.fuid = fuid;
    }

    public void setType(int type) {
        this.type = type;
    }
}
