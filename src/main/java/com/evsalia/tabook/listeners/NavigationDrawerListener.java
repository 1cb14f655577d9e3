/*
 * Turns taps on the navigation drawer's upper list into library actions: showing My Documents or
 * the Library, logging in or out, and opening the My Account page. onItemClick reads the
 * CST_HAS_LOGIN and CST_HAS_MY_ACCOUNT properties and the isUserLoggedIn preference to decide
 * which row position means which action. For the two content rows it keeps the ListView checked
 * state and the adapter items' selected flags in step. The document and library helpers record the
 * choice in the isMyDocuments preference before asking IssueDisplayHandler to redisplay issues,
 * and every action helper closes the drawer when its layout exists.
 */
package com.evsalia.tabook.listeners;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evsalia.tabook.R;
import com.evsalia.tabook.communications.networking.AuthenticationHandler;
import com.evsalia.tabook.communications.networking.IssueDisplayHandler;
import com.evsalia.tabook.communications.networking.NetworkUrlBuilder;
import com.evsalia.tabook.communications.networking.NetworkingHelper;
import com.evsalia.tabook.device.DeviceInfo;
import com.evsalia.tabook.ui.NavigationDrawer;
import com.evsalia.tabook.ui.dialogs.GenericErrorDialog;
import com.evsalia.tabook.ui.dialogs.LoginDialog;
import com.evsalia.tabook.ui.dialogs.WebViewDialog;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;
import com.evsalia.tabook.util.Utility;

import java.util.Locale;
import java.util.Properties;

/** Handler class for the events triggered in the navigation drawer */
public class NavigationDrawerListener implements AdapterView.OnItemClickListener {

    /**
     * Used for dialogs, fragment managers and the UI thread, and as the context for the handlers
     * built on each tap.
     */
    private Activity mActivity;
    private NavigationDrawer mNavDrawer;
    /**
     * Configuration from DeviceInfo; flags are compared as the strings "1" and "0".
     */
    private Properties mProps;
    /**
     * Holds the login state, the publisher and session ids and the isMyDocuments flag written by
     * the display actions.
     */
    private SharedPreferences mSharedPrefs;
    private NetworkingHelper mNetHelper; //To check internet connectivity

    /**
     * The drawer and activity are kept for later clicks; preferences come from the file named by
     * SHARED_PREFERENCES_FILE_NAME, opened privately.
     */
    public NavigationDrawerListener(Activity activity, NavigationDrawer navDrawer) {
        this.mActivity = activity;
        this.mNavDrawer = navDrawer;
        this.mNetHelper = new NetworkingHelper(activity);
        this.mProps = DeviceInfo.getProps();
        this.mSharedPrefs = activity.getApplicationContext().getSharedPreferences(mProps.getProperty("SHARED_PREFERENCES_FILE_NAME"), Activity.MODE_PRIVATE);
    }

