/*
 * Answers whether the device currently has a mobile or a Wi-Fi data connection, using the
 * ConnectivityManager it gets from the stored context. Each check fetches the service again on
 * every call and keeps no state between calls.
 */
package com.evsalia.tabook.communications.networking;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkingHelper {
    private Context mContext;

    public NetworkingHelper(Context context) {
        mContext = context;
    }

    /**
     * Controllo se il device è connesso in internet con la rete mobile.
     */
    public boolean isMobileConnected() {
        ConnectivityManager cm = (ConnectivityManager) this.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        Log.d("NetworkingHelper", "isMobileConnected - mobile = " + mobile);
        // True only if the network info exists, is available and is fully CONNECTED; a network
        // that is still connecting or is suspended gives false.
        return ((mobile != null) && (mobile.isAvailable()) && (mobile.getDetailedState() == NetworkInfo.DetailedState.CONNECTED));
    }

    /*
     * Controllo se il device è connesso in internet con la rete wifi.
     */
    public boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) this.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        Log.d("NetworkingHelper", "isWifiConnected - wifi = " + wifi);
        // Same rule as the mobile check, applied to the Wi-Fi network.
        return ((wifi != null) && (wifi.isAvailable()) && (wifi.getDetailedState() == NetworkInfo.DetailedState.CONNECTED));
    }
}
