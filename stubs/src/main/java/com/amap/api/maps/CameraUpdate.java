// Stand-in for AMap's CameraUpdate: a change to the camera (any of target, zoom, bearing, or a whole position).
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLng target;
    private final Float zoom;
    private final Float bearing;

    CameraUpdate(CameraPosition position, LatLng target, Float zoom, Float bearing) {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
        this.bearing = bearing;
    }

    CameraPosition applyTo(CameraPosition c) {
        if (position != null) {
            return position;
        }
        return new CameraPosition(target != null ? target : c.target,
                zoom != null ? zoom : c.zoom, c.tilt, bearing != null ? bearing : c.bearing);
    }
}
