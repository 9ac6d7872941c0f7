/*
 * Defines a POST request to /encounter/update_location that holds latitude and longitude as
 * strings. Its response is only logged, never parsed.
 */
package com.teltaria.app.api;

import com.teltaria.app.util.LogUtil;

public class UpdateLocationApi extends AbstractApi {
    private static final String TAG = "UpdateLocationApi";
    private String latitude;
    private String longitude;

    @Override
    protected String getPath() {
        return "/encounter/update_location";
    }

    @Override
    public Object persistence(String json) {
        // The raw response is logged at error level and null is returned, so callers get no parsed
        // result from this call.
        LogUtil.e(TAG, json);
        return null;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.POST;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
}
