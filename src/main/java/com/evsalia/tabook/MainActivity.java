/*
 * Runs the app's main library screen. onCreate sets up the PDF library, reads the configuration
 * properties from DeviceInfo, binds the billing service and starts IabHelper setup, builds the
 * navigation drawer and tab bar, and seeds SharedPreferences with publisher, title and app values.
 * onStart either shows the login dialog or starts the issue downloads, and then handles a
 * "publicationID" extra by opening the reader or a detail page after a one-second delay. A
 * purchase restore runs from onRestorePurchases through an inventory query into restorePurchases,
 * which pages through the owned items of each type and posts them to the server. Most state lives
 * in the SharedPreferences file: onSaveInstanceState copies selected keys into the Bundle, and
 * onCreate writes them back.
 */
package com.evsalia.tabook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.vending.billing.IInAppBillingService;
import com.evsalia.tabook.Interface.CustomerHasDocumentsInterface;
import com.evsalia.tabook.communications.bgtasks.RestorePurchasesDownloader;
import com.evsalia.tabook.communications.messaging.CloudMessaging;
import com.evsalia.tabook.communications.networking.IssueDisplayHandler;
import com.evsalia.tabook.communications.networking.LifeCycleHandler;
import com.evsalia.tabook.communications.networking.NetworkUrlBuilder;
import com.evsalia.tabook.device.DeviceInfo;
import com.evsalia.tabook.listeners.LoginDialogListener;
import com.evsalia.tabook.listeners.RestorePurchasesDownloaderListener;
import com.evsalia.tabook.persistence.DatabaseSelectStatementManager;
import com.evsalia.tabook.persistence.DownloadState;
import com.evsalia.tabook.persistence.FolderStructureHelper;
import com.evsalia.tabook.persistence.dbclasses.Device;
import com.evsalia.tabook.persistence.dbclasses.Issue;
import com.evsalia.tabook.persistence.dbclasses.User;
import com.evsalia.tabook.ui.BannerFlipper;
import com.evsalia.tabook.ui.MenuSetupHelper;
import com.evsalia.tabook.ui.NavigationDrawer;
import com.evsalia.tabook.ui.dialogs.GenericErrorDialog;
import com.evsalia.tabook.ui.dialogs.LoginDialog;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;
import com.evsalia.tabook.util.IabHelper;
import com.evsalia.tabook.util.IabResult;
import com.evsalia.tabook.util.Inventory;
import com.evsalia.tabook.util.SkuDetails;
import com.evsalia.tabook.util.Utility;
import com.pdftron.pdf.PDFNet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

@SuppressLint("Registered")
public class MainActivity extends Activity {
    /**
     * Set and cleared by mServiceConn. restorePurchases calls it directly and skips the call while
     * it is null, so owned items can only be fetched after onServiceConnected has run.
     */
    private IInAppBillingService mService;
    /**
     * Drives billing setup, the inventory query and the handling of purchase activity results.
     * onDestroy disposes it and then sets it to null.
     */
    private IabHelper mIabHelper;
    /**
     * Set to false in onCreate and to true only when IabHelper setup reports success.
     * onRestorePurchases reads it to choose between querying the inventory and showing the error
     * dialog.
     */
    private Boolean mBillingAvailable;
    private SharedPreferences mSharedPrefs;
    /**
     * Configuration from DeviceInfo. Many "CST_" keys here are compared with "1" or "0" to turn
     * screen features on or off.
     */
    private Properties mProps;
    private IssueDisplayHandler mIssueDisplayHandler;
    private NavigationDrawer mNavigationDrawer;
    private BannerFlipper mBannerFlipper;
    /**
     * Self-reference for anonymous listeners and delayed runnables that need this activity as a
     * Context.
     */
    private MainActivity mActivity;
    private MenuSetupHelper mMenuHelper;
    /**
     * Built in onStart from the filtered issues of the logged-in user or of the device. It stays
     * null until a matching user or device row is found, and onStart only ever assigns it, so a
     * list from an earlier onStart stays in place.
     */
    private LinkedList<CustomerHasDocumentsInterface> mCustomerDocList;
    /**
     * Decoded banner bitmaps kept between calls to addImagesToBannerSlider, so a call with reload
     * false can rebuild the flipper without reading the disk.
     */
    private ArrayList<Bitmap> mBannersArray = new ArrayList<>();

