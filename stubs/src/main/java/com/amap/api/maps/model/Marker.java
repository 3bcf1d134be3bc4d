// Stand-in for AMap's Marker: a point overlay with a position and a rotation angle.
package com.amap.api.maps.model;

public final class Marker {
    private LatLng position;
    private float rotateAngle;

    public Marker(MarkerOptions options) {
        position = options.position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setRotateAngle(float rotateAngle) {
        this.rotateAngle = rotateAngle;
    }
}
