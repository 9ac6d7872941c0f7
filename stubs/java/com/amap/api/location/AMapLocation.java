// Stand-in for AMap's old location API (com.amap.api.location.AMapLocation): a device location fix.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

    public AMapLocation(Location location) {
        super(location);
    }
}
