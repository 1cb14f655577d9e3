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
    private Boolean isPlaceholder;
    public Boolean getIsPlaceholder() { return isPlaceholder;}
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
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        String identifier = info.getMacAddress();
        // Da Android 6 ogni app riceve lo stesso MAC fisso: in quel caso si usa l'ANDROID_ID.
        if ("02:00:00:00:00:00".equals(identifier)) {
            identifier = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        // Senza MAC address si usa un identificativo di soli zeri
        if (identifier == null || identifier.length() == 0) {
            deviceId.setIsPlaceholder(true);
            identifier = "00000000000000000000000000000000";
        }else {
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.update(identifier.getBytes());
                identifier = new BigInteger(1, digest.digest()).toString(16);
            } catch (NoSuchAlgorithmException e) {
                Log.e(deviceId.getClass().getSimpleName(), e.getMessage());
                e.printStackTrace();
            }
        }
        deviceId.setId(identifier);
        return deviceId;
    }

    @Override
    public String toString() {
        return getId();
    }

    private void setIsPlaceholder(Boolean isPlaceholder) {
        this.isPlaceholder = isPlaceholder;
    }

    private void setId(String id) {
        this.id = id;
    }
}
