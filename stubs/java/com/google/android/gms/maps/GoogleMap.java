// Stand-in for the Google Maps API (com.google.android.gms.maps): the map of a MapView, holding
// its markers and camera; the view draws them (no map tiles).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    final List<MarkerOptions> mMarkers = new ArrayList<MarkerOptions>();
    CameraPosition mCamera;
    private final UiSettings mUiSettings = new UiSettings();
    private final Runnable mChanged;

    GoogleMap(CameraPosition camera, Runnable changed) {
        mCamera = camera;
        mChanged = changed;
    }

    public MarkerOptions addMarker(MarkerOptions options) {
        mMarkers.add(options);
        mChanged.run();
        return options;
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update.mPosition;
        mChanged.run();
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
    }
}
