package com.teltaria.app.api;

/**
 * Request removing the user's mine in the slot given by flag.
 */
public class DeleteMineApi extends AbstractApi {
    /**
     * Always sent, so an unset flag goes out as 0, outside the slot range.
     */
    private int flag;

    @Override
    protected String getPath() {
        return "/encounter/delete_mine";
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.POST;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }
}
