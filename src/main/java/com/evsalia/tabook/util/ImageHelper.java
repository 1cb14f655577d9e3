/*
 * Builds button and menu icons from a drawable resource, clearing any colour filter when enabled
 * and tinting them a fixed grey when not. Both setters delegate to the method that returns the
 * prepared Drawable.
 */
package com.evsalia.tabook.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.widget.ImageButton;

/**
 * Sets icons on buttons and menu items, greyed when not enabled. It only greys: the control
 * stays enabled.
 */
public class ImageHelper {

    /**
     * Fully opaque grey, in ARGB order.
     */
    private static final int GREY = 0xFF9E9E9E;

    private ImageHelper() {
    }

    public static void setImageButtonEnabled(Context context, boolean enabled, ImageButton item, int iconResId) {
        item.setImageDrawable(setMenuItemEnabled(context, enabled, iconResId));
    }

    public static void setMenuItemEnabled(Context context, boolean enabled, MenuItem item, int iconResId) {
        item.setIcon(setMenuItemEnabled(context, enabled, iconResId));
    }

    public static Drawable setMenuItemEnabled(Context context, boolean enabled, int iconResId) {
        // mutate() gives this icon its own drawable state, so the filter does not spread to other
        // drawables loaded from the same resource.
        Drawable icon = context.getResources().getDrawable(iconResId).mutate();
        if (enabled) {
            icon.clearColorFilter();
        } else {
            // SRC_IN paints every visible pixel grey and keeps the icon's transparency, so its
            // shape stays.
            icon.setColorFilter(GREY, PorterDuff.Mode.SRC_IN);
        }
        return icon;
    }
}
