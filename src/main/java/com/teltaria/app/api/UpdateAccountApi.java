package com.teltaria.app.api;

/**
 * Request setting the account email of the current user.
 */
public class UpdateAccountApi extends AbstractApi {
    /**
     * Left out of the request while null.
     */
    private String account;

    @Override
    protected String getPath() {
        return "/user/update_account";
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.POST;
    }

    public void setAccount(String account) {
        this.account = account;
    }
}
