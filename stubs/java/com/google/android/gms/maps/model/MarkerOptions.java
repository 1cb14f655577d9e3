// Stand-in for the Google Maps API (com.google.android.gms.maps): a marker to add.
package com.google.android.gms.maps.model;

public class MarkerOptions {
    private LatLng mPosition;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }
}
