// Stand-in for AMap's AMapLocation: an Android Location plus AMap's error code/info. The city code is
// that of the place nearest to the fix in the place table (system property "amap.places", as in
// PoiSearch) instead of AMap's server.
package com.amap.api.location;

import android.location.Location;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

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

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public String getCityCode() {
        String cityCode = null;
        float nearest = Float.MAX_VALUE;
        float[] distance = new float[1];
        String path = System.getProperty("amap.places", "stubs/places.txt");
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                // id, name, latitude, longitude, province, city, city code, district, address
                String[] f = line.split("\t", -1);
                if (line.startsWith("#") || f.length < 9) {
                    continue;
                }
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