    /**
     * Binding callback for the Play Store billing service bound in onCreate. It keeps mService in
     * step with the connection state.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    /**
     * Receives the result of queryInventoryAsync started in onRestorePurchases. On success it only
     * logs the product details, then restores "inapp" purchases and then "subs" purchases, each
     * starting from the first page with a null token.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            Log.d(getClass().getSimpleName(), "QueryInventoryFinishedListener");
            Log.d(getClass().getSimpleName(), "inv = " + inv);
            Log.d(getClass().getSimpleName(), "result = " + result);
            /**
             * Succesfully retrieved the data to in-app product list
             */
            if (!result.isFailure()) {

                // Used for logging only. The restore that follows does not depend on this list.
                List<SkuDetails> listOfItems = inv.getSkuList();
                Log.d(getClass().getSimpleName(), "listOfItems.size() = " + listOfItems.size());
                for (int i = 0; i < listOfItems.size(); i++) {
                    SkuDetails details = listOfItems.get(i);
                    Log.d(getClass().getSimpleName(), "details.getTitle() = " + details.getTitle());
                    Log.d(getClass().getSimpleName(), "details.getPrice() = " + details.getPrice());
                    Log.d(getClass().getSimpleName(), "details.getSku() = " + details.getSku());

                }
                //Restore In-app purchases
                restorePurchases("inapp", null);
                //Restore Subscriptions
                restorePurchases("subs", null);

            } else {
                Log.d(getClass().getSimpleName(), "Shop Query Failiure!");
            }

        }
    };

    /**
     * Registered in onCreate for the local action "custom-event-name". Every such broadcast
     * refreshes the login status shown in the drawer.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d("MainActivity", "BroadcastReceiver = " + context);
            mNavigationDrawer.updateLoginStatus(true);

        }
    };

    public enum ExecuteOnStart {
        REFRESH_DATABASE_DATA
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(this.getClass().getSimpleName(), "onCreate");

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("custom-event-name"));

        // The callbacks are registered on the Application, so the LifeCycleHandler sees the
        // lifecycle events of every activity in the app, not only this one.
        this.getApplication().registerActivityLifecycleCallbacks(new LifeCycleHandler());

        // DeviceInfo needs its context before DeviceInfo.getProps is called below.
        DeviceInfo.setContext(getApplicationContext());

        // Any exception from PDF setup is only logged, and onCreate goes on without the PDF
        // library.
        try {
            String pdfNetKey = "YOUR_PDFNET_LICENSE_KEY";
            PDFNet.initialize(this, R.raw.pdfnet, pdfNetKey);
            Log.v("MainActivity", "PDFTron Version: " + PDFNet.getVersion());
            PDFNet.setDefaultDiskCachingEnabled(false);
            // The in-memory viewer cache gets 150 * 1024 * 1024 = 157,286,400 bytes, and disk
            // caching is turned off on the line above.
            PDFNet.setViewerCache(150 * 1024 * 1024, false);
        } catch (Exception e) {
            Log.d("MainActivity", "onCreate - Exception = " + e);
        }

        mProps = DeviceInfo.getProps();
        // The file name comes from the properties. Every preference read and write in this class
        // goes through this instance.
        mSharedPrefs = getSharedPreferences(mProps.getProperty("SHARED_PREFERENCES_FILE_NAME"), Context.MODE_PRIVATE);
        mActivity = this;

        setContentView(R.layout.activity_main);
        // Replaces the list created at the field declaration with a new empty one, so the banner
        // cache starts empty on every create.
        mBannersArray = new ArrayList<Bitmap>();

        mBannerFlipper = new BannerFlipper(this);
        WindowManager.LayoutParams attrs = this.getWindow().getAttributes();
        // Clears only the fullscreen bit and leaves the other window flags as they were, so the
        // status bar stays visible.
        attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        this.getWindow().setAttributes(attrs);

        //Initialization of IABHelper for in-app-billing
        mIabHelper = new IabHelper(this, mProps.getProperty("CST_INAPPBILLING_LICENSE_KEY"));

        //Bind service
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Limiting the intent to the Play Store package makes it explicit, which bindService
        // requires on Android 5.0 and later.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        mBillingAvailable = false;
        // Setup finishes asynchronously. Until this callback reports success, onRestorePurchases
        // shows the error dialog instead of querying.
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d(getClass().getSimpleName(), "Problem setting up In-app Billing: " + result);
                } else {
                    Log.d(getClass().getSimpleName(), "Success at Shop Setup!");

                    mBillingAvailable = true;
                }
            }
        });

        //Populate the tabbook navigation drawer structure
        mNavigationDrawer = new NavigationDrawer(this);
        // The drawer list is filled before setUpNavDrawer wires the drawer up.
        mNavigationDrawer.populateNavDrawerList();
        mNavigationDrawer.setUpNavDrawer();

        //Populate tabbar
        mIssueDisplayHandler = new IssueDisplayHandler(this);
        mMenuHelper = new MenuSetupHelper(this, mIssueDisplayHandler);
        // The three property strings are passed unchanged to MenuSetupHelper, which decides from
        // them which tabs to create.
        String hasFeaturedProps = mProps.getProperty("CST_MALL_LIBRARY_HAS_FEATURED_BUTTON");
        String hasTopsellerProps = mProps.getProperty("CST_MALL_LIBRARY_HAS_TOPSELLER_BUTTON");
        String hasNewArrivalProps = mProps.getProperty("CST_MALL_LIBRARY_HAS_NEW_ARRIVALS_BUTTON");
        mMenuHelper.setUpNavigationTabs(this, hasFeaturedProps, hasTopsellerProps, hasNewArrivalProps);

        // The key must exist. getProperty returns null for a missing key, and calling equals on
        // null would throw. The saved topic index defaults to 0.
        if (mProps.getProperty("CST_HAS_TOPICFILTER").equals("1")) {
            mNavigationDrawer.populateTopicFilter(mSharedPrefs.getInt("filterTopicSelected", 0));
        }

        /** Store the publisher, title and app data */
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString("publisherId", mProps.getProperty("PUBLISHER_ID"));
        editor.putString("titleId", mProps.getProperty("CST_TITLE_ID"));
        // The token is reset to "0" on every create, whatever value it held before.
        editor.putString("token", "0");
        editor.putString("bundle", DeviceInfo.getBundleId());
        editor.putString("appVersion", Integer.toString(DeviceInfo.getAppVersion(getApplicationContext())));


        // After a recreation, the values saved in onSaveInstanceState are written over the stored
        // ones in the same editor before apply.
        if (savedInstanceState != null) {
            //Restore the SharedPreferences from savedInstanceState
            editor.putBoolean("isUserLoggedIn", savedInstanceState.getBoolean("userLoginState"));
            editor.putString("sessionId", savedInstanceState.getString("sessionId"));
            editor.putString("drm_salt", savedInstanceState.getString("drm_salt"));
            editor.putString("loginUsername", savedInstanceState.getString("loginUsername"));
            editor.putInt("customerId", savedInstanceState.getInt("customerId"));
            editor.putInt("filterTopicSelected", savedInstanceState.getInt("filterTopicSelected", 0));
            editor.putBoolean("isMyDocuments", savedInstanceState.getBoolean("isMyDocuments"));
            editor.putBoolean("isSendToBackground", savedInstanceState.getBoolean("isSendToBackground"));
            editor.putBoolean("isFirstRun", savedInstanceState.getBoolean("isFirstRun"));
        }
        // apply updates the in-memory values at once and writes to disk later, so the isFirstRun
        // read just below already sees a restored value.
        editor.apply();

        /** If first run, then clear all application data */
        if (mSharedPrefs.getBoolean("isFirstRun", true)) {
            // A missing isFirstRun key defaults to true. In this class the key is only ever
            // written back from a saved Bundle, where a missing value reads as false.
            Utility.clearApplicationData(this.getApplicationContext());
        }
        // initPiwik has an empty body, so this call has no effect.
        initPiwik();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        Log.d(this.getClass().getSimpleName(), "onPostCreate");
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mNavigationDrawer.getmDrawerLayout() != null) {
            // Synchronizing the toggle after onRestoreInstanceState makes the drawer indicator
            // match whether the drawer is open. It is skipped when no drawer layout exists.
            mNavigationDrawer.getmDrawerToggle().syncState();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(this.getClass().getSimpleName(), "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.main, menu);
        // MenuSetupHelper adds further buttons, based on the stored preferences, to the items
        // inflated from R.menu.main.
        mMenuHelper.addMenuButtons(mSharedPrefs, menu, this);
        return super.onCreateOptionsMenu(menu);


    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.d(this.getClass().getSimpleName(), "onPrepareOptionsMenu");
        //Hide the menu items while the navigation drawer is open
        boolean drawerOpen = mNavigationDrawer.getmDrawerLayout() != null && mNavigationDrawer.getmDrawerLayout().isDrawerOpen(mNavigationDrawer.getmDrawerRelativeLayoutWrapper());

        // drawerOpen is true only when a drawer layout exists and is open. Both filter items need
        // their property to be "1" and the drawer to be closed. Display options and search depend
        // on the drawer alone.
        String hasTitleFilterProps = mProps.getProperty("CST_HAS_TITLEFILTER");
        String hasFilterProps = mProps.getProperty("CST_HAS_FILTER");
        // Both filter keys must exist, because equals on a missing property would throw.
        if (hasTitleFilterProps.equals("1")) {
            menu.findItem(R.id.title_filter_menu).setVisible(!drawerOpen);
        } else {
            menu.findItem(R.id.title_filter_menu).setVisible(false);
        }

        if (hasFilterProps.equals("1")) {
            menu.findItem(R.id.sort_menu).setVisible(!drawerOpen);
        } else {
            menu.findItem(R.id.sort_menu).setVisible(false);
        }

        menu.findItem(R.id.display_options).setVisible(!drawerOpen);

        menu.findItem(R.id.search_action).setVisible(!drawerOpen);


        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        Log.d(this.getClass().getSimpleName(), "onStart");
        super.onStart();

        // Missing keys read as customer 0, meaning no customer, as sent to background, and as
        // logged out. This combination shows the login dialog on a first start when that feature
        // is on.
        int customerId = mSharedPrefs.getInt("customerId", 0);
        boolean isSendToBackground = mSharedPrefs.getBoolean("isSendToBackground", true);
        boolean isUserLoggedIn = mSharedPrefs.getBoolean("isUserLoggedIn", false);

        Log.d(getClass().getSimpleName(), "onStart - isSendToBackground = " + isSendToBackground);
        Log.d(getClass().getSimpleName(), "onStart - isUserLoggedIn = " + isUserLoggedIn);

        /** Open login dialog if login on start is enabled, the user has not already logged in and isSendToBackground = true */
        if (mProps.getProperty("CST_HAS_LOGIN_WHEN_STARTS").equals("1") && !isUserLoggedIn && isSendToBackground) {
            // The dialog is shown only when the property is "1", the user is not logged in and
            // isSendToBackground is true. In that case the download starts from the dialog's
            // listener instead of here.
            showLoginDialog();
        } else {
            // Downloads start at once, with false as the second argument. The login listeners pass
            // true instead.
            mIssueDisplayHandler.startDownloads(mProps.getProperty("CST_MALL_LIBRARY_HIDE_BANNER"), false);
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The extra is removed from the intent after getExtras has returned its copy, so a
            // later onStart with the same intent finds no publicationID and does not open the
            // issue a second time.
            getIntent().removeExtra("publicationID");
            String publicationId = extras.getString("publicationID");
            Log.d(getClass().getSimpleName(), "onStart - publicationID = " + publicationId);
            if (publicationId != null) {
                // An id that is not a number leaves issueID at 0, and the lookup below then runs
                // with 0.
                int issueID = 0;
                try {
                    issueID = Integer.parseInt(publicationId);

                } catch (NumberFormatException n) {
                }
                Issue issue = DatabaseSelectStatementManager.getInstance(getApplicationContext()).getIssueByIssueId(issueID);

                Log.d(getClass().getSimpleName(), "onStart - issueId = " + issue);
                if (issue != null) {

                    // A customer id of 0 skips building the list. Logged-in users get their own
                    // issues, and everyone else gets the issues of the device row for that
                    // customer.
                    if (customerId != 0) {
                        //check for login status and load the user or device issues accordingly
                        if (mSharedPrefs.getBoolean("isUserLoggedIn", false)) {
                            User user = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getUserByCustomerId(customerId);
                            if (user != null) {
                                mCustomerDocList = new LinkedList<>(DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getFilteredUserIssues(user));
                            }
                        } else {
                            Device device = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getDeviceByCustomerId(customerId);
                            if (device != null) {
                                mCustomerDocList = new LinkedList<>(DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getFilteredDeviceIssues(device));
                            }
                        }
                    }

                    // Example: publicationID "42" yields issue 42. If the list holds an entry for
                    // 42 that is DOWNLOADED with hideSingleButton 1, the reader opens. Otherwise,
                    // including when no entry matches, PublicationDetailActivity opens with issue
                    // 42.
                    final int finalIssueId = issueID;
                    // With no list, or no entry for this issue, there is no document, and the
                    // issue's detail page opens.
                    int position = mCustomerDocList == null ? -1 : getItemPositionWithIssueId(finalIssueId);
                    final CustomerHasDocumentsInterface customerDoc = position < 0 ? null : mCustomerDocList.get(position);
                    if (customerDoc != null && customerDoc.getDownloadState().equals(DownloadState.DOWNLOADED) && customerDoc.getHideSingleButton() == 1) {
                        // Handler() binds to the main looper here, because onStart runs on the
                        // main thread. Either screen is launched 1000 ms later.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(mActivity, ReaderActivity.class);
                                // The reader gets its issue and title ids from the matched entry's
                                // issue, not from the parsed extra.
                                intent.putExtra("issue_id", customerDoc.getIssue().getIssueId());
                                intent.putExtra("title_id", customerDoc.getIssue().getTitleId());
                                mActivity.startActivity(intent);
                            }
                        }, 1000);
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(mActivity, PublicationDetailActivity.class);
                                intent.putExtra("issue_id", finalIssueId);
                                // The customer id is read when the runnable runs, so a login
                                // completed during the one-second delay is picked up.
                                intent.putExtra("customer_id", mSharedPrefs.getInt("customerId", 0));
                                mActivity.startActivity(intent);
                            }
                        }, 1000);

                    }
                }
            }
        }
    }


    @Override
    public void onResume() {
        Log.d(this.getClass().getSimpleName(), "onResume");
        super.onResume();

        //Pass true in order to update the login status name
        mNavigationDrawer.updateLoginStatus(true);

        // The raw value is fetched with get, so the key must exist. Banners are shown only when
        // the value is "0", and reload false lets a non-empty cache be reused.
        if (mProps.get("CST_MALL_LIBRARY_HIDE_BANNER").equals("0")) {
            addImagesToBannerSlider(false);
        }

        /** Set up cloud messaging */
        new CloudMessaging(this, getApplicationContext(), mProps, mSharedPrefs);
    }

    @Override
    protected void onPause() {
        Log.d(this.getClass().getSimpleName(), "onPause");
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        Log.d(this.getClass().getSimpleName(), "onDestroy");
        super.onDestroy();

        // dispose releases the helper's billing connection. The field is then set to null, so no
        // later call can reuse the disposed helper.
        if (mIabHelper != null) mIabHelper.dispose();
        mIabHelper = null;

        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        // Unbinding happens only when onServiceConnected has set mService.
        if (mService != null) {
            unbindService(mServiceConn);
        }
        // Shuts down the library set up in onCreate, on every destroy, including recreation on a
        // configuration change.
        PDFNet.terminate();

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        Log.d(this.getClass().getSimpleName(), "onSaveInstanceState");
        // The Bundle key "userLoginState" carries the preference "isUserLoggedIn", and onCreate
        // maps it back. Here isSendToBackground defaults to false, while onStart reads it with a
        // default of true.
        savedInstanceState.putBoolean("userLoginState", mSharedPrefs.getBoolean("isUserLoggedIn", false));
        savedInstanceState.putString("sessionId", mSharedPrefs.getString("sessionId", ""));
        savedInstanceState.putString("drm_salt", mSharedPrefs.getString("drm_salt", ""));
        savedInstanceState.putString("loginUsername", mSharedPrefs.getString("loginUsername", ""));
        savedInstanceState.putInt("customerId", mSharedPrefs.getInt("customerId", 0));
        savedInstanceState.putInt("filterTopicSelected", mSharedPrefs.getInt("filterTopicSelected", 0));
        savedInstanceState.putBoolean("isMyDocuments", mSharedPrefs.getBoolean("isMyDocuments", false));
        savedInstanceState.putBoolean("isSendToBackground", mSharedPrefs.getBoolean("isSendToBackground", false));
        savedInstanceState.putBoolean("isFirstRun", mSharedPrefs.getBoolean("isFirstRun", false));
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(this.getClass().getSimpleName(), "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);


    }

    //In-app purchases
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(this.getClass().getSimpleName(), "onActivityResult - resultCode = " + resultCode);

        // IabHelper gets the first look at every result. Only a request it does not handle reaches
        // the base class.
        if (!mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("MainActivity", "onActivityResult handled by IABUtil.");
        }

    }

    @Override
    public void onBackPressed() {
        Log.d(this.getClass().getSimpleName(), "onBackPressed");
        // Calls finish directly instead of the default back behaviour.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(this.getClass().getSimpleName(), "onOptionsItemSelected");

        // The base result is ignored. The return value comes only from
        // MenuSetupHelper.menuActions.
        super.onOptionsItemSelected(item);

        return mMenuHelper.menuActions(item, this, mNavigationDrawer);
    }

    public void onRestorePurchases() {
        Log.d(this.getClass().getSimpleName(), "mIabHelper = " + mIabHelper);
        // The Boolean is unboxed here. It is false from onCreate until billing setup succeeds.
        if (mBillingAvailable) {

            // The query runs asynchronously, and mGotInventoryListener then starts the restore of
            // both purchase types.
            mIabHelper.queryInventoryAsync(mGotInventoryListener);

        } else {
            // Any earlier "errorDialog" fragment is removed in the same transaction, so only one
            // error dialog is shown. addToBackStack lets the back key undo the transaction.
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("errorDialog");
            if (prev != null) {
                fragmentTransaction.remove(prev);
            }
            fragmentTransaction.addToBackStack(null);
            // Open Generic Error Dialog
            GenericErrorDialog dialog = GenericErrorDialog.newInstance(getString(R.string.restore_in_app_billing_failed_title), getString(R.string.restore_in_app_billing_failed_message));
            dialog.show(fragmentTransaction, "errorDialog");
        }

    }

    private void restorePurchases(final String type, String pageToken) {
        Log.d("MainActivity", "restorePurchases - type = " + type);  //type - inapp  and  subs
        // Both keys must be present and equal to "1". Otherwise nothing is fetched and only the
        // final log line runs.
        if (mProps.get("CST_RESTORE_PURCHASES_FROM_APPSTORE").equals("1") && mProps.get("CST_SETTINGS_HAS_RESTORE_PURCHASE").equals("1")) {

            Bundle ownedItems = null;
            try {
                if (mService != null) {
                    // Billing API version 3. The type is "inapp" or "subs", and a null pageToken
                    // asks for the first page. The call is synchronous on the calling thread.
                    ownedItems = mService.getPurchases(3, getPackageName(), type, pageToken);
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // A RESPONSE_CODE of 0 means the billing call succeeded. Any other code, or a null
            // Bundle, skips the server upload.
            if (ownedItems != null && ownedItems.getInt("RESPONSE_CODE") == 0) {
                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                Log.d("MainActivity", "restorePurchases - ownedSkus = " + ownedSkus);

                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                Log.d("MainActivity", "restorePurchases - purchaseDataList = " + purchaseDataList);

                ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                Log.d("MainActivity", "restorePurchases - signatureList = " + signatureList);

                // A non-null token means more owned items remain. It is final because the success
                // callback below uses it to request the next page.
                final String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                Log.d("MainActivity", "restorePurchases - continuationToken = " + continuationToken);
                NetworkUrlBuilder networkUrlBuilder = new NetworkUrlBuilder();
                // The restore URL is built from the publisher id stored in onCreate and from the
                // current session id, which is empty when none is stored.
                final String url = networkUrlBuilder.getRestorePurchaseUrl(mSharedPrefs.getString("publisherId", ""), mSharedPrefs.getString("sessionId", ""));

                // The purchase data and signature lists are sent as their toString forms, for
                // example "[a, b]". On success with a token, the same type recurses for the next
                // page. The last "inapp" page shows a toast and refreshes the library, and the
                // last "subs" page does nothing more. Any failure shows the failure toast.
                RestorePurchasesDownloader restorePurchasesDownloader = new RestorePurchasesDownloader(new RestorePurchasesDownloaderListener() {
                    @Override
                    public void onRemoteCallSucceed(String result) {
                        Log.d("MainActivity", "restorePurchases - onRemoteCallSucceed = " + result);
                        if (continuationToken != null) {
                            restorePurchases(type, continuationToken);
                        } else if (type.equals("inapp")) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    /**Show the restore purchases succesfull message*/
                                    SuperToast.create(mActivity, getResources().getString(R.string.restore_purchases_succed), SuperToast.Duration.LONG, Style.getStyle(8, SuperToast.Animations.POPUP)).show();

                                    // Refresh Mall Library
                                    mIssueDisplayHandler.startDownloads(mProps.getProperty("CST_MALL_LIBRARY_HIDE_BANNER"), false);
                                }

                            });

                        }
                    }

                    @Override
                    public void onRemoteCallFailed(String errMessage) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                /** Show the restore purchases failed message */
                                SuperToast.create(mActivity, getResources().getString(R.string.restore_purchases_failed), SuperToast.Duration.LONG, Style.getStyle(8, SuperToast.Animations.POPUP)).show();
                            }
                        });
                    }
                }, url, purchaseDataList.toString(), signatureList.toString());
                // Both callbacks route their UI work through runOnUiThread, so they work whichever
                // thread delivers them.
                restorePurchasesDownloader.run();

            }
        }
        Log.d("MainActivity", "restorePurchases - Finished");

    }

    /**
     * Returns true before Android M, or when overlay drawing is already allowed. Otherwise it
     * opens the system settings page for this package and returns false.
     */
    public boolean checkDrawOverlayPermission() {
        /* below Android M no permission is needed to draw over other apps */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else if (!Settings.canDrawOverlays(mActivity)) {
            /* if not granted construct intent to request permission */
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + mActivity.getPackageName()));
            /* request permission via start activity */
            mActivity.startActivity(intent);
            // Returns false right after launching the settings screen, before the user has chosen,
            // so callers must check again later.
            return false;
        }
        return true;
    }

    /**
     * Shows the login dialog.
     */
    private void showLoginDialog() {

        Log.d(this.getClass().getSimpleName(), "showLoginDialog");
        // An already visible login dialog is dismissed first, so only one is on screen.
        if (getFragmentManager().findFragmentByTag(LoginDialog.class.getSimpleName()) != null) {
            ((LoginDialog) getFragmentManager().findFragmentByTag(LoginDialog.class.getSimpleName())).getDialog().dismiss();
        }

        // Present the login dialog fragment
        LoginDialog loginDialog = new LoginDialog();
        // Both a user login and a device login restart the downloads with true as the second
        // argument.
        LoginDialogListener loginDialogListener = new LoginDialogListener() {
            @Override
            public void onDialogLoginUser() {
                // Refresh Mall library
                mIssueDisplayHandler.startDownloads(mProps.getProperty("CST_MALL_LIBRARY_HIDE_BANNER"), true);
            }

            @Override
            public void onDialogLoginDevice() {
                // Refresh Mall Library
                mIssueDisplayHandler.startDownloads(mProps.getProperty("CST_MALL_LIBRARY_HIDE_BANNER"), true);
            }


        };
        loginDialog.setDialogListener(loginDialogListener);
        // When Utility.isDrawOverlayPermission is false, no dialog is shown, and the downloads
        // that would have followed a login do not start from this path.
        if (Utility.isDrawOverlayPermission(mActivity)) {
            loginDialog.show(getFragmentManager(), LoginDialog.class.getSimpleName());
        }


    }

    /**
     * Add banner images into the banner flipper, from memory or from disk
     */
    public void addImagesToBannerSlider(Boolean reload) {
        Log.d(this.getClass().getSimpleName(), "addImagesToBannerSlider");

        // Without this layout the method does nothing except log.
        FrameLayout bannerLayout = (FrameLayout) findViewById(R.id.banner_view_flipper);

        if (bannerLayout != null) {
            // applyDimension converts the dp values to pixels, e.g. 600 and 1440 px at density 2.0.
            final int landscapeMarginDp = 300;
            final int landscapeMinWidthDp = 720;
            float landscapeMarginPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, landscapeMarginDp, getResources().getDisplayMetrics());
            float landscapeMinWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, landscapeMinWidthDp, getResources().getDisplayMetrics());

            // The display size in pixels, compared against the converted minimum width and used as
            // the target banner width.
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            Log.d(this.getClass().getSimpleName(), "addImagesToBannerSlider - mBannersArray = " + mBannersArray);

            // The memory path needs a non-empty cache and reload false. Otherwise the banners are
            // read from disk.
            if (mBannersArray != null && mBannersArray.size() >= 1 && !reload) {
                Log.d(this.getClass().getSimpleName(), "addImagesToBannerSlider - Load banners from memory");

                // One new flipper takes all cached banners and replaces the old one in the layout.
                if (mBannerFlipper != null) {
                    // The old flipper's listener and flipping are stopped before it is replaced,
                    // so they do not keep running.
                    mBannerFlipper.stopListener();
                    mBannerFlipper.stopFlipping();
                    mBannerFlipper = new BannerFlipper(MainActivity.this);
                }
                bannerLayout.removeAllViews();
                for (int i = 0; i < mBannersArray.size(); i++) {
                    final Bitmap bitmap = mBannersArray.get(i);
                    if (bitmap != null) {
                        float divisionResult;
                        //If the device is wide enough and in landscape mode
                        if (size.x >= landscapeMinWidthPx && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            Log.d(this.getClass().getSimpleName(), "If entered with landscapeMinWidthPx = " + landscapeMinWidthPx);
                            // The banner is sized to the display width minus the margin. For
                            // example, at 2560 px wide with a 600 px margin, a 980 px bitmap gives
                            // 980 / 1960 = 0.5, so it is scaled up to 1960 px.
                            divisionResult = ((bitmap.getWidth() / (size.x - landscapeMarginPx)));
                        }
                        //otherwise use the full display width
                        else {
                            Log.d(this.getClass().getSimpleName(), "Else entered with landscapeMinWidthPx = " + landscapeMinWidthPx);
                            // For example, a 2160×540 bitmap on a 1080 px wide display gives 2.0
                            // and becomes 1080×270. Dividing both sides by the same factor keeps
                            // the aspect ratio.
                            divisionResult = (((float) bitmap.getWidth() / (size.x)));
                        }

                        ImageView bannerImage = new ImageView(getApplicationContext());

                        // Passing false turns off bilinear filtering for the resize.
                        bannerImage.setImageBitmap(Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / divisionResult), (int) (bitmap.getHeight() / divisionResult), false));
                        mBannerFlipper.addView(bannerImage);

                    }
                    mBannerFlipper.startFlipping();

                }
                mBannerFlipper.startListener();
                bannerLayout.addView(mBannerFlipper);


            } else {
                // Each subdirectory of the banner root holds one banner. Within it, the last
                // ".png" in listFiles order is used.
                Log.d(this.getClass().getSimpleName(), "addImagesToBannerSlider - Load banners from disk");
                try {

                    File directory = FolderStructureHelper.getInstance().getBannerRootDirectory(this.getApplicationContext());
                    File[] files = directory.listFiles();

                    if (mBannerFlipper != null) {
                        mBannerFlipper.stopListener();
                        mBannerFlipper.stopFlipping();
                        mBannerFlipper = new BannerFlipper(MainActivity.this);
                        bannerLayout.removeView(mBannerFlipper);
                    }
                    bannerLayout.removeAllViews();
                    // The cache is refilled from disk. A bitmap that fails to decode is added as
                    // null and then skipped by the memory path.
                    mBannersArray = new ArrayList<>();
                    if (files != null) {
                        for (File file : files) {
                            if (file != null) {
                                File image = null;
                                if (file.listFiles() != null) {
                                    for (File imageFile : file.listFiles()) {
                                        if (imageFile != null && imageFile.getName().endsWith(".png")) {
                                            Log.d(getClass().getSimpleName(), "image = " + imageFile);
                                            image = imageFile;
                                        }
                                    }
                                }
                                if (image != null) {
                                    float divisionResult;
                                    Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
                                    mBannersArray.add(bitmap);
                                    Log.d(this.getClass().getSimpleName(), "image.getAbsolutePath() = " + image.getAbsolutePath());
                                    if (bitmap != null) {
                                        //If the device is wide enough and in landscape mode
                                        if (size.x >= landscapeMinWidthPx && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                            Log.d(this.getClass().getSimpleName(), "If entered with landscapeMinWidthPx = " + landscapeMinWidthPx);
                                            divisionResult = ((bitmap.getWidth() / (size.x - landscapeMarginPx)));
                                        }
                                        //otherwise use the full display width
                                        else {
                                            Log.d(this.getClass().getSimpleName(), "Else entered with landscapeMinWidthPx = " + landscapeMinWidthPx);
                                            divisionResult = (((float) bitmap.getWidth() / (size.x)));
                                        }

                                        ImageView bannerImage = new ImageView(getApplicationContext());
                                        bannerImage.setImageBitmap(Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / divisionResult), (int) (bitmap.getHeight() / divisionResult), false));

                                        mBannerFlipper.addView(bannerImage);

                                    }
                                }
                            }
                        }
                        // The check counts entries in the banner root, not decoded images, so the
                        // flipper is attached even when no ".png" was found.
                        if (files.length > 0) {
                            mBannerFlipper.startFlipping();
                            mBannerFlipper.startListener();
                            bannerLayout.addView(mBannerFlipper);
                        }
                    }
                } catch (IOException e) {
                    // An IOException, such as one raised while getting the banner directory, is
                    // only printed and leaves the layout as it is at that point.
                    e.printStackTrace();
                }
            }
        }
        Log.d(this.getClass().getSimpleName(), "addImagesToBannerSlider - Finished");
    }

    private void initPiwik() {
    }

    /**
     * Returns the index of the last entry whose issue id matches. Returns -1 when nothing matches
     * or the list is empty.
     */
    private int getItemPositionWithIssueId(int issueId) {
        // mCustomerDocList must not be null, and each entry must have a non-null issue. onStart
        // checks the list before calling.
        Log.d(this.getClass().getSimpleName(), "getItemPositionWithIssueId - issueId = " + issueId);
        int position = -1;

        // The loop does not stop at the first match, so a later duplicate entry replaces an
        // earlier position.
        for (int i = 0; i < mCustomerDocList.size(); i++) {
            if (mCustomerDocList.get(i).getIssue().getIssueId() == issueId) {
                position = i;
            }
        }

        return position;
    }

}
