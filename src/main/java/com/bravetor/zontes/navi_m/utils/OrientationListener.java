/*
 * Wraps SensorManager so a caller gets orientation readings through a small callback rather than a
 * SensorEventListener. Registering with the sensor and setting the callback are separate calls,
 * and readings reach the caller only while both are in place.
 */
package com.bravetor.zontes.navi_m.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reports the device orientation (x is the heading in degrees) to the listener set on it.
 */
public class OrientationListener implements SensorEventListener {

    private SensorManager mSensorManager;
    private OnOrientationListener mOnOrientationListener;

    public OrientationListener(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Does nothing on a device without an orientation sensor.
     */
    @SuppressWarnings("deprecation")
    public void registerListener() {
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        if (sensor != null) {
            // SENSOR_DELAY_UI gives a rate suited to redrawing the screen, slower than the game or
            // fastest rates.
            mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void unregisterListener() {
        // Removes this listener from every sensor it was registered on; without an earlier
        // registration this has no effect.
        mSensorManager.unregisterListener(this);
    }

    public void setOnOrientationListener(OnOrientationListener onOrientationListener) {
        mOnOrientationListener = onOrientationListener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (mOnOrientationListener != null) {
            // For this sensor type the three values are azimuth, pitch and roll, in that order.
            mOnOrientationListener.onOrientationChanged(event.values[0], event.values[1], event.values[2]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public interface OnOrientationListener {
        void onOrientationChanged(float x, float y, float z);
    }
}
