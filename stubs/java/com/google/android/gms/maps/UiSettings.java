// Stand-in for the Google Maps API (com.google.android.gms.maps): gesture settings of a map.
package com.google.android.gms.maps;

public class UiSettings {
    boolean mCompassEnabled;
    boolean mRotateGesturesEnabled;

    public void setCompassEnabled(boolean enabled) {
        mCompassEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        mRotateGesturesEnabled = enabled;
    }
}
