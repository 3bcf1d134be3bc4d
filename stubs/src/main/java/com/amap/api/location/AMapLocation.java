// Stand-in for AMap's AMapLocation: an Android Location plus AMap's error code/info. The city code is
// that of the place nearest to the fix in the local place table (PlaceTable) instead of AMap's
// server.
package com.amap.api.location;

import android.location.Location;

import com.amap.api.services.core.PlaceTable;

import java.io.IOException;

public class AMapLocation extends Location {
    public static final int ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12;

    private int errorCode = 0;
    private String errorInfo = "success";

    public AMapLocation(String provider) {
        super(provider);
    }

    public AMapLocation(Location location) {
        super(location);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public String getCityCode() {
        String cityCode = null;
        float nearest = Float.MAX_VALUE;
        float[] distance = new float[1];
        try {
            // id, name, latitude, longitude, province, city, city code, district, address
            for (String[] f : PlaceTable.rows()) {
                distanceBetween(getLatitude(), getLongitude(), Double.parseDouble(f[2]),
                        Double.parseDouble(f[3]), distance);
                if (distance[0] < nearest) {
                    nearest = distance[0];
                    cityCode = f[6];
                }
            }
        } catch (IOException e) {
            return null;
        }
        return cityCode;
    }
}
