/*
 * Authenticates against a server when Wi-Fi or mobile data is connected, and otherwise against
 * device or user records stored locally. Either way, the resulting customer id and login flag are
 * written to shared preferences. Online replies arrive through AuthenticationDownloader callbacks:
 * success stores a session, saves a Device or User row that later offline logins look up, may
 * start CloudMessaging registration, and notifies the listener on the UI thread. Server error
 * strings become dialogs. Every completed path except an unparseable failure reply broadcasts a
 * local event so the navigation drawer can refresh its login state, and refreshSessionId re-runs
 * authentication from stored credentials.
 */
package com.evsalia.tabook.communications.networking;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.evsalia.tabook.R;
import com.evsalia.tabook.communications.bgtasks.AuthenticationDownloader;
import com.evsalia.tabook.communications.messaging.CloudMessaging;
import com.evsalia.tabook.device.DeviceInfo;
import com.evsalia.tabook.device.DeviceUniqueId;
import com.evsalia.tabook.listeners.AuthenticationDownloaderListener;
import com.evsalia.tabook.listeners.AuthenticationHandlerListener;
import com.evsalia.tabook.persistence.DatabaseCreateStatementManager;
import com.evsalia.tabook.persistence.DatabaseSelectStatementManager;
import com.evsalia.tabook.persistence.dbclasses.Device;
import com.evsalia.tabook.persistence.dbclasses.User;
import com.evsalia.tabook.ui.dialogs.GenericErrorDialog;
import com.evsalia.tabook.ui.dialogs.MyAccountDialog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationHandler {

	private Activity mActivity;
	private Properties mProps;
	private SharedPreferences mSharedPrefs;
	private AuthenticationHandlerListener mAuthenticationHandlerListener;
	private NetworkingHelper mNetworkingHelper;

	/**
	 * DeviceInfo.getProps() must already hold SHARED_PREFERENCES_FILE_NAME, since that names the
	 * preferences file shared with CloudMessaging through keys such as sessionId and publisherId.
	 */
	public AuthenticationHandler (Activity activity, AuthenticationHandlerListener authenticationHandlerListener) {
		mActivity = activity;
		mAuthenticationHandlerListener = authenticationHandlerListener;
		mProps = DeviceInfo.getProps();
		mSharedPrefs = mActivity.getSharedPreferences(mProps.getProperty("SHARED_PREFERENCES_FILE_NAME"), Context.MODE_PRIVATE);
		mNetworkingHelper = new NetworkingHelper(mActivity);
	}
	
	/**
	 * Connectivity picks the path. Offline, a missing user name or password means a device-level
	 * login by publisher id and device uid (isUserLoggedIn false); otherwise it is a user-level
	 * login through the offline hash (isUserLoggedIn true).
	 */
	public void authenticate(String userName, String password) {
		Log.d("AuthenticationHandler", "authenticate - eMail = "+userName);
		String publisherId = mSharedPrefs.getString("publisherId", "");
		String uid = DeviceUniqueId.getUniqueDeviceId(mActivity.getApplicationContext()).toString();
		String smsToken = mSharedPrefs.getString("token", "");
		String bundle = mSharedPrefs.getString("bundle", "");
		String appVersion = mSharedPrefs.getString("appVersion", "");
		if(isNetworkAvailable()) {
			authenticateOnline(publisherId, uid, userName, password, smsToken, bundle, appVersion);
		} else {
			if (userName == null || userName.isEmpty() || password == null || password.isEmpty()) {
				try {
					Device device = readOfflineDevice(publisherId, uid);
					if(device != null){
						Log.d(getClass().getSimpleName(), "customerIdDevice = "+device.getCustomer_id());
						SharedPreferences.Editor editor = mSharedPrefs.edit();
						editor.putInt("customerId", device.getCustomer_id());
						editor.putBoolean("isUserLoggedIn", false);
						editor.apply();
						mAuthenticationHandlerListener.onAuthenticationSucceed();
					} else {
						mAuthenticationHandlerListener.onAuthenticationFailed();
					}
				} catch (Exception e) {
					e.printStackTrace();
					mAuthenticationHandlerListener.onAuthenticationFailed();
				}
			} else {
				Log.d(getClass().getSimpleName(), "userName = "+userName);
				try {
					// The lookup key is built from the user name and the password's MD5 hex, so a
					// password differing from the one saved at the last online login finds no row
					// and ends in the catch.
					User user = readOfflineCredentialsForUser(userName, password);
					if (user != null) {
						Log.d(getClass().getSimpleName(), "customerIdUser = "+user.getCustomer_id());
						SharedPreferences.Editor editor = mSharedPrefs.edit();
						editor.putInt("customerId", user.getCustomer_id());
						editor.putBoolean("isUserLoggedIn", true);
						editor.apply();
						mAuthenticationHandlerListener.onAuthenticationSucceed();
					}
				} catch (Exception e) {
					// No single stored user matches these credentials.
					e.printStackTrace();
					mAuthenticationHandlerListener.onAuthenticationFailed();
				}
			}
			// Broadcast for both offline outcomes so the drawer reflects the customerId and flag
			// just written.
			updateNavigationDrawerLoginStatus();
		}	
	}
	
	/**
	 * Only the exact error text "session does not exist" triggers a refresh. A reply with no
	 * "error" key makes get throw, which is logged, and nothing else happens.
	 */
	public void checkSession(JSONObject responseJson, int loginCustomerId){
		try {
			Log.d("AuthenticationHandler", "check Session json = "+responseJson+" customerId = "+loginCustomerId);
			if (responseJson.get("error").equals("session does not exist")) {
				refreshSessionId(loginCustomerId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void refreshSessionId(int customerId){
		Log.d("AuthenticationHandler", "refreshSessionId - customerId = "+customerId);
		// The flag defaults to true when absent, so a fresh install tries the user path first. If
		// no User row matches customerId, it falls back to a device login.
		if(mSharedPrefs.getBoolean("isUserLoggedIn", true)){
			Log.d("AuthenticationHandler", "refreshSessionId - IsUser = true");
			DatabaseSelectStatementManager selectStatementManager = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext());
			User user = selectStatementManager.getUserByCustomerId(customerId);
			Log.d("AuthenticationHandler", "refreshSessionId - user = "+user);
			if(user != null){
				Log.d("AuthenticationHandler", "refreshSessionId - user.geteMailAddress() = "+user.geteMailAddress());
				// authenticate hashes whatever password it receives, so this must be the value
				// saveUserCredentials stored, which is the password as the user typed it.
				authenticate(user.geteMailAddress(), user.getPassword());
			} else {
				authenticate(null, null);
			}
		} else {
			Log.d("AuthenticationHandler", "refreshSessionId - IsUser = false");
			authenticate(null, null);
		}
	}

	private boolean isNetworkAvailable() {	
		return mNetworkingHelper.isWifiConnected() || mNetworkingHelper.isMobileConnected();
	}	

	/**
	 * The password is sent as its MD5 hex. If either credential is null or empty, both fields are
	 * sent empty and the server treats the call as a device login.
	 */
	private void authenticateOnline(final String publisherId, final String uid, final String userName, final String password, final String smsToken, String bundle, String appVersion) {
		Log.d("AuthenticationHandler", "authenticateOnline");
		NetworkUrlBuilder urlBuilder = new NetworkUrlBuilder();
		String url = null;
		if(userName != null && password != null && !userName.equals("") && !password.equals("")){
			url = urlBuilder.getAuthenticationUrl(publisherId, uid, userName, hashPassword(password), smsToken, bundle, appVersion);
		} else {
			url = urlBuilder.getAuthenticationUrl(publisherId, uid, "", "", smsToken, bundle, appVersion);
		}

		try {
			AuthenticationDownloader authenticationDownloader = new AuthenticationDownloader(new AuthenticationDownloaderListener() {

				@Override
				public void onRemoteCallSucceed(String response) {
					Log.d("AuthenticationHandler", "authenticateOnline - onAuthenticationSucceed - response = "+response);
					JSONObject json;
					try {
						json = new JSONObject(response);
						// A reply without a "success" key writes nothing and calls no listener.
						if(json.has("success")){
							Log.d("AuthenticationHandler", "authenticateOnline - onAuthenticationSucceed - success");
							// A missing session_id, customer_id or device_id makes these getters
							// throw, which the catch below only logs.
							String sessionId = json.getString("session_id");
							int customerId = json.getInt("customer_id");
							int deviceId = json.getInt("device_id");
							String drmSalt = "";
							if(json.has("drm_salt")){
								drmSalt = json.getString("drm_salt");
							}
							
							SharedPreferences.Editor editor = mSharedPrefs.edit();
							editor.putString("authenticationResponse", json.getString("success"));
							editor.putString("sessionId", sessionId);
							editor.putString("drm_salt", drmSalt);
							editor.putInt("customerId", customerId);
							// Only both-null credentials (the refreshSessionId fallbacks) clear
							// the flag. authenticate("", "") online leaves isUserLoggedIn at its
							// previous value.
							if(userName == null && password == null){
								editor.putBoolean("isUserLoggedIn", false);
							} else {
								if(userName != null && !userName.isEmpty()){
									editor.putBoolean("isUserLoggedIn", true);
									editor.putString("loginUsername", userName);
								}
							}
							editor.apply();
							
							// This row is what readOfflineDevice or readOfflineCredentialsForUser
							// finds when the network is gone later.
							saveUserCredentials(publisherId, uid, userName, password, customerId, deviceId, drmSalt);
							
							// apply() updates the in-memory preferences at once, so the
							// CloudMessaging constructor sees the new sessionId and can register
							// when no registration id is stored.
							if(mProps.getProperty("CST_HAS_PUSHNOTIFICATION").equals("1")){
								new CloudMessaging(mActivity, mActivity.getApplicationContext(), mProps, mSharedPrefs);
							}
							
							// Posted to the UI thread so the listener can update views whichever
							// thread the downloader calls back on.
							mActivity.runOnUiThread(new Runnable(){
								public void run(){
									mAuthenticationHandlerListener.onAuthenticationSucceed();
									updateNavigationDrawerLoginStatus();
								}
							});
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onRemoteCallFailed(String response) {
					String errorMessage = "";
					JSONObject sessionJson;
					Log.d("AuthenticationHandler", "response = "+response);
					try {
						sessionJson = new JSONObject(response);
						if (sessionJson.has("error")) {
							errorMessage = sessionJson.getString("error");
							Log.d("AuthenticationHandler", "errorMessage = "+errorMessage);
							// Each known server error maps to a string resource. For "customer
							// device limit exceeded", the returned session_id is kept as
							// restrictedSessionId for use behind the account dialog.
							switch (errorMessage) {
							case "invalid credentials":
								showErrorDialog(mActivity, mActivity.getResources().getString(R.string.invalid_login_errormessage));
								break;
							case "channel not activated":
								showErrorDialog(mActivity, mActivity.getResources().getString(R.string.device_deactivated_with_login_errormessage));
								break;
							case "customer device limit exceeded":
								SharedPreferences.Editor editor = mSharedPrefs.edit();
								editor.putString("restrictedSessionId", sessionJson.getString("session_id"));
								editor.apply();
								showDeviceRestrictedDialog(mActivity);
								break;
							case "device deactivated with this login":
								showErrorDialog(mActivity, mActivity.getResources().getString(R.string.device_deactivated_with_login_errormessage));
								break;
							default:
								showErrorDialog(mActivity, mActivity.getResources().getString(R.string.default_login_errormessage));
								break;
							}
						} else {
							// A reply with no "error" key is treated as a device-limit case and
							// must still carry session_id. Otherwise getString throws and only the
							// catch's failure callback runs, with no broadcast.
							SharedPreferences.Editor editor = mSharedPrefs.edit();
							editor.putString("restrictedSessionId", sessionJson.getString("session_id"));
							editor.apply();
							showDeviceRestrictedDialog(mActivity);
						}
						// The dialogs above queue their own UI-thread work, so they are posted
						// before this failure callback.
						mActivity.runOnUiThread(new Runnable(){
							public void run(){
								mAuthenticationHandlerListener.onAuthenticationFailed(); 
								updateNavigationDrawerLoginStatus();
							}
						});
					} catch (JSONException e) {			
						e.printStackTrace();
						// A reply without an error or a session id still ends as a failure.
						mActivity.runOnUiThread(new Runnable(){
							public void run(){
								mAuthenticationHandlerListener.onAuthenticationFailed();
							}
						});
					}
				}
			}, url);
			authenticationDownloader.run();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * An empty or null credential saves a Device row keyed by publisher id and uid. Otherwise a
	 * User row is saved with the offline hash, the user name and the raw password.
	 */
	private void saveUserCredentials(String publisherId, String uid, String userName, String password, int customerId, int deviceId, String drmSalt) {
		Log.d("AuthenticationHandler", "saveUserCredentials publisherId = "+publisherId+" uid = "+uid+" email = "+userName+" customerId = "+customerId+" deviceId = "+deviceId+" drmSalt = "+drmSalt);
		if (userName == null || password == null || userName.isEmpty() || password.isEmpty()) {
			Log.d(getClass().getSimpleName(), "Device being saved");
			Device device = new Device(publisherId, uid, customerId, deviceId);
			DatabaseCreateStatementManager createStatementManager = DatabaseCreateStatementManager.getInstance(mActivity.getApplicationContext());
			createStatementManager.createNewDevice(device);
		} else {
			Log.d(getClass().getSimpleName(), "User being saved");
			String offlineHash = createOfflineHash(hashPassword(password), userName);
			User user = new User(publisherId, uid, offlineHash, customerId, deviceId, userName, password);
			DatabaseCreateStatementManager createStatementManager = DatabaseCreateStatementManager.getInstance(mActivity.getApplicationContext());
			createStatementManager.createNewUser(user);
		}
	}

	/**
	 * Returns a user only when exactly one row matches the hash. Null or empty input, zero matches
	 * or several matches all throw, which authenticate turns into a failure callback.
	 */
	private User readOfflineCredentialsForUser(String userName, String password) throws Exception{
		if(userName != null && !userName.isEmpty() && password != null && !password.isEmpty()){
			String offlineHash = createOfflineHash(hashPassword(password), userName);
			DatabaseSelectStatementManager selectStatementManager = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext());
			List<User> users = selectStatementManager.getOfflineUser(offlineHash);
			if(users.size() > 1 || users.isEmpty()){
				throw new Exception();
			} else {
				return users.get(0);
			}
		}
		throw new Exception();
	}

	/**
	 * Same single-match rule as the user lookup, keyed on publisher id and device uid. An empty
	 * publisherId from preferences throws before any query.
	 */
	private Device readOfflineDevice(String publisherId, String uid) throws Exception{
		if(publisherId != null && !publisherId.isEmpty() && uid != null && !uid.isEmpty()){
			DatabaseSelectStatementManager selectStatementManager = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext());
			List<Device> devices = selectStatementManager.getOfflineDevice(publisherId, uid);
			if(devices.size() > 1 || devices.isEmpty()){
				throw new Exception();
			} else {
				return devices.get(0);
			}
		}
		throw new Exception();
	}

	/**
	 * Returns 32 lowercase hex digits; %032x restores leading zeros that BigInteger would drop.
	 * For example, a digest starting with byte 0x0a gives "0a…" rather than "a…". A null password
	 * returns null, and getBytes uses the platform default charset.
	 */
	private String hashPassword(String password) {
		Log.d(getClass().getSimpleName(), "hashPassword");
		String passwordHash = null;
		if(password != null){
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update(password.getBytes());
				passwordHash = String.format("%032x", new BigInteger(1, md.digest()));
			} catch (NoSuchAlgorithmException e) {
				Log.e(getClass().getSimpleName(), e.getMessage());
				e.printStackTrace();
			}
		}
		Log.d(getClass().getSimpleName(), "hashPassword - done");
		return passwordHash;
	}
	
	/**
	 * "SHA" names SHA-1 among Java's standard algorithms. The digest covers a fixed prefix, then
	 * the user name, then the MD5 hex. toString(16) does not pad, so a digest with a leading zero
	 * nibble yields fewer than 40 digits; saving and lookup both use this method, so they stay
	 * consistent. Returns null if the algorithm is unavailable.
	 */
	private String createOfflineHash(String passwordHash, String userName) {
		MessageDigest sha1 = null;
		try {
			sha1 = MessageDigest.getInstance("SHA");
			sha1.update(("OFFLINE_HASH_SALT_PLACEHOLDER"+userName+passwordHash).getBytes());
		} catch (NoSuchAlgorithmException e) {
			Log.e(getClass().getSimpleName(), e.getMessage());
			e.printStackTrace();
		}
		if(sha1 != null){
			return new BigInteger(1, sha1.digest()).toString(16);
		} else {
			return null;
		}
		
	}
	
	/**
	 * Any local receiver for the "custom-event-name" action is notified. The intent carries no
	 * extras, so receivers must reread preferences.
	 */
	private void updateNavigationDrawerLoginStatus(){
		// Update navigation drawer login status
		Intent intent = new Intent("custom-event-name");
		LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
	}

	/**
	 * Static so other classes can reuse it. It hops to the UI thread because callers such as the
	 * downloader callbacks may be on another thread.
	 */
	public static void showErrorDialog(Activity activity, final String errorMessage) {
		Log.d(AuthenticationHandler.class.getSimpleName(), "showErrorDialog");
		final Activity dialogActivity = activity;
		activity.runOnUiThread(new Runnable(){
			public void run(){
				FragmentTransaction ft = dialogActivity.getFragmentManager().beginTransaction();
				GenericErrorDialog.newInstance(dialogActivity.getString(R.string.login_dialog_title), errorMessage).show(ft, "errorDialog");
			}
		});
	}

	/**
	 * Shows MyAccountDialog with the device-deactivated message under the same "errorDialog" tag
	 * that showErrorDialog uses.
	 */
	private void showDeviceRestrictedDialog(Activity activity){
		Log.d(getClass().getSimpleName(), "showDeviceRestrictedDialog");
		activity.runOnUiThread(new Runnable(){
			public void run(){
				String message = mActivity.getResources().getString(R.string.device_deactivated_with_login_errormessage);
				FragmentManager fm = mActivity.getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				MyAccountDialog dialog = MyAccountDialog.newInstance(mActivity.getString(R.string.login_dialog_title), message);
				dialog.show(ft, "errorDialog");
			}
		});
	}
}
