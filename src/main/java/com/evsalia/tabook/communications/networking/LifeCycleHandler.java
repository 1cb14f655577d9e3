package com.evsalia.tabook.communications.networking;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.evsalia.tabook.device.DeviceInfo;

import java.util.Properties;

/**
 * Handler per gli eventi generati dalla navigazione all'interno delle attività
 */
public class LifeCycleHandler implements Application.ActivityLifecycleCallbacks {
    private int resumed;
    private int paused;
    private int started;
    private int stopped;
    private Properties mProps;
    private SharedPreferences mSharedPrefs;

    // Called while an activity is being initialized
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.i("LifeCycleHandler", "onActivityCreated");
        mProps = DeviceInfo.getProps();
        mSharedPrefs = activity.getSharedPreferences(mProps.getProperty("SHARED_PREFERENCES_FILE_NAME"), Context.MODE_PRIVATE);
    }

    // Called when called the activity is destroyed
    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.i("LifeCycleHandler", "onActivityDestroyed");
    }

    // Called when resume an existing activity
    @Override
    public void onActivityResumed(Activity activity) {
        ++resumed;
        Log.i("LifeCycleHandler", "onActivityResumed");
    }

    // Called when paused an existing activity
    @Override
    public void onActivityPaused(Activity activity) {
        ++paused;
        Log.w("test", "application is in foreground: " +
                        (resumed > paused));

        mProps = DeviceInfo.getProps();
        mSharedPrefs = activity.getSharedPreferences(mProps.getProperty("SHARED_PREFERENCES_FILE_NAME"), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean("isSendToBackground", false);
        editor.apply();

        Log.i("LifeCycleHandler", "onActivityPaused");
    }

    // Called when Save Instance State an existing activity
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.i("LifeCycleHandler", "onActivitySaveInstanceState");
    }

    // Called when started an existing activity
    @Override
    public void onActivityStarted(Activity activity) {
        ++started;
        Log.i("LifeCycleHandler", "onActivityStarted");
    }

    // Called when stopped an existing activity
    @Override
    public void onActivityStopped(Activity activity) {
        ++stopped;
        Log.w("test", "application is visible: " + (started > stopped));

        Log.i("LifeCycleHandler", "onActivityStopped");

        mProps = DeviceInfo.getProps();
        mSharedPrefs = activity.getSharedPreferences(mProps.getProperty("SHARED_PREFERENCES_FILE_NAME"), Context.MODE_PRIVATE);
        /* L'attività non è più visibile: l'app è considerata in background */
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean("isSendToBackground", true);
        editor.apply();
    }
}
