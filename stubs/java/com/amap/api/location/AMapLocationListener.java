// Stand-in for AMap's old location API (com.amap.api.location.AMapLocationListener): receives fixes from
// LocationManagerProxy.
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
    void onLocationChanged(AMapLocation location);
}
