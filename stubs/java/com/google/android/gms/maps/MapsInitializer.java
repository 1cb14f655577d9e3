// Stand-in for the Google Maps API (com.google.android.gms.maps): nothing to initialise.
package com.google.android.gms.maps;

import android.content.Context;

public class MapsInitializer {

    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return 0;
    }
}
