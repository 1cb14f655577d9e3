package com.evsalia.tabook.communications.messaging;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.evsalia.tabook.communications.bgtasks.CloudMessagingDownloader;
import com.evsalia.tabook.communications.networking.NetworkUrlBuilder;
import com.evsalia.tabook.device.DeviceInfo;
import com.evsalia.tabook.listeners.CloudMessagingDownloaderListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Properties;

public class CloudMessaging {

	public static final String EXTRA_MESSAGE = "message";
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "app_version";
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private Activity mActivity;
	private Context mContext;
	private Properties mProps;
	private SharedPreferences mSharedPrefs;
	private GoogleCloudMessaging mGcm;
	private String mRegid;

	public CloudMessaging(Activity activity, Context context, Properties props, SharedPreferences sharedPrefs){
		mActivity = activity;
		mContext = context;
		mProps = props;
		mSharedPrefs = sharedPrefs;
		if (checkPlayServices()) {
			Log.i("CloudMessaging", "onCreate - checkPlayServices");
			mGcm = GoogleCloudMessaging.getInstance(mContext);
			mRegid = getRegistrationId(context);
			String sessionId = mSharedPrefs.getString("sessionId", "");
			if (mRegid.isEmpty() && sessionId != null && !sessionId.isEmpty()) {
				registerInBackground();
			}
		} else {
			Log.i("CloudMessaging", "No valid Google Play Services APK found."); 
		}
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
		Log.i("CloudMessaging", "checkPlayServices");
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, mActivity,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i("CloudMessaging", "This device is not supported.");
			}
			return false;
		}
		return true;
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 * <p>
	 * If result is empty, the app needs to register.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId(Context context) {
		String registrationId = mSharedPrefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i("CloudMessaging", "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		Log.i("CloudMessaging", "getRegistrationId - mSharedPrefs = "+mSharedPrefs);
		Log.i("CloudMessaging", "getRegistrationId - Integer.MIN_VALUE = "+Integer.MIN_VALUE);
		String registeredVersion = mSharedPrefs.getString(PROPERTY_APP_VERSION, "0");
		int currentVersion = DeviceInfo.getAppVersion(context);
		if (Integer.parseInt(registeredVersion) != currentVersion) {
			Log.i("CloudMessaging", "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and app versionCode in the application's
	 * shared preferences.
	 */
	private void registerInBackground() {
		Log.i("CloudMessaging", "registerInBackground");
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				String msg = "";
				try {
					if (mGcm == null) {
						mGcm = GoogleCloudMessaging.getInstance(mContext);
					}
					String senderId = mProps.getProperty("CST_CLOUD_MESSAGING_SENDER_ID");
					mRegid = mGcm.register(senderId);
					msg = "Device registered, registration ID="+mRegid;
					sendRegistrationIdToBackend(mRegid);

				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				Log.i("CloudMessaging", "registerInBackground - msg = "+msg);
				return null;
			}

		}.execute(null, null, null);
	}

	/**
	 * Sends the registration ID to your server over HTTP, so it can use GCM/HTTP
	 * or CCS to send messages to your app. 
	 */
	private void sendRegistrationIdToBackend(String registrationId) {
		Log.i("CloudMessaging", "sendRegistrationIdToBackend");
		try {
			NetworkUrlBuilder urlBuilder = new NetworkUrlBuilder();
			String publisherId = mSharedPrefs.getString("publisherId", "");
			String sessionId = mSharedPrefs.getString("sessionId", "");
			String url = urlBuilder.getPushTokenUrl(publisherId, sessionId, registrationId);
			new CloudMessagingDownloader(url, new CloudMessagingDownloaderListener() {

				@Override
				public void onRemoteCallSucceed(String response) {
					storeRegistrationId(mContext, mRegid);
				}

				@Override
				public void onRemoteCallFailed(String response) {}
			}).run();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the registration ID and app versionCode in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param context application's context.
	 * @param regId registration ID
	 */
	private void storeRegistrationId(Context context, String regId) {
		Log.i("CloudMessaging", "storeRegistrationId");
		int appVersion = DeviceInfo.getAppVersion(context);
		Log.i("CloudMessaging", "Saving regId on app version "+appVersion);
		SharedPreferences.Editor editor = mSharedPrefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putString(PROPERTY_APP_VERSION, Integer.toString(appVersion));
		editor.apply();
	}
}
