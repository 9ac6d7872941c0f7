package com.teltaria.app.api;

/**
 * Request placing one of the user's mines at a point; flag is the mine's slot (1 to 3).
 */
public class AddMineApi extends AbstractApi {
    private double latitude;
    private double longitude;
    /**
     * Primitives are always sent, so unset latitude and longitude go as 0.0 and an unset flag as
     * 0.
     */
    private int flag;

    @Override
    protected String getPath() {
        return "/encounter/add_mine";
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.POST;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }
}
