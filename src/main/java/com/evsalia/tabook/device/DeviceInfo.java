/*
 * Application subclass that keeps the application context in a static field, so that static
 * helpers can reach assets, resources, the package manager and connectivity without being passed a
 * context. Every helper that calls getContext depends on onCreate or setContext having run first.
 * getProps reloads the configuration asset on each call. The device description getters (name,
 * type, OS version, OS name) return Uri-encoded strings that NetworkUrlBuilder inserts into query
 * strings unchanged.
 */
package com.evsalia.tabook.device;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.evsalia.tabook.util.StringHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Properties;

/**
 * Informations devices
 */
public class DeviceInfo extends Application {
    private static Context mContext;

    public DeviceInfo() {
        Log.d("DeviceInfo", "DeviceInfo");
    }

    @Override
    public void onCreate() {
        Log.d("DeviceInfo", "onCreate");
        super.onCreate();
        // This is set here, so any static getter that runs before onCreate sees the null context.
        mContext = getApplicationContext();

    }

    public static Context getContext() {
        return mContext;
    }

    public static void setContext(Context mContext) {
        DeviceInfo.mContext = mContext;
    }


    /**
     * Get Properties
     * @return Properties
     */
    public static Properties getProps() {
        Log.d("DeviceInfo", "getProps");
        // A new Properties object is built on every call. If opening or reading the asset fails,
        // the error is only printed, and the caller gets an empty or partly loaded set.
        Properties props = new Properties();
        try {
            InputStream in = getContext().getAssets().open("defaultConfig.properties");
            props.load(in);
            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return props;
    }

    /**
     * Recuper il device name e lo rendo compatibile all'uri.
     */
    static public String getDeviceName() {
        // A device without Bluetooth has no adapter; its model names it instead.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return Uri.encode(adapter != null ? adapter.getName() : Build.MODEL);
    }

    /**
     * Recupero il modello del device e lo trasformo in una stringa compatibile all'uri
     */
    public static String getDeviceType() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        // The match is case-sensitive. For manufacturer "acme" and model "Z1" the else branch
        // joins the two with a space, which Uri.encode writes as %20.
        if (model.startsWith(manufacturer)) {
            return Uri.encode(StringHelper.capitalize(model));
        } else {
            return Uri.encode(StringHelper.capitalize(manufacturer) + " " + model);
        }
    }

    /**
     * Recupero la versione del Os
     */
    public static String getDeviceOsVersion() {
        return Uri.encode(Build.VERSION.RELEASE);
    }

    /**
     * Recupero os name
     */
    public static String getDeviceOsName() {
        StringBuilder builder = new StringBuilder();
        // Reads every public constant of VERSION_CODES. They are static, so the object passed to
        // getInt is ignored.
        for (Field field : Build.VERSION_CODES.class.getFields()) {
            String fieldName = field.getName();
            // Stays -1 if the read fails, which never matches a real SDK level.
            int fieldValue = -1;
            try {
                fieldValue = field.getInt(new Object());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            // More than one constant can hold the running SDK value; the matching names are
            // appended with no separator. If none matches, the result is an empty string.
            if (fieldValue == Build.VERSION.SDK_INT) {
                builder.append(fieldName);
            }
        }
        return Uri.encode(builder.toString());
    }

    /**
     * Recupera la risuluzione dello screen
     */
    public static String getDeviceScreenWidthResolution() {
        return Integer.toString(getContext().getResources().getDisplayMetrics().widthPixels);
    }

    /**
     * Recupera la risuluzione dello screen
     */
    public static String getDeviceScreenHeightResolution() {
        return Integer.toString(getContext().getResources().getDisplayMetrics().heightPixels);
    }

    /**
     * Recupera il lenguage language
     */
    public static String getDeviceLanguage() {
        // Returns the language code without encoding.
        return Locale.getDefault().getLanguage();
    }

    /**
     * Recupera in quale modalità è connesso il device
     *
     * @return Offline or Online.
     */
    public static String getDeviceConnectionMode() {
        ConnectivityManager manager
                = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // "Offline" only when neither mobile nor Wi-Fi is in the CONNECTED state.
        return (mobileInfo == null || mobileInfo.getState() != NetworkInfo.State.CONNECTED)
                && (wifiInfo == null || wifiInfo.getState() != NetworkInfo.State.CONNECTED) ? "Offline" : "Online";
    }

    public static String getDeviceConnectionType() {
        ConnectivityManager manager
                = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Mobile is checked first, so when both networks are connected the result is "3g".
        return (mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED) ? "3g" :
                (wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED) ? "wifi" : "none";
    }

    /**
     * Called before onCreate(); installs MultiDex.
     */
    @Override
    protected void attachBaseContext(Context base) {
        // The base context must be attached before MultiDex can install, so this call comes first.
        super.attachBaseContext(base);
        // Attach the dex file to the application ASAP.
        MultiDex.install(this);
    }

    /**
     * Get the app version
     *
     * @return App version code
     */
    public static int getAppVersion(Context context) {
        try {
            // Looks up the package named by the given context, using the package manager of the
            // static context.
            PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);

            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // 0 means the package was not found.
        return 0;
    }

    /**
     * Retrieve the application id
     *
     * @return Application id
     */
    public static String getBundleId() {
        return getContext().getApplicationContext().getPackageName();
    }

    /**
     * Retrieve the application name
     *
     * @return Application name
     */
    public static String getApplicationName() {
        // Resolves the application label through its string resource id.
        int stringId = getContext().getApplicationInfo().labelRes;
        return getContext().getString(stringId);
    }
}
