// Stand-in for the Google Maps API (com.google.android.gms.maps): a map view. It draws a plain
// map placeholder with its markers' coordinates as text (no map tiles can be had here).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

/**
 * The GoogleMap calls showPlace after every marker or camera change, but only markers change the
 * text. onCreate and onResume do nothing, unlike the real view, whose lifecycle calls must be
 * passed on to it.
 */
public class MapView extends FrameLayout {

    private final GoogleMap mMap;
    private final TextView mLabel;

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        setBackgroundColor(Color.rgb(200, 230, 201));
        mLabel = new TextView(context);
        mLabel.setTextColor(Color.rgb(27, 94, 32));
        mLabel.setGravity(Gravity.CENTER);
        addView(mLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mMap = new GoogleMap(options == null ? null : options.mCamera, new Runnable() {
            @Override
            public void run() {
                showPlace();
            }
        });
        showPlace();
    }

    private void showPlace() {
        StringBuilder text = new StringBuilder("Map");
        for (MarkerOptions marker : mMap.mMarkers) {
            if (marker.getPosition() != null) {
                text.append(String.format(Locale.US, "\n%.5f, %.5f", marker.getPosition().latitude, marker.getPosition().longitude));
            }
        }
        mLabel.setText(text);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public GoogleMap getMap() {
        return mMap;
    }
}
