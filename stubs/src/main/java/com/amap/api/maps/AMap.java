// Stand-in for AMap's AMap: holds the camera, UI flags, listeners and the added overlays; draws nothing.
// A drag on its MapView goes to the gesture listener (onDown, onScroll, onUp, then onMapStable) but
// moves no camera.
package com.amap.api.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.amap.api.maps.model.AMapGestureListener;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(39.904989, 116.405285), 10, 0, 0);
    private OnCameraChangeListener cameraChangeListener;
    private AMapGestureListener gestureListener;
    private float lastX;
    private float lastY;

    AMap() {
    }

    /**
     * The camera moves at once, and one onCameraChange plus one onCameraChangeFinish are posted,
     * unlike AMap, which animates the move and reports along the way.
     */
    public void animateCamera(CameraUpdate update) {
        camera = update.applyTo(camera);
        final CameraPosition position = camera;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnCameraChangeListener listener = cameraChangeListener;
                if (listener != null) {
                    listener.onCameraChange(position);
                    listener.onCameraChangeFinish(position);
                }
            }
        });
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setAMapGestureListener(AMapGestureListener listener) {
        gestureListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    /**
     * Returns every added marker, unlike AMap, which gives only the markers inside the current
     * view.
     */
    public List<Marker> getMapScreenMarkers() {
        return new ArrayList<>(markers);
    }

    public void clear() {
        markers.clear();
        circles.clear();
    }

    /**
     * Taps, long presses and flings never reach the listener here, unlike AMap, which reports
     * them.
     */
    void onTouch(MotionEvent event) {
        AMapGestureListener listener = gestureListener;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                listener.onDown(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // distance since the last event, as GestureDetector gives it
                listener.onScroll(lastX - event.getX(), lastY - event.getY());
                break;
            case MotionEvent.ACTION_UP:
                listener.onUp(event.getX(), event.getY());
                listener.onMapStable();
                break;
            default:
                break;
        }
        lastX = event.getX();
        lastY = event.getY();
    }

    void cancelPending() {
        mainHandler.removeCallbacksAndMessages(null);
    }
}