    /**
     * Row positions shift with configuration, and no branch handles position 0. With login support
     * and a logged-in user, rows are 1 Logout, 2 My Documents, 3 Library when there is no My
     * Account row, or 1 My Account, 2 Logout, 3 My Documents, 4 Library when there is one. A
     * logged-out user gets 1 Login, 2 My Documents, 3 Library. Without login support the rows are
     * 1 My Documents and 2 Library. Any other position only reaches the final adapter call.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
        Log.d(getClass().getSimpleName(), "onItemClick");

        // A fresh handler is built on every tap and passed to whichever display action runs.
        IssueDisplayHandler issueDisplayHandler = new IssueDisplayHandler(mActivity);

        //Get a reference for the upper list
        ListView listView = mNavDrawer.getmDrawerUpperListView();

        // Any value other than "1" falls through to the no-login layout at the bottom.
        if (mProps.getProperty("CST_HAS_LOGIN").equals("1")) {

            // A missing preference counts as logged out.
            if(mSharedPrefs.getBoolean("isUserLoggedIn", false)) {

                // Only "0" drops the My Account row; any other value keeps it, which moves every
                // later row down by one.
                if (mProps.getProperty("CST_HAS_MY_ACCOUNT").equals("0")) {
                    if(position == 1) { //Logout
                        actionLogout();
                    } else if (position == 2) { //My Documents
                        actionShowMyDocuments(issueDisplayHandler);

                        // The checked row and the adapter item flags are set together so the list
                        // and the item data agree. Only the two content rows are toggled, so the
                        // action rows never stay checked.
                        listView.setItemChecked(2, true);
                        listView.setItemChecked(3, false);

                        mNavDrawer.getmAdapterAccountList().getItem(2).setmIsSelected(true);
                        mNavDrawer.getmAdapterAccountList().getItem(3).setmIsSelected(false);

                    } else if (position == 3) { //Library
                        actionShowLibrary(issueDisplayHandler);

                        listView.setItemChecked(2, false);
                        listView.setItemChecked(3, true);

                        mNavDrawer.getmAdapterAccountList().getItem(2).setmIsSelected(false);
                        mNavDrawer.getmAdapterAccountList().getItem(3).setmIsSelected(true);

                    }

                } else {
                    if(position == 1) { //MyAccount
                        actionShowMyAccount();

                    } else if (position == 2) { //Logout
                        actionLogout();

                    } else if (position == 3) { //My Documents
                        actionShowMyDocuments(issueDisplayHandler);

                        // Example: with the My Account row shown, tapping row 3 checks row 3 and
                        // unchecks row 4, and marks adapter item 3 selected and item 4 not
                        // selected.
                        listView.setItemChecked(3, true);
                        listView.setItemChecked(4, false);

                        mNavDrawer.getmAdapterAccountList().getItem(3).setmIsSelected(true);
                        mNavDrawer.getmAdapterAccountList().getItem(4).setmIsSelected(false);


                    } else if (position == 4) { //Library
                        actionShowLibrary(issueDisplayHandler);

                        listView.setItemChecked(3, false);
                        listView.setItemChecked(4, true);

                        mNavDrawer.getmAdapterAccountList().getItem(3).setmIsSelected(false);
                        mNavDrawer.getmAdapterAccountList().getItem(4).setmIsSelected(true);
                    }
                }

            } else {
                if(position == 1) { //Login
                    actionShowLoginDialog();

                } else if (position == 2) { //My Documents

                    actionShowMyDocuments(issueDisplayHandler);

                    listView.setItemChecked(2, true);
                    listView.setItemChecked(3, false);

                    mNavDrawer.getmAdapterAccountList().getItem(2).setmIsSelected(true);
                    mNavDrawer.getmAdapterAccountList().getItem(3).setmIsSelected(false);

                } else if (position == 3) { //Library
                    actionShowLibrary(issueDisplayHandler);

                    listView.setItemChecked(2, false);
                    listView.setItemChecked(3, true);

                    mNavDrawer.getmAdapterAccountList().getItem(2).setmIsSelected(false);
                    mNavDrawer.getmAdapterAccountList().getItem(3).setmIsSelected(true);
                }
            }

        } else {
            if (position == 1) { //Without login support the first two adapter elements are used
                //My Documents
                actionShowMyDocuments(issueDisplayHandler);

                listView.setItemChecked(1, true);
                listView.setItemChecked(2, false);

                mNavDrawer.getmAdapterAccountList().getItem(1).setmIsSelected(true);
                mNavDrawer.getmAdapterAccountList().getItem(2).setmIsSelected(false);


            } else if (position == 2) { //Library
                actionShowLibrary(issueDisplayHandler);

                listView.setItemChecked(1, false);
                listView.setItemChecked(2, true);

                mNavDrawer.getmAdapterAccountList().getItem(1).setmIsSelected(false);
                mNavDrawer.getmAdapterAccountList().getItem(2).setmIsSelected(true);

            }
        }

        // Runs after every branch, including taps that matched no row.
        mNavDrawer.getmAdapterAccountList().setNotifyOnChange(true);
    }

    /**
     * Writes isMyDocuments=false and then redisplays. apply() updates the in-memory preferences at
     * once and writes to disk later, so anything that reads the flag during displayIssues already
     * sees the new value.
     */
    private void actionShowLibrary(IssueDisplayHandler issueDisplayHandler) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean("isMyDocuments", false);
        editor.apply();
        issueDisplayHandler.displayIssues();
        // The drawer layout can be null, in which case the drawer is left as it is.
        if (mNavDrawer.getmDrawerLayout() != null) {
            mNavDrawer.getmDrawerLayout().closeDrawer(Gravity.START);
        }
    }

    /**
     * Same steps as actionShowLibrary, differing only in setting isMyDocuments to true.
     */
    private void actionShowMyDocuments(IssueDisplayHandler issueDisplayHandler) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean("isMyDocuments", true);
        editor.apply();
        issueDisplayHandler.displayIssues();
        if (mNavDrawer.getmDrawerLayout() != null) {
            mNavDrawer.getmDrawerLayout().closeDrawer(Gravity.START);
        }
    }

    /**
     * Helper that checks whether the app has overlay permission.
     * @return true if the app may draw overlays, false if the user was sent to the settings to grant it
     */
    public boolean checkDrawOverlayPermission() {
        // Check if we have permission to draw over other apps
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below Android M the method returns true without checking. On M and later, a missing
            // permission opens the system overlay settings screen for this package and returns
            // false at once. The grant is not awaited, so a later call is needed to see the new
            // state.
            if (!Settings.canDrawOverlays(mActivity)) {
                // send user to the device settings
                Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + mActivity.getPackageName()));
                mActivity.startActivity(myIntent);
                return false;
            }
        }
        return true;
    }

    /**
     * Helper that shows the login dialog and defines the actions to be performed in case of a successful login into the system.
     */
    private void actionShowLoginDialog() {
        Log.d(getClass().getSimpleName(), "actionShowLoginDialog");

        LoginDialog loginDialog = new LoginDialog();
        // Both login outcomes do the same work: a new IssueDisplayHandler restarts downloads with
        // the CST_MALL_LIBRARY_HIDE_BANNER property, passing false as the second argument.
        loginDialog.setDialogListener(new LoginDialogListener() {
            @Override
            public void onDialogLoginUser() {
                Log.d(getClass().getSimpleName(), "actionShowLoginDialog - onDialogLoginUser");

                IssueDisplayHandler issueDisplayHandler = new IssueDisplayHandler(mActivity);
                issueDisplayHandler.startDownloads(mProps.getProperty("CST_MALL_LIBRARY_HIDE_BANNER"), false);
            }

            @Override
            public void onDialogLoginDevice() {
                Log.d(getClass().getSimpleName(), "actionShowLoginDialog - onDialogLoginDevice");

                IssueDisplayHandler issueDisplayHandler = new IssueDisplayHandler(mActivity);
                issueDisplayHandler.startDownloads(mProps.getProperty("CST_MALL_LIBRARY_HIDE_BANNER"),false);
            }
        });

        //Only show the login dialog if we can overlay the device
        if (Utility.isDrawOverlayPermission(mActivity)) {
            loginDialog.show(mActivity.getFragmentManager(), LoginDialog.class.getSimpleName());
        }

        // The drawer closes whether or not the dialog was shown. Without overlay permission the
        // listener above is set but the dialog never appears.
        if (mNavDrawer.getmDrawerLayout() != null) {
            mNavDrawer.getmDrawerLayout().closeDrawer(Gravity.START);
        }
    }

    /**
     * Helper that shows the login dialog and defines the actions to be performed in case of a successful logout.
     */
    private void actionLogout() {
        Log.d(getClass().getSimpleName(), "actionLogout");
        //Logging out takes the user to the login dialog.
        actionShowLoginDialog();

        //Authenticate with empty credentials.
        AuthenticationHandler authHandler = new AuthenticationHandler(mActivity, new AuthenticationHandlerListener() {
            @Override
            public void onAuthenticationSucceed() {
                Log.d(getClass().getSimpleName(), "actionLogout - onAuthenticationSucceed");

                // On success, downloads restart the same way as after a login.
                IssueDisplayHandler issueDisplayHandler = new IssueDisplayHandler(mActivity);
                issueDisplayHandler.startDownloads(mProps.getProperty("CST_MALL_LIBRARY_HIDE_BANNER"), false);

                //Show a pop-up indicating that the logout was successful.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Posted through runOnUiThread so the toast is created on the UI thread,
                        // whichever thread delivers the callback.
                        SuperToast.create(mActivity.getApplicationContext(),
                                mActivity.getResources().getString(R.string.logout_toast_string),
                                SuperToast.Duration.LONG,
                                Style.getStyle(8, SuperToast.Animations.POPUP)).show();
                    }
                });
            }

            @Override
            public void onAuthenticationFailed() {
                // Failure is only logged, so the login dialog shown earlier stays up and no
                // downloads restart.
                Log.d(getClass().getSimpleName(), "actionLogout - onAuthenticationFailed");
            }

        });
        // Runs after the login dialog has been requested, with the listener above already
        // attached.
        authHandler.authenticate("", "");

        if (mNavDrawer.getmDrawerLayout() != null) {
            mNavDrawer.getmDrawerLayout().closeDrawer(Gravity.START);
        }
    }

    /**
     * Helper that shows the My Account web view.
     */
    private void actionShowMyAccount() {
        /* The website is only opened if there is internet connectivity */
        if (mNetHelper != null) {
            // Either Wi-Fi or mobile data is enough to continue; with neither, an error dialog is
            // shown in place of the account page.
            if (!mNetHelper.isWifiConnected() && !mNetHelper.isMobileConnected()) {
                showNoInternetConnectionDialog();
            } else {
                // open html in WebView
                NetworkUrlBuilder netBuilder = new NetworkUrlBuilder();
                // A missing publisherId or sessionId preference is passed as an empty string. The
                // locale is the default locale's toString form, for example en_US.
                String myAccountUrl = netBuilder.getShowMyAccountUrl(mSharedPrefs.getString("publisherId", ""),
                        Locale.getDefault().toString(), mSharedPrefs.getString("sessionId", ""));

                Log.d(getClass().getSimpleName(), "MyAccount Url = " + myAccountUrl);

                WebViewDialog myAccountDialog = new WebViewDialog();

                Bundle args = new Bundle();
                // WebViewDialog receives the address through its arguments, under the key url.
                args.putString("url", myAccountUrl);
                myAccountDialog.setArguments(args);

                //The contents of the web view will be shown in a dialog
                myAccountDialog.show(mActivity.getFragmentManager(), "showAccount");
            }
        }

        if (mNavDrawer.getmDrawerLayout() != null) {
            mNavDrawer.getmDrawerLayout().closeDrawer(Gravity.START);
        }
    }

    /**
     * Helper that shows a warning to the user warning them about the lack of internet connectivity.
     */
    private void showNoInternetConnectionDialog() {
        // Create the fragment and show it as a dialog.
        FragmentManager fm = mActivity.getFragmentManager();
        // Removing any fragment tagged dialog and adding the back-stack entry both belong to this
        // transaction. show(ft, tag) commits it, adding the error dialog under the tag
        // errorDialog.
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        // Create and show the dialog.
        GenericErrorDialog newFragment = GenericErrorDialog.newInstance(mActivity.getResources().getString(R.string.no_internet_connection_title),
                mActivity.getResources().getString(R.string.no_internet_connection_message));
        newFragment.show(ft, "errorDialog");
    }
}
