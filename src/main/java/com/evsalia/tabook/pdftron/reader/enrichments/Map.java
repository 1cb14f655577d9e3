/*
 * Shows a location from the enrichment content on a Google map. getInlineView builds a static
 * preview MapView, and execute builds an interactive one inside a ReaderEnrichmentDialog.
 * initializeView completes a MapView handed back to it whose map is not yet available. Each path
 * adds a marker and centres the camera on the stored coordinates at zoom 15, and each stores the
 * map it obtained in the shared mGoogleMap field, replacing the previous one.
 */
package com.evsalia.tabook.pdftron.reader.enrichments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.evsalia.tabook.pdftron.reader.Publication;
import com.evsalia.tabook.pdftron.reader.ReaderViewControl;
import com.evsalia.tabook.ui.dialogs.ReaderEnrichmentDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONObject;

public class Map extends EnrichmentAbstract {
	private double mLongitude = 0.0f;
	private double mLatitude = 0.0f;
	/**
	 * Replaced in the constructor by the content's "city" value, which is null when the key is
	 * absent.
	 */
	private String mCity = "";

    /**
     * Holds whichever map was obtained most recently by getInlineView, initializeView or execute.
     */
    private GoogleMap mGoogleMap = null;

	@SuppressLint("UseValueOf")
	public Map(Integer id, JSONObject properties, JSONObject content, Publication parentPublication) {
		super(id, properties, content, parentPublication);
		// If either coordinate is not numeric, both fall back to 0,0. A missing key passes null to
		// Double.parseDouble, which throws NullPointerException; that is not caught here.
		try {
			mLongitude = Double.parseDouble((String) getValue("longitude", content));
			mLatitude = Double.parseDouble((String) getValue("latitude", content));
		} catch (NumberFormatException e) {
			mLongitude = 0f;
			mLatitude = 0f;

		}

		mCity = (String) getValue("city", content);	

	}

	public double getLongitude() {
		return mLongitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public String getCity() {
		return mCity;
	}

	@Override
	public View getInlineView(Context context, ViewGroup.LayoutParams layout_params) {
		Log.d("Map", "getInlineView");
        
        GoogleMapOptions options = new GoogleMapOptions();
        // Scroll and zoom gestures and the compass are off, so the preview stays fixed on the
        // location inside the page.
        options.mapType(GoogleMap.MAP_TYPE_NORMAL)
		        .scrollGesturesEnabled(false)
		        .zoomGesturesEnabled(false)
		        .compassEnabled(false)
		        .camera(new CameraPosition(new LatLng(mLatitude, mLongitude), 15f /* zoom */, 0f /* tilt */, 0f /* bearing */));

        MapView mapView = new MapView(context, options);

        // MapView expects its lifecycle calls to be forwarded; onCreate and onResume put it in a
        // running state before its map is used.
        mapView.onCreate(null);
        mapView.onResume();

        mGoogleMap = mapView.getMap();
        mGoogleMap.addMarker(new MarkerOptions().position(new LatLng(mLatitude, mLongitude)));
        
        // Updates the location and zoom of the MapView
        MapsInitializer.initialize(context);
        // CameraUpdateFactory can only be used after MapsInitializer.initialize, which is why the
        // camera move follows it even though the options already set the same position.
        mapView.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLatitude, mLongitude), 15f));

		return mapView;
	}
	
	@Override
	public void initializeView(View view) {
		Log.d("Map", "initializeView");
			// Only a MapView whose map is still null is set up. A view that already has its map is
			// left as it is, and onResume is not called on this path.
			if(view instanceof MapView) {
				MapView mapView = (MapView) view;
				mGoogleMap = ((MapView) mapView).getMap();
				if(mGoogleMap==null) {
					mapView.onCreate(null);
					mGoogleMap = ((MapView) mapView).getMap();
					mGoogleMap.addMarker(new MarkerOptions().position(new LatLng(mLatitude, mLongitude)));
					// Updates the location and zoom of the MapView
					MapsInitializer.initialize(view.getContext());
					mapView.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLatitude, mLongitude), 15f));
					// Re-centres the map whenever its bounds change
					mapView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
						@Override
						public void onLayoutChange(View v, int left, int top,
								int right, int bottom, int oldLeft, int oldTop,
								int oldRight, int oldBottom) {
							// Only a real bounds change re-centres the map. For example, a view
							// laid out first at width 0 and then at 400 is moved back to the
							// marker, while a relayout with unchanged edges is ignored.
							if( left != oldLeft || right != oldRight || top != oldTop || bottom != oldBottom) {
								MapView mapView = (MapView)v;
								MapsInitializer.initialize(v.getContext());
								mapView.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLatitude, mLongitude), 15f));
							}
						}
					});
				}
		}
	}
	

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	public void execute(Context context, ReaderViewControl readerControl, final View inlineView) {		
		Log.d("Map", "execute");

    	GoogleMapOptions options = new GoogleMapOptions();
        options.mapType(GoogleMap.MAP_TYPE_NORMAL)
		        .scrollGesturesEnabled(true)
		        .zoomGesturesEnabled(true)
		        .compassEnabled(true)
		        .camera(new CameraPosition(new LatLng(mLatitude, mLongitude), 15f /* zoom */, 0f /* tilt */, 0f /* bearing */));

        MapView mapView = new MapView(context, options);

        mapView.onCreate(null);
        mapView.onResume();

        mGoogleMap = mapView.getMap();
        mGoogleMap.addMarker(new MarkerOptions().position(new LatLng(mLatitude, mLongitude)));
 
        // Updates the location and zoom of the MapView
        MapsInitializer.initialize(context);
        mapView.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLatitude, mLongitude), 15f));

        // The dialog map adds rotate gestures and keeps the user's own location layer off.
        mGoogleMap.getUiSettings().setCompassEnabled(true);
        mGoogleMap.getUiSettings().setRotateGesturesEnabled(true);
        mGoogleMap.setMyLocationEnabled(false);
		
	    ReaderEnrichmentDialog dialog = new ReaderEnrichmentDialog(context, mapView, 0, 0, true);
	    dialog.show();
	}
}
