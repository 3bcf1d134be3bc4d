// Stand-in for AMap's Poi: a named point (name, coordinate, id) that can travel in an Intent.
package com.amap.api.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class Poi implements Parcelable {
    private final String name;
    private final LatLng coordinate;
    private final String poiId;

    public Poi(String name, LatLng coordinate, String poiId) {
        this.name = name;
        this.coordinate = coordinate;
        this.poiId = poiId;
    }

    public String getName() {
        return name;
    }

    public LatLng getCoordinate() {
        return coordinate;
    }

    public String getPoiId() {
        return poiId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeInt(coordinate != null ? 1 : 0);
        if (coordinate != null) {
            out.writeDouble(coordinate.latitude);
            out.writeDouble(coordinate.longitude);
        }
        out.writeString(poiId);
    }

    public static final Creator<Poi> CREATOR = new Creator<Poi>() {
        @Override
        public Poi createFromParcel(Parcel in) {
            String name = in.readString();
            LatLng coordinate = in.readInt() != 0 ? new LatLng(in.readDouble(), in.readDouble()) : null;
            return new Poi(name, coordinate, in.readString());
        }

        @Override
        public Poi[] newArray(int size) {
            return new Poi[size];
        }
    };
}
