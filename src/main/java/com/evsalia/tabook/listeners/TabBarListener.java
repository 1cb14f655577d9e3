/*
 * Applies the storefront tab filters when a tab is chosen. The tab is recognised by its visible
 * text, and the matching branch sets the three static flags in
 * FilterParameters.IssueFilterParameters. For a user who is not logged in, it also runs the device
 * issue query for the stored customer. Each recognised tab then has the shared IssueDisplayHandler
 * redisplay issues. Leaving or reselecting a tab does nothing.
 */
package com.evsalia.tabook.listeners;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;

import com.evsalia.tabook.R;
import com.evsalia.tabook.communications.networking.IssueDisplayHandler;
import com.evsalia.tabook.device.DeviceInfo;
import com.evsalia.tabook.persistence.DatabaseSelectStatementManager;
import com.evsalia.tabook.persistence.FilterParameters;
import com.evsalia.tabook.persistence.dbclasses.Device;

/** Listener handler class for the tabs "Featured, Top sellers, Arrivals, All" */
public class TabBarListener implements ActionBar.TabListener {
    private Context mContext;
    /**
     * Supplied by the caller; each recognised tab ends by asking it to redisplay issues.
     */
    private IssueDisplayHandler displayHandler;
    /**
     * Read on every tab selection, for isUserLoggedIn and customerId.
     */
    private SharedPreferences sharedPrefs;

    public TabBarListener(Context ctx, IssueDisplayHandler handler) {
        this.mContext = ctx;
        this.displayHandler = handler;
        // Preferences come from the file named by SHARED_PREFERENCES_FILE_NAME, opened privately,
        // so they are the same store the drawer listeners use.
        this.sharedPrefs = this.mContext.getSharedPreferences(DeviceInfo.getProps().getProperty("SHARED_PREFERENCES_FILE_NAME"), Context.MODE_PRIVATE);
    }

    /**
     * The tab text is compared with the featuredString, topsellerString, arrivalsString and
     * alleString resources; text matching none of them does nothing. Each branch leaves at most
     * one flag set to 1. For example, Top sellers gives mTopseller=1, mFeatured=0, mArrival=0, and
     * All sets all three to 0.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        if (tab.getText().equals(mContext.getResources().getString(R.string.featuredString))) {
            //Set static flags for the filter
            FilterParameters.IssueFilterParameters.mTopseller = 0;
            FilterParameters.IssueFilterParameters.mFeatured = 1;
            FilterParameters.IssueFilterParameters.mArrival = 0;

            // Only for a user who is not logged in: the device stored for customerId (customer 0
            // if the preference is missing) is looked up, and its filtered issues are queried
            // before display.
            if (!sharedPrefs.getBoolean("isUserLoggedIn", false)) {
                Device device = DatabaseSelectStatementManager.getInstance(mContext).getDeviceByCustomerId(sharedPrefs.getInt("customerId", 0));
                DatabaseSelectStatementManager.getInstance(mContext).getFilteredDeviceIssues(device);
            }
            //Display the filtered issues
            displayHandler.displayIssues();
        } else if (tab.getText().equals(mContext.getResources().getString(R.string.topsellerString))) {
            //Set static flags for the filter
            FilterParameters.IssueFilterParameters.mTopseller = 1;
            // The flags are static, so they stay in effect for any later display until another tab
            // changes them.
            FilterParameters.IssueFilterParameters.mFeatured = 0;
            FilterParameters.IssueFilterParameters.mArrival = 0;

            if (!sharedPrefs.getBoolean("isUserLoggedIn", false)) {
                Device device = DatabaseSelectStatementManager.getInstance(mContext).getDeviceByCustomerId(sharedPrefs.getInt("customerId", 0));
                DatabaseSelectStatementManager.getInstance(mContext).getFilteredDeviceIssues(device);
            }

            //Display the filtered issues
            displayHandler.displayIssues();
        } else if (tab.getText().equals(mContext.getResources().getString(R.string.arrivalsString))) {
            //Set static flags for the filter
            FilterParameters.IssueFilterParameters.mTopseller = 0;
            FilterParameters.IssueFilterParameters.mFeatured = 0;
            FilterParameters.IssueFilterParameters.mArrival = 1;

            if (!sharedPrefs.getBoolean("isUserLoggedIn", false)) {
                Device device = DatabaseSelectStatementManager.getInstance(mContext).getDeviceByCustomerId(sharedPrefs.getInt("customerId", 0));
                DatabaseSelectStatementManager.getInstance(mContext).getFilteredDeviceIssues(device);
            }

            //Display the filtered issues
            displayHandler.displayIssues();
        } else if (tab.getText().equals(mContext.getResources().getString(R.string.alleString))) {
            //Show all
            //Set static flags for the filter
            FilterParameters.IssueFilterParameters.mFeatured = 0;
            FilterParameters.IssueFilterParameters.mTopseller = 0;
            FilterParameters.IssueFilterParameters.mArrival = 0;

            if (!sharedPrefs.getBoolean("isUserLoggedIn", false)) {
                Device device = DatabaseSelectStatementManager.getInstance(mContext).getDeviceByCustomerId(sharedPrefs.getInt("customerId", 0));
                DatabaseSelectStatementManager.getInstance(mContext).getFilteredDeviceIssues(device);
            }

            //Display the filtered issues
            displayHandler.displayIssues();
        }

    }

    /**
     * Leaving a tab changes nothing; the flags stay until another tab is selected.
     */
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    /**
     * Selecting the tab that is already active does not refresh the list.
     */
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

}
