// Stand-in for AMap's AMapLocationListener: receives each location (or error) from AMapLocationClient.
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
