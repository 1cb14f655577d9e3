/*
 * Reads the orientation from the context's current resource configuration and reduces it to two
 * outcomes: landscape stays landscape, and any other value is reported as portrait.
 */
package com.evsalia.tabook.util;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen orientation of the device.
 */
public class OrientationHelper {

    private OrientationHelper() {
    }

    /**
     * 1 portrait, 2 landscape (the values of Configuration.ORIENTATION_*).
     */
    public static int getScreenOrientation(Context context) {
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return Configuration.ORIENTATION_LANDSCAPE;
        }
        return Configuration.ORIENTATION_PORTRAIT;
    }
}
