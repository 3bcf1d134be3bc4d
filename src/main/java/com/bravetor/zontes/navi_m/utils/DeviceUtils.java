package com.bravetor.zontes.navi_m.utils;

import android.content.Context;
import android.location.LocationManager;

import androidx.core.app.NotificationManagerCompat;

import java.util.Date;

public class DeviceUtils {

    public static boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Only the GPS provider counts; network location alone reads as disabled.
     */
    public static boolean isGpsEnable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * The current time, used as the sort key of the search history.
     */
    public static Date getSystemtDate() {
        return new Date();
    }
}
