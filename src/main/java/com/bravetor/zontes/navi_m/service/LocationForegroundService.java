/*
 * Runs as a started service that puts itself in the foreground as soon as it is created, with an
 * ongoing low-importance notification, and leaves the foreground and removes that notification
 * when it is destroyed. It offers no binding, so callers only start and stop it.
 */
package com.bravetor.zontes.navi_m.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.bravetor.zontes.navi_m.R;

/**
 * Keeps the app in the foreground, with an ongoing notification, while navigation runs, so
 * location updates go on in the background. Started and stopped by NavigationIndexActivity.
 */
public class LocationForegroundService extends Service {

    private static final int NOTIFICATION_ID = 1001;
    private static final String CHANNEL_ID = "navi_location";
    private static final String CHANNEL_NAME = "导航定位";

    @Override
    public void onCreate() {
        super.onCreate();
        // This runs in onCreate, before any start command is handled, so the service is in the
        // foreground from its first moment; the notification id passed here must not be zero.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes any bind attempt fail.
        return null;
    }

    @Override
    public void onDestroy() {
        // STOP_FOREGROUND_REMOVE also takes away the notification, which setOngoing would
        // otherwise keep from being swiped off.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    private Notification buildNotification() {
        // Android 8.0 and later need a channel before a notification can be posted; creating a
        // channel whose id already exists does no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.caricon)
                .setContentTitle("导航中")
                .setContentText("正在后台定位，为您持续导航")
                .setOngoing(true)
                .build();
    }
}
