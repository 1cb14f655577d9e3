package com.evsalia.tabook.device;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 *
 * Helper per identificazione device
 */
public class DeviceUniqueId {
    private String  id;
    private Boolean isLoadedFromCache;
    public Boolean getIsLoadedFromCache() { return isLoadedFromCache;}
    public String getId() { return id;}
    /**
     * Restituisce un identificativo univoco per i dispositivi android,
     * ottenuto dall'indirizzo MAC del WiFi (o dall'ANDROID_ID, dove il MAC è quello fisso) criptato in MD5.
     *
     * @return l'identificativo del device; se il MAC non è disponibile l'id è composto da soli zeri
     */
    public static DeviceUniqueId getUniqueDeviceId (Context context)
    {
        DeviceUniqueId deviceId = new DeviceUniqueId();

        // Get MAC Address...
        String v;
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        v = info.getMacAddress();
        // Da Android 6 ogni app riceve lo stesso MAC fisso: in quel caso si usa l'ANDROID_ID.
        if ("02:00:00:00:00:00".equals(v)) {
            v = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        // Senza MAC address si usa un identificativo di soli zeri
        if (v == null || v.length() == 0) {
            deviceId.setIsLoadedFromCache(true);
            v = "00000000000000000000000000000000";
        }else {
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.update(v.getBytes());
                v = new BigInteger(1, digest.digest()).toString(16);
            } catch (NoSuchAlgorithmException e) {
                Log.e(deviceId.getClass().getSimpleName(), e.getMessage());
                e.printStackTrace();
            }
        }
        deviceId.setId(v);
        return deviceId;
    }

    @Override
    public String toString() {
        return getId();
    }

    private void setIsLoadedFromCache(Boolean isLoadedFromCache) {
        this.isLoadedFromCache = isLoadedFromCache;
    }

    private void setId(String v) {
        id = v;
    }
}
