/*
 * Shows the detail screen for one issue, chosen by the "issue_id" intent extra, and carries the
 * user through getting it: buying through in-app billing, obtaining a free copy from the server,
 * subscribing, redeeming a voucher, downloading the archive and opening it in the reader. onCreate
 * loads the issue, its subscriptions and the customer-to-issue record (a user record or a device
 * record, chosen by the "isUserLoggedIn" preference), starts billing setup and fills the views;
 * the inventory query later fills mInAppBillingPrice and redraws the buttons. A purchase runs the
 * store flow, then server calls through PurchaseDownloader, then a ZipDownloader download, and
 * each step that changes the record writes it back to the database. The enabled state of the buy
 * button doubles as the "download running" flag that guards back, up, related-item clicks and the
 * other buttons.
 */
package com.evsalia.tabook;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsalia.tabook.Interface.CustomerHasDocumentsInterface;
import com.evsalia.tabook.Interface.CustomerInterface;
import com.evsalia.tabook.communications.bgtasks.PurchaseDownloader;
import com.evsalia.tabook.communications.bgtasks.ZipDownloader;
import com.evsalia.tabook.communications.networking.AuthenticationHandler;
import com.evsalia.tabook.communications.networking.NetworkUrlBuilder;
import com.evsalia.tabook.communications.networking.NetworkingHelper;
import com.evsalia.tabook.device.DeviceInfo;
import com.evsalia.tabook.device.DeviceUniqueId;
import com.evsalia.tabook.listeners.AuthenticationHandlerListener;
import com.evsalia.tabook.listeners.LoginDialogListener;
import com.evsalia.tabook.listeners.PurchaseDownloaderListener;
import com.evsalia.tabook.listeners.ZipDownloaderListener;
import com.evsalia.tabook.persistence.DatabaseCreateStatementManager;
import com.evsalia.tabook.persistence.DatabaseSelectStatementManager;
import com.evsalia.tabook.persistence.DatabaseUpdateStatementManager;
import com.evsalia.tabook.persistence.DownloadState;
import com.evsalia.tabook.persistence.dbclasses.Device;
import com.evsalia.tabook.persistence.dbclasses.DeviceHasDocuments;
import com.evsalia.tabook.persistence.dbclasses.Issue;
import com.evsalia.tabook.persistence.dbclasses.Subscription;
import com.evsalia.tabook.persistence.dbclasses.User;
import com.evsalia.tabook.persistence.dbclasses.UserHasDocuments;
import com.evsalia.tabook.ui.dialogs.GenericErrorDialog;
import com.evsalia.tabook.ui.dialogs.LoginDialog;
import com.evsalia.tabook.ui.dialogs.SubscriptionDialog;
import com.evsalia.tabook.ui.dialogs.VoucherDialog;
import com.evsalia.tabook.ui.listadapter.RelatedIssueSmallListAdapter;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;
import com.evsalia.tabook.util.IabHelper;
import com.evsalia.tabook.util.IabResult;
import com.evsalia.tabook.util.Inventory;
import com.evsalia.tabook.util.Purchase;
import com.evsalia.tabook.util.SkuDetails;
import com.evsalia.tabook.util.Utility;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Issue details activity
 */
public class PublicationDetailActivity extends Activity implements AdapterView.OnItemClickListener, SubscriptionDialog.SubscriptionDialogListener {

    /**
     * Record linking the current customer to this issue; price, download state, the two hide flags
     * and the issue itself are read from it, and changes made through its setters are saved by
     * updateCustomerHasDocuments. It is a user record or a device record depending on the login
     * state when it was loaded, and onUserLogin replaces it after a login.
     */
    private CustomerHasDocumentsInterface mCustomerHasDocuments;
    /**
     * Configuration properties; feature switches such as "CST_HAS_LOGIN" are compared with the
     * strings "1" or "0", so each key read here must exist or equals is called on null.
     */
    private Properties mProps = DeviceInfo.getProps();

    /**
     * Main action button whose label moves between open, download, buy (with the store price once
     * known) and obtain; while it is disabled, downloadingItem treats a download as running.
     */
    private Button mBuyButton;
    /**
     * Wheel shown by startsDownloadingItem and hidden again when the download succeeds or fails.
     */
    private ProgressBar mSpinningWheel;
    /**
     * Download progress bar, set through the public setProgressBarProgress and
     * setProgressBarVisibility; failedDownloading hides it and sets it back to 0.
     */
    private ProgressBar mProgressBar;

    private NetworkingHelper mNetHelper;
    /**
     * Reference to this activity for anonymous listeners, where "this" would name the listener
     * instead.
     */
    private PublicationDetailActivity mPublicationDetailActivity = this;
    private ImageView mThumbnail;
    /**
     * Either a User or a Device; every use casts it back to the concrete type chosen by the same
     * "isUserLoggedIn" preference that chose it on loading.
     */
    private CustomerInterface mCustomer;
    private SharedPreferences mSharedPrefs;
    /**
     * Customer id from shared preferences, 0 when none is stored; reread after login and passed to
     * session refresh.
     */
    private int mCustomerId;

    /**
     * Subscriptions that include this issue; their store identifiers fill the subscription dialog,
     * and a non-empty list together with the configuration flag shows the subscription button and
     * triggers billing setup.
     */
    private List<Subscription> mIssueSubscriptionList;

    /**
     * Other issues of the same title shown in the related list, without this issue; starts empty
     * so populatePublicationDetails hides the list area when related issues are switched off.
     * onItemClick indexes it by list position, so it must stay the same list the adapter holds.
     */
    private List<CustomerHasDocumentsInterface> mRelatedCustomerList = new LinkedList<CustomerHasDocumentsInterface>();

    /**
     * Billing helper created in onCreate with the license key from the configuration; setup only
     * starts for paid issues or offered subscriptions, but onActivityResult passes every result to
     * it.
     */
    private IabHelper mInAppBillingHelper;
    /**
     * InAppBilling Price
     */
    private String mInAppBillingPrice = null;
    /**
     * Set in onSubscriptionSelected before the subscription flow starts, so
     * mPurchaseFinishedListener can recognize a subscription purchase by comparing SKUs.
     */
    private String mSubscriptionSKU;
    /**
     * Raw purchase JSON taken from the last billing result intent; didObtainPaidPublication sends
     * it to the credits URL.
     */
    private String mPurchaseReceipt;
    /**
     * Signature of that purchase data, captured together with it in onActivityResult and sent
     * alongside it.
     */
    private String mDigitalSignature;

    /**
     * Public hook that moves the download progress bar to the given value; the bar stays invisible
     * unless setProgressBarVisibility has shown it.
     */
    public void setProgressBarProgress(int progress) {
        mProgressBar.setProgress(progress);
    }

    /**
     * Shows the bar only while the record's state is DOWNLOADING and removes it from the layout
     * (GONE) in every other state, so the caller must set the state before calling.
     */
    public void setProgressBarVisibility() {
        if (mCustomerHasDocuments.getDownloadState().equals(DownloadState.DOWNLOADING)) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Receives the result of a billing flow. The purchase JSON and signature are copied into
     * fields before anything else so later purchase steps can send them to the server. The result
     * is then offered to the billing helper, and only a result it does not take goes to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d("PublicationDetailActivity", "onActivityResult = " + requestCode + "," + resultCode + "," + data);


        //Retrieve JSON object PlayStore
        mPurchaseReceipt = data.getStringExtra("INAPP_PURCHASE_DATA");
        mDigitalSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        Log.d("PublicationDetailActivity", "onActivityResult - mPurchaseReceipt = " + mPurchaseReceipt);

        Log.d("PublicationDetailActivity", "onActivityResult - mDigitalSignature = " + mDigitalSignature);

        // The SKU starts empty and is only filled when the result is OK and the receipt exists; it
        // is used just for logging, and a receipt that is not valid JSON is printed and ignored.
        String sku = "";
        if (resultCode == RESULT_OK) {
            try {

                if (mPurchaseReceipt != null) {
                    JSONObject receipt = new JSONObject(mPurchaseReceipt);
                    sku = receipt.getString("productId");
                    Log.d("PublicationDetailActivity", "onActivityResult - sku = " + sku);
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // When handleActivityResult returns true the helper has taken the result; the paid-issue
        // path in didObtainPaidPublication reads mPurchaseReceipt and mDigitalSignature, which is
        // why they are stored above before this call.
        if (!mInAppBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("PublicationDetailActivity", "onActivityResult handled by IABUtil.");
            // 1001 is the request code passed by onSubscriptionSelected; paid issues use 10001 and
            // reach only the log line above.
            if (requestCode == 1001) {

                Log.d("PublicationDetailActivity", "onActivityResult handled by IABUtil. - 1001");
            }
        }

    }

    /**
     * Order matters: the layout is set before any view lookup, preferences and the billing helper
     * exist before the record is loaded, and the record must be loaded before the populate calls
     * at the end, which all read it. Elapsed time is logged in milliseconds by dividing the
     * nanosecond difference by 1000000, e.g. 45000000 ns logs 45.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.d("PublicationDetailActivity", "onCreate - Starting");
        long start = System.nanoTime();


        setContentView(R.layout.detail_view_layout);
        mProgressBar = (ProgressBar) findViewById(R.id.publication_detail_progress_bar);

        mSpinningWheel = (ProgressBar) findViewById(R.id.progress_bar);

        // Setting up all basic config
        mSharedPrefs = getSharedPreferences(mProps.getProperty("SHARED_PREFERENCES_FILE_NAME"), MODE_PRIVATE);


        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }


        String base64EncodedPublicKey = mProps.getProperty("CST_INAPPBILLING_LICENSE_KEY");
        Log.d("PublicationDetailActivity", "base64EncodedPublicKey = " + base64EncodedPublicKey);
        // The helper is created even when setup is skipped below, because onActivityResult calls
        // it on every result.
        mInAppBillingHelper = new IabHelper(this, base64EncodedPublicKey);


        // Retrieving intent data
        int mIssueId = getIntent().getIntExtra("issue_id", 0);


        // The issue id falls back to 0 when the extra is missing; the issue row is looked up first
        // and its id then used to fetch the subscriptions.
        Issue issue = DatabaseSelectStatementManager.getInstance(getApplicationContext()).getIssueByIssueId(mIssueId);
        mIssueSubscriptionList = DatabaseSelectStatementManager.getInstance(getApplicationContext()).getSubscriptionsByIssueId(issue.getIssueId());


        Log.d("PublicationDetailActivity", "Subscription Length = " + mIssueSubscriptionList.size());


        // Logs each subscription name for diagnostics only; nothing is changed.
        for (int i = 0; i < mIssueSubscriptionList.size(); i++) {
            Log.d("PublicationDetailActivity", "onCreateDialog - mIssueSubscriptionList = " + mIssueSubscriptionList.get(i).getName());
        }


        // 0 is returned when no customer id has been stored yet.
        mCustomerId = mSharedPrefs.getInt("customerId", 0);


        // The login state picks both the customer type and the record table: a User with its user
        // document, or a Device with its device document. The casts rely on each lookup returning
        // the matching class.
        if (mSharedPrefs.getBoolean("isUserLoggedIn", false)) {
            Log.d("PublicationDetailActivity", "isUser - true");
            mCustomer = DatabaseSelectStatementManager.getInstance(getApplicationContext()).getUserByCustomerId(mCustomerId);

            mCustomerHasDocuments = DatabaseSelectStatementManager.getInstance(getApplicationContext()).getUserDocument(issue, (User) mCustomer);
        } else {
            Log.d("PublicationDetailActivity", "isUser - false");
            mCustomer = DatabaseSelectStatementManager.getInstance(getApplicationContext()).getDeviceByCustomerId(mCustomerId);
            mCustomerHasDocuments = DatabaseSelectStatementManager.getInstance(getApplicationContext()).getDeviceDocument(issue, (Device) mCustomer);
        }


        // The record is dereferenced here and in all populate methods, so onCreate requires a
        // record to exist for this issue and customer.
        Log.d("PublicationDetailActivity", "mCustomerHasDocuments.getPrice() = " + mCustomerHasDocuments.getPrice());


        mBuyButton = (Button) findViewById(R.id.publication_detail_buy_button);

        // Connectivity helper kept for the click handlers, which check Wi-Fi or mobile data before
        // any network work.
        mNetHelper = new NetworkingHelper(PublicationDetailActivity.this);

        // Billing setup only starts with a connection; offline, mInAppBillingPrice stays null, the
        // buy label shows no price and a paid issue later shows the not-available dialog.
        if (mNetHelper.isWifiConnected() || mNetHelper.isMobileConnected()) {

            if (mCustomerHasDocuments != null) {
                // By Java precedence this reads (positive price AND the subscription flag is not
                // 1) OR (the subscriber-button setting is "1" AND subscriptions exist). For
                // example a paid issue with flag 0 starts setup with no subscriptions at all, and
                // a free issue with one subscription starts it when the setting is "1".
                if (mCustomerHasDocuments.getPrice() > 0 && mCustomerHasDocuments.getHideAboButton() != 1 || ((mProps.get("CST_PURCHASE_POPUP_HAS_SUBSCRIBER_BUTTON").equals("1") && (mIssueSubscriptionList != null && !mIssueSubscriptionList.isEmpty())))) {
                    // Setup finishes asynchronously; the listener logs a failure and stops there,
                    // and only a successful setup queries the inventory.
                    mInAppBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                        public void onIabSetupFinished(IabResult result) {
                            if (!result.isSuccess()) {
                                // Oh noes, there was a problem.
                                Log.d("PublicationDetailActivity", "Problem setting up In-app Billing: " + result);
                            } else {
                                Log.d("PublicationDetailActivity", "success at Shop Setup!");

                                // Only this issue's store identifier is listed, so the price
                                // lookup in mQueryFinishedListener covers this issue alone;
                                // subscription SKUs are not priced here.
                                List<String> appIdList = new ArrayList<String>();
                                appIdList.add(mCustomerHasDocuments.getIssue().getAppstoreIdentifier());
                                Log.d("PublicationDetailActivity", "mCustomerHasDocuments.getIssue().getAppstoreIdentifier() = " + mCustomerHasDocuments.getIssue().getAppstoreIdentifier());
                                Log.d("PublicationDetailActivity", "appIdList = " + appIdList);
                                Log.d("PublicationDetailActivity", "appIdList.size() = " + appIdList.size());
                                // The true flag asks the helper to fetch item details for the
                                // listed SKUs as well; the result arrives in
                                // mQueryFinishedListener.
                                mInAppBillingHelper.queryInventoryAsync(true, appIdList, mQueryFinishedListener);
                            }

                        }
                    });
                }
            }
        }

        // Related issues are loaded before populatePublicationDetails because that method hides
        // the related area whenever the list is still empty.
        if (mProps.get("CST_PURCHASE_POPUP_HAS_RELATED_ISSUES").equals("1")) {
            populateRelatedIssuesList();
        }
        populateThumbnail();
        populateIssueInfo();
        populatePublicationDetails();
        // Buttons are drawn here with no price yet; the inventory listener draws them again once
        // the store price is known.
        populateButtons();

        long finish = System.nanoTime();

        Log.d("PublicationDetailActivity", "onCreate - Finished = " + ((finish - start) / 1000000));
    }

    public void onResume() {
        Log.d("PublicationDetailActivity", "onResume");
        super.onResume();
    }

    /**
     * Writes false to "isSendToBackground" on every pause, while onDestroy writes true; apply
     * stores the change in memory at once and on disk in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();

        Log.d("PublicationDetailActivity", "onPause");
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean("isSendToBackground", false);
        editor.apply();

    }


    /**
     * Up navigation closes the screen unless a download is running, in which case downloadingItem
     * shows a dialog instead; the event counts as handled either way.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:


                if (!downloadingItem()) {
                    finish();
                }


                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Writes true to "isSendToBackground" after the superclass teardown, the opposite of onPause.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean("isSendToBackground", true);
        editor.apply();
    }

// Back key only closes the activity when nothing is downloading

    @Override
    public boolean onKeyDown(final int keyCode, final @NonNull KeyEvent event) {
        // Only the first BACK event counts, so holding the key does not open the busy dialog again
        // and again; every other key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Log.d("PublicationDetailActivity", "onKeyDown");

            if (!downloadingItem()) {
                finish();
            }


            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

// ********************* OnClick Methods ********************* //


    public void onIssueButtonClick(View v) {
        // Handler for the main button, also called with a null view by finishesDownloadingItem for
        // quick start. A downloaded issue with HideSingleButton 1 opens; otherwise a connection is
        // required, after which flag 1 downloads and any other value goes to purchase.
        Log.d("PublicationDetailActivity", "onIssueButtonClick - price = " + mInAppBillingPrice);

        // IF the issue is downloaded AND HideSingleButton = 1
        if (mCustomerHasDocuments.getDownloadState().equals(DownloadState.DOWNLOADED) && mCustomerHasDocuments.getHideSingleButton() == 1) {
            Log.d("PublicationDetailActivity", "doPurchaseProcess - Open");
            // Case download and open
            openPublication();
        } else {

            // Check if Wifi or 3G is available
            if (mNetHelper.isWifiConnected() || mNetHelper.isMobileConnected()) {
                // IF HideSingleButton = 1
                if (mCustomerHasDocuments.getHideSingleButton() == 1) {
                    // Flag 1 means the issue is already obtained, since every successful obtain
                    // path sets it, so only the download remains. It proceeds on Wi-Fi, or on
                    // mobile data when "wifiOnlyDownload" is off (default false); mobile data with
                    // the setting on shows the no-connection dialog.
                    Log.d("PublicationDetailActivity", "doPurchaseProcess - Download");
                    // Start download
                    if (mNetHelper.isWifiConnected() || !mSharedPrefs.getBoolean("wifiOnlyDownload", false)) {
                        downloadPublication();
                    } else {
                        showNoInternetConnectionDialog();
                    }
                } else {
                    // Any flag other than 1 means no successful obtain is recorded for this
                    // customer, so login and purchase come next.
                    Log.d("PublicationDetailActivity", "doPurchaseProcess - Obtain");
                    willObtainPublication();
                }
            } else {
                showNoInternetConnectionDialog();
            }
        }
    }

    /**
     * Opens the voucher dialog, first asking for a login when both login settings are "1" and no
     * user is logged in. Nothing happens while a download runs, and offline the no-connection
     * dialog appears instead.
     */
    public void onVoucherButtonClick(View v) {

        if(!downloadingItem()) {
            // Check if Wifi or 3G is available
            if (mNetHelper.isWifiConnected() || mNetHelper.isMobileConnected()) {

                // Both properties must be present in the configuration, since equals is called on
                // each value returned.
                if ((mProps.getProperty("CST_HAS_LOGIN_WHEN_REDEEM").equals("1")) && mProps.getProperty("CST_HAS_LOGIN").equals("1")) {
                    if (!mSharedPrefs.getBoolean("isUserLoggedIn", false)) {


                        LoginDialog loginDialog = new LoginDialog();

                        // Add Listener
                        loginDialog.setDialogListener(new LoginDialogListener() {

                            // After a user login the customer and record are reloaded for that
                            // user before the voucher dialog opens, so later saves go to the
                            // user's record.
                            public void onDialogLoginUser() {

                                // Refetch shared preferences credentials
                                onUserLogin();

                                VoucherDialog voucherDialog = new VoucherDialog();
                                voucherDialog.mVoucherDialogType = VoucherDialog.VoucherDialogType.VOUCHER_DIALOG_MAIN_ACTIVITY;

                                // Open Voucher Dialog
                                voucherDialog.show(getFragmentManager(), "redeemVoucher");
                            }

                            public void onDialogLoginDevice() {

                            }
                        });
                        // The login dialog only opens when Utility.isDrawOverlayPermission returns
                        // true; otherwise the click ends with nothing shown.
                        if (Utility.isDrawOverlayPermission(PublicationDetailActivity.this)) {
                            loginDialog.show(mPublicationDetailActivity.getFragmentManager(), LoginDialog.class.getSimpleName());
                        }
                    } else {
                        VoucherDialog voucherDialog = new VoucherDialog();
                        voucherDialog.mVoucherDialogType = VoucherDialog.VoucherDialogType.VOUCHER_DIALOG_MAIN_ACTIVITY;
                        // Open Voucher Dialog
                        voucherDialog.show(getFragmentManager(), "redeemVoucher");
                    }
                } else {
                    VoucherDialog voucherDialog = new VoucherDialog();
                    voucherDialog.mVoucherDialogType = VoucherDialog.VoucherDialogType.VOUCHER_DIALOG_MAIN_ACTIVITY;
                    // Open Voucher Dialog
                    voucherDialog.show(getFragmentManager(), "redeemVoucher");
                }
            } else {
                showNoInternetConnectionDialog();
            }
        }
    }


    /**
     * Returns true below API 23, where overlay permission is granted at install, and when it is
     * already granted. Otherwise it opens the system overlay settings for this package and returns
     * false at once, without waiting for the user's choice.
     */
    public boolean checkDrawOverlayPermission() {
        /** check if we already  have permission to draw over other apps */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (!Settings.canDrawOverlays(this)) {
            /** if not construct intent to request permission */
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            /** request permission via start activity */
            startActivity(intent);

            return false;
        }
        /** we already have permission */
        else {
            return true;
        }
    }

    /**
     * Collects the store identifiers of all subscriptions, in list order, into the "subscriptions"
     * argument and opens SubscriptionDialog with this activity as its listener; the user's choice
     * comes back through onSubscriptionSelected. Nothing happens while a download runs.
     */
    public void onSubscriptionButtonClick(View v) {
        if(!downloadingItem()) {
            // Check if Wifi or 3G is available
            if (mNetHelper.isWifiConnected() || mNetHelper.isMobileConnected()) {

                // An empty subscription list gives an empty array and the dialog still opens.
                String[] subscriptionAppStoreId = new String[mIssueSubscriptionList.size()];

                for (int i = 0; i < mIssueSubscriptionList.size(); i++) {
                    subscriptionAppStoreId[i] = mIssueSubscriptionList.get(i).getAppstoreIdentifier();
                }

                Bundle args = new Bundle();
                args.putStringArray("subscriptions", subscriptionAppStoreId);

                SubscriptionDialog subscription = new SubscriptionDialog();

                // Listener method
                subscription.setmSubscriptionDialogListener(this);
                // Add arguments
                subscription.setArguments(args);

                subscription.show(getFragmentManager(), "SubscriptionDialog");
            } else {
                showNoInternetConnectionDialog();
            }
        }
    }

    /**
     * Receives the inventory query. On failure the buttons are redrawn with no price; on success
     * the price text of this issue's SKU goes into mInAppBillingPrice before the redraw, which
     * both shows the price on the buy button and lets obtainPublication take the paid path.
     */
    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {

        public void onQueryInventoryFinished(IabResult result, Inventory inv) {

            Log.d("PublicationDetailActivity", "QueryInventoryFinishedListener");
            Log.d("PublicationDetailActivity", "result.getMessage = " + result.getMessage());

            if (result.isFailure()) {
                Log.d("PublicationDetailActivity", "Shop Query Failure!");

                populateButtons();
                return;
            }


            // All returned details are listed for logging only; just this issue's entry is used
            // below.
            List<SkuDetails> listOfItems = inv.getSkuList();
            Log.d("PublicationDetailActivity", "listOfItems.size() = " + listOfItems.size());

            for(SkuDetails details : listOfItems){
                Log.d("PublicationDetailActivity", "details.getTitle() = " + details.getTitle());
                Log.d("PublicationDetailActivity", "details.getPrice() = " + details.getPrice());
            }


            Log.d("PublicationDetailActivity", "inv = " + inv);

            Log.d("PublicationDetailActivity", "mCustomerHasDocuments.getIssue().getAppstoreIdentifier() = " + mCustomerHasDocuments.getIssue().getAppstoreIdentifier());

            // Issue Identifier
            SkuDetails details = inv.getSkuDetails(mCustomerHasDocuments.getIssue().getAppstoreIdentifier());

            Log.d("PublicationDetailActivity", "details = " + details);

            // A SKU missing from the inventory leaves the price null, so a paid issue later shows
            // the not-available dialog instead of starting a purchase.
            if (details != null) {
                mInAppBillingPrice = details.getPrice();
            }
            populateButtons();

        }
    };

    /**
     * Loads the cover with Picasso only when both stored cover dimensions are positive; otherwise
     * the view keeps the image from the layout. The placeholder shows while loading and on error,
     * and the image is resized to twice the stored size, e.g. 300 by 400 becomes 600 by 800.
     */
    private void populateThumbnail() {

        mThumbnail = (ImageView) findViewById(R.id.publication_detail_thumbnail);

        if (mCustomerHasDocuments != null) {

            if (mCustomerHasDocuments.getIssue().getCoverWidth() > 0 && mCustomerHasDocuments.getIssue().getCoverHeight() > 0) {
                Picasso
                        .with(getApplicationContext())
                        .load(mCustomerHasDocuments.getIssue().getCoverUrl())
                        .placeholder(R.drawable.cover_placeholder)
                        .error(R.drawable.cover_placeholder)
                        .resize((mCustomerHasDocuments.getIssue().getCoverWidth()) * 2, (mCustomerHasDocuments.getIssue().getCoverHeight()) * 2)
                        .into(mThumbnail);
            }
        }
    }

    /**
     * Builds an HTML block of label and value pairs from the string array: entry 1 labels the
     * date, 2 the author, 3 the publisher, 0 the language and 4 the page count, followed by an
     * optional ISBN. Each value is bold and followed by a break, so the array needs at least five
     * entries.
     */
    private void populateIssueInfo() {
        // Info Texts
        TextView labels = (TextView) findViewById(R.id.publication_detail_issue_info_lables);
        String[] array = getResources().getStringArray(R.array.publication_detail_issue_info_array);

        // The date part is left out when getDate returns null, which covers both the zero
        // timestamp and text that cannot be parsed.
        String date = getDate(mCustomerHasDocuments.getIssue().getStartTimestamp());

        String strPublicationDate;

        if (date != null) {
            strPublicationDate = (array[1] + "<br />" + "<strong>" + date + "</strong>" + "<br />");
        } else {
            strPublicationDate = "";
        }

        // ISBN
        String isbn = mCustomerHasDocuments.getIssue().getIsbn();

        Log.d(this.getClass().getSimpleName(), "populateIssueInfo - isbn = " + isbn);
        Log.d(this.getClass().getSimpleName(), "populateIssueInfo - mCustomerHasDocuments.getIssue() = " + mCustomerHasDocuments.getIssue());

        String strIsbn;

        // The ISBN part is left out when the stored value is empty or the word "null" in any
        // letter case.
        if (isbn.equalsIgnoreCase("null") || isbn.equalsIgnoreCase("")) {
            strIsbn = "";
        } else {
            strIsbn = ("<br />" + "ISBN:" + "<br />" + "<strong>" + isbn + "</strong>" + "<br />");
        }

        String infoHtml = strPublicationDate + (array[2] + "<br />" + "<strong>" + mCustomerHasDocuments.getIssue().getAuthor() + "</strong>" + "<br />")
                + (array[3] + "<br />" + "<strong>" + mCustomerHasDocuments.getIssue().getPublisher() + "</strong>" + "<br />")
                + (array[0] + "<br />" + "<strong>" + mCustomerHasDocuments.getIssue().getLanguage() + "</strong>" + "<br />")
                + (array[4] + "<br />" + "<strong>" + Integer.toString(mCustomerHasDocuments.getIssue().getPages()) + "</strong>" + strIsbn);

        // Html.fromHtml renders the bold and break tags; the scrolling movement method lets the
        // view scroll when the text is taller than the view.
        labels.setText(Html.fromHtml(infoHtml));
        labels.setMovementMethod(new ScrollingMovementMethod());
    }

    /**
     * Converts a "yyyy-MM-dd HH:mm:ss" timestamp to "dd.MM.yyyy", e.g. day 7 of month 3 becomes
     * "07.03." followed by the four-digit year, using the default time zone. The all-zero
     * timestamp and any text that fails to parse both give null.
     */
    @SuppressLint("SimpleDateFormat")
    private String getDate(String timestamp) {

        // The all-zero value means no date is set and is rejected before parsing is tried.
        if (!timestamp.equals("0000-00-00 00:00:00")) {
            SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            Date startTimestamp;
            try {
                startTimestamp = input.parse(timestamp);
                SimpleDateFormat output = new SimpleDateFormat("dd.MM.yyyy");
                return output.format(startTimestamp);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Fills title, teaser and scrollable description from the issue, then hides the related-issues
     * area when no related issue exists, which is also the case when related issues are switched
     * off, because the list then keeps its initial empty value.
     */
    private void populatePublicationDetails() {

        // Publication Title
        ((TextView) findViewById(R.id.publication_detail_publication_name)).setText(mCustomerHasDocuments.getIssue().getIssueName());

        // Sub Title
        ((TextView) findViewById(R.id.publication_detail_publication_teaser)).setText(mCustomerHasDocuments.getIssue().getIssueTeaser());

        // Description
        TextView description = (TextView) findViewById(R.id.publication_detail_publication_description);
        description.setText(mCustomerHasDocuments.getIssue().getIssueDescription());
        description.setMovementMethod(new ScrollingMovementMethod());

        if (mRelatedCustomerList == null || mRelatedCustomerList.isEmpty()) {
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.issues_list_placeholder);
            linearLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Same loading and filtering as populateRelatedIssuesList, then scrolls the list to the issue
     * whose id is issueToScrollTo, or to the top when none matches.
     */
    public void populateRelatedIssuesListForIssueId(int issueToScrollTo) {

        Log.d("PublicationDetailActivity", "populateRelatedIssuesListForIssueId");

        ListView listView = (ListView) findViewById(R.id.related_issues_list_view);

        // Check if user is logged in
        if (mSharedPrefs.getBoolean("isUserLoggedIn", false)) {

            // Retrieve all User Issue for related Title
            mRelatedCustomerList = new LinkedList<CustomerHasDocumentsInterface>(DatabaseSelectStatementManager.getInstance(getApplicationContext()).getRelatedUserIssues(mCustomerHasDocuments.getIssue().getTitleId(), (User) mCustomer));
        } else {
            // Retrieve all Devices Issue for related Title
            mRelatedCustomerList = new LinkedList<CustomerHasDocumentsInterface>(DatabaseSelectStatementManager.getInstance(getApplicationContext()).getRelatedDeviceIssues(mCustomerHasDocuments.getIssue().getTitleId(), (Device) mCustomer));
        }

        // The current issue is found first and removed after the loop, so the list is never
        // changed while being walked and only its first occurrence is dropped.
        int indexToRemove = -1;
        for (int i = 0; i < mRelatedCustomerList.size(); i++) {
            // Check if Issue ID is the current Issue. If yes then remove it from the list.
            if (mRelatedCustomerList.get(i).getIssue().getIssueId() == mCustomerHasDocuments.getIssue().getIssueId()) {
                indexToRemove = i;
                break;
            }
        }
        if (indexToRemove != -1) {
            mRelatedCustomerList.remove(indexToRemove);
        }

        // The adapter gets this same list object, so positions reported to onItemClick map
        // straight into mRelatedCustomerList.
        RelatedIssueSmallListAdapter listAdapter = new RelatedIssueSmallListAdapter(PublicationDetailActivity.this, mRelatedCustomerList, R.layout.list_layout_related_list);

        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
        // Selection is set after the adapter, since the position refers to the adapter's data.
        listView.setSelection(getItemPositionWithIssueId(issueToScrollTo));
    }

    /**
     * Loads the issues of the same title for the current user or device and binds them to the
     * list; wrapping the result in a new LinkedList gives this activity its own list to remove
     * from.
     */
    public void populateRelatedIssuesList() {

        Log.d("PublicationDetailActivity", "populateRelatedIssuesList");

        ListView listView = (ListView) findViewById(R.id.related_issues_list_view);

        // Check if user is logged in
        if (mSharedPrefs.getBoolean("isUserLoggedIn", false)) {

            // Retrieve all User Issue for related Title
            mRelatedCustomerList = new LinkedList<CustomerHasDocumentsInterface>(DatabaseSelectStatementManager.getInstance(getApplicationContext()).getRelatedUserIssues(mCustomerHasDocuments.getIssue().getTitleId(), (User) mCustomer));
        } else {
            // Retrieve all Devices Issue for related Title
            mRelatedCustomerList = new LinkedList<CustomerHasDocumentsInterface>(DatabaseSelectStatementManager.getInstance(getApplicationContext()).getRelatedDeviceIssues(mCustomerHasDocuments.getIssue().getTitleId(), (Device) mCustomer));
        }

        // Same removal as above: the first entry with this issue's id is found, then removed after
        // the loop ends.
        int indexToRemove = -1;
        for (int i = 0; i < mRelatedCustomerList.size(); i++) {
            // Check if Issue ID is the current Issue. If yes then remove it from the list.
            if (mRelatedCustomerList.get(i).getIssue().getIssueId() == mCustomerHasDocuments.getIssue().getIssueId()) {
                indexToRemove = i;
                break;
            }
        }
        if (indexToRemove != -1) {
            mRelatedCustomerList.remove(indexToRemove);
        }

        // The click listener is this activity, so taps reach onItemClick with a position in this
        // list.
        RelatedIssueSmallListAdapter listAdapter = new RelatedIssueSmallListAdapter(PublicationDetailActivity.this, mRelatedCustomerList, R.layout.list_layout_related_list);

        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
    }

    /**
     * Recomputes button labels and visibility from the record, the store price and the
     * configuration. It runs at creation, after the inventory query, after a subscription, after a
     * download succeeds and inside failedDownloading, reading current state each time.
     */
    private void populateButtons() {

		/* sets the button text according to the issue purchase status */

        Log.d("PublicationDetailActivity", "populateButtons - mCustomerHasDocuments.getHideAboButton() " + mCustomerHasDocuments.getHideAboButton());

        // Main button: downloaded with flag 1 reads open; flag 1 alone reads download; otherwise a
        // positive price reads buy, with a space and the store price appended once known, and any
        // other price reads obtain.
        if (mCustomerHasDocuments.getDownloadState().equals(DownloadState.DOWNLOADED) && mCustomerHasDocuments.getHideSingleButton() == 1) {
            mBuyButton.setText(getResources().getString(R.string.publication_detail_button_open));
        }

        // Case the issue has been purchased by voucher or free publication but not yet downloaded
        else if (mCustomerHasDocuments.getHideSingleButton() == 1) {
            mBuyButton.setText(getResources().getString(R.string.publication_detail_button_download));
        } else {

            if (mCustomerHasDocuments.getPrice() > 0) {

                if (mInAppBillingPrice == null) {
                    mBuyButton.setText(getResources().getString(R.string.publication_detail_button_buy));
                } else {
                    mBuyButton.setText(getResources().getString(R.string.publication_detail_button_buy) + " " + mInAppBillingPrice);
                }


            } else {
                mBuyButton.setText(getResources().getString(R.string.publication_detail_button_obtain));
            }
        }

        // Subscription button: shown when subscriptions exist, the record's flag is not 1 and the
        // setting is "1"; flag 1 turns it into a disabled "subscribed" label that is still
        // visible; in every other case it is hidden.
        if (mIssueSubscriptionList != null && !mIssueSubscriptionList.isEmpty() && mCustomerHasDocuments.getHideAboButton() != 1 && mProps.get("CST_PURCHASE_POPUP_HAS_SUBSCRIBER_BUTTON").equals("1")) {
            ((Button) findViewById(R.id.publication_detail_subscription_button)).setVisibility(View.VISIBLE);
        } else if (mCustomerHasDocuments.getHideAboButton() == 1) {
            Button subscriptionButton = ((Button) findViewById(R.id.publication_detail_subscription_button));
            subscriptionButton.setText(R.string.subscribed);
            subscriptionButton.setEnabled(false);
            subscriptionButton.setVisibility(View.VISIBLE);
        } else {
            ((Button) findViewById(R.id.publication_detail_subscription_button)).setVisibility(View.GONE);
        }


        // The voucher button is only hidden here, when the setting is "0"; any other value leaves
        // its visibility as the layout set it.
        if (mProps.get("CST_PURCHASE_POPUP_HAS_REDEEM_VOUCHER_BUTTON").equals("0")) {
            Log.d("PublicationDetailActivity", "voucher button redemmed!");
            ((Button) findViewById(R.id.publication_detail_voucher_button)).setVisibility(View.GONE);
        }
    }

    // *************** Issue Purchasing **********************//

    private void willObtainPublication() {

        // Requires a logged-in user before obtaining when both login settings are "1". The login
        // callback reloads the customer and record for the new user and then continues into
        // obtainPublication; without these settings, or when a user is already logged in, it
        // continues directly.
        Log.d("PublicationDetailActivity", "willObtainPublication");

        if ((mProps.getProperty("CST_HAS_LOGIN_WHEN_BUYING").equals("1")) && mProps.getProperty("CST_HAS_LOGIN").equals("1")) {
            if (!mSharedPrefs.getBoolean("isUserLoggedIn", false)) {

                LoginDialog loginDialog = new LoginDialog();

                // Add Listener
                loginDialog.setDialogListener(new LoginDialogListener() {

                    public void onDialogLoginUser() {
                        Log.d("PublicationDetailActivity", "willObtainPublication - onDialogLoginUser ");

                        // Refetch shared preferences credentials
                        onUserLogin();

                        // Start purchase process
                        obtainPublication();
                    }

                    public void onDialogLoginDevice() {
                        Log.d("PublicationDetailActivity", "willObtainPublication - onDialogLoginDevice");

                    }
                });

                // As on the voucher path, the login dialog only opens when
                // Utility.isDrawOverlayPermission returns true; otherwise the obtain ends here.
                if (Utility.isDrawOverlayPermission(PublicationDetailActivity.this)) {

                    // Open Login Dialog
                    loginDialog.show(getFragmentManager(), LoginDialog.class.getSimpleName());
                }
            } else {
                obtainPublication();
            }
        } else {
            obtainPublication();
        }
    }

    /**
     * Routes by price: zero or less is free and goes to the server directly. A positive price
     * needs the store price from the inventory query; when it is null, because setup failed, was
     * skipped or the SKU was not found, the not-available dialog appears.
     */
    private void obtainPublication() {
        Log.d("PublicationDetailActivity", "obtainPublication");

        if (mCustomerHasDocuments.getPrice() <= 0) {
            Log.d("PublicationDetailActivity", "obtainPublication - Free Issue");
            obtainFreePublication();
        } else {
            // Paid Issue
            if (mInAppBillingPrice != null) {
                Log.d("PublicationDetailActivity", "obtainPublication - Paid Issue");
                willObtainPaidPublication();
            } else {
                Log.d("PublicationDetailActivity", "obtainPublication - mIsInAppBillingAvailable");
                // Show issue not available
                showItemNotAvailableDialog();
            }
        }
    }


    /**
     * Asks the server to assign the issue through the purchase URL built from publisher id, device
     * id, session id and issue id. Success, or the error text "issue already purchased", sets flag
     * 1, saves the record and starts the download. "session does not exist" refreshes the session
     * and retries through obtainPublication; any other error text shows the buying error.
     */
    private void obtainFreePublication() {
        Log.d("PublicationDetailActivity", "obtainFreePublication");
        String downloadIssueUrl = (new NetworkUrlBuilder().
                getPurchaseIssueUrl(mSharedPrefs.getString("publisherId", ""),
                        DeviceUniqueId.getUniqueDeviceId(getApplicationContext()).toString(),
                        mSharedPrefs.getString("sessionId", ""),
                        Integer.toString(mCustomerHasDocuments.getIssue().getIssueId())
                ));

        try {

            PurchaseDownloader downloadPurchaseTask = new PurchaseDownloader(downloadIssueUrl, new PurchaseDownloaderListener() {

                @Override
                public void onRemoteCallSucceed(String response) {
                    mCustomerHasDocuments.setHideSingleButton(1);
                    updateCustomerHasDocuments();
                    downloadPublication();
                }

                @Override
                public void onRemoteCallFailed(String response) {
                    // Check if Issue has been purchased already

                    try {
                        // A response that is not JSON or has no "error" string only prints the
                        // exception, leaving the screen unchanged.
                        JSONObject json_data = new JSONObject(response);
                        String errorMessage = json_data.getString("error");
                        Log.d("PublicationDetailActivity", "errorMessage = " + errorMessage);
                        switch (errorMessage) {
                            case "issue already purchased":
                                mCustomerHasDocuments.setHideSingleButton(1);
                                updateCustomerHasDocuments();
                                downloadPublication();
                                break;
                            case "session does not exist":
                                // The retry reads the session id from preferences again when it
                                // rebuilds the URL; for a free issue obtainPublication leads
                                // straight back here.
                                new AuthenticationHandler(mPublicationDetailActivity, new AuthenticationHandlerListener() {

                                    public void onAuthenticationSucceed() {
                                        obtainPublication();
                                    }

                                    public void onAuthenticationFailed() {
                                        failedBuyingItem();
                                    }
                                }).refreshSessionId(mCustomerId);

                                break;
                            default:
                                failedBuyingItem();
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            downloadPurchaseTask.run();
        } catch (Exception ex) { ex.printStackTrace();}
    }

    /**
     * Starts the store purchase flow for this issue's SKU with request code 10001 and an empty
     * payload; the outcome reaches mPurchaseFinishedListener through onActivityResult.
     */
    private void willObtainPaidPublication() {
        Log.d("PublicationDetailActivity", "obtainFreePublication");
        mInAppBillingHelper.launchPurchaseFlow(this, this.mCustomerHasDocuments.getIssue().getAppstoreIdentifier(), 10001, mPurchaseFinishedListener, "");
    }

    /**
     * Confirms a paid purchase with the server in two steps. First the credits URL carries the
     * receipt and signature captured in onActivityResult plus the SKU; on success the purchase URL
     * assigns the issue and the same outcome handling as the free path follows. A failed credits
     * call shows the not-available dialog.
     */
    private void didObtainPaidPublication(Purchase purchase) {
        Log.d("PublicationDetailActivity", "obtainFreePublication");


        String url = (new NetworkUrlBuilder().getCreditsUrl(mSharedPrefs.getString("publisherId", ""),
                DeviceUniqueId.getUniqueDeviceId(getApplicationContext()).getId(),
                mSharedPrefs.getString("sessionId", ""),
                mPurchaseReceipt,
                mDigitalSignature,
                purchase.getSku()));
        Log.d("PublicationDetailActivity", "setCreditsUrl = " + url);

        try {

            PurchaseDownloader downloadTask = new PurchaseDownloader(url, new PurchaseDownloaderListener() {

                @Override
                public void onRemoteCallSucceed(String response) {
                    // The second request is built and started on the UI thread.
                    runOnUiThread(new Runnable() {
                                      public void run() {
                                          String downloadIssueUrl = (new NetworkUrlBuilder().
                                                  getPurchaseIssueUrl(mSharedPrefs.getString("publisherId", ""),
                                                          DeviceUniqueId.getUniqueDeviceId(getApplicationContext()).toString(),
                                                          mSharedPrefs.getString("sessionId", ""),
                                                          Integer.toString(mCustomerHasDocuments.getIssue().getIssueId())
                                                  ));

                                          try {

                                              PurchaseDownloader downloadPurchaseTask = new PurchaseDownloader(downloadIssueUrl, new PurchaseDownloaderListener() {

                                                  @Override
                                                  public void onRemoteCallSucceed(String response) {
                                                      mCustomerHasDocuments.setHideSingleButton(1);
                                                      updateCustomerHasDocuments();
                                                      downloadPublication();
                                                  }

                                                  @Override
                                                  public void onRemoteCallFailed(String response) {
                                                      // Check if Issue has been purchased already

                                                      try {
                                                          JSONObject json_data = new JSONObject(response);
                                                          String errorMessage = json_data.getString("error");
                                                          Log.d("PublicationDetailActivity", "errorMessage = " + errorMessage);
                                                          switch (errorMessage) {
                                                              case "issue already purchased":
                                                                  mCustomerHasDocuments.setHideSingleButton(1);
                                                                  updateCustomerHasDocuments();
                                                                  downloadPublication();

                                                                  break;
                                                              case "session does not exist":
                                                                  // Unlike the free path, a refreshed session restarts
                                                                  // at willObtainPublication, which can ask for a
                                                                  // login again before reaching obtainPublication.
                                                                  new AuthenticationHandler(mPublicationDetailActivity, new AuthenticationHandlerListener() {
                                                                      public void onAuthenticationSucceed() {
                                                                          willObtainPublication();
                                                                      }

                                                                      public void onAuthenticationFailed() {
                                                                          failedBuyingItem();
                                                                      }
                                                                  }).refreshSessionId(mCustomerId);
                                                                  break;
                                                              default:
                                                                  failedBuyingItem();
                                                                  break;
                                                          }
                                                      } catch (JSONException e) {
                                                          e.printStackTrace();
                                                      }
                                                  }
                                              });
                                              downloadPurchaseTask.run();
                                          } catch (Exception ex) { ex.printStackTrace();}

                                      }
                                  }
                    );
                }

                @Override
                public void onRemoteCallFailed(String response) {
                    showItemNotAvailableDialog();
                }
            });
            downloadTask.run();
        } catch (Exception ex) { ex.printStackTrace();}

    }

    // ********** Callback method for in-app purchases ********* //

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {

        // Handles issue and subscription purchases alike. On failure, response 7 goes to
        // obtainFreePublication to get the issue from the server, -1005 leaves the screen as it is
        // (see the note below), and any other code shows not-available. A success is routed by
        // SKU: this issue's SKU to didObtainPaidPublication, the chosen subscription SKU to the
        // credits and subscription calls, and anything else to the not-available dialog.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d("PublicationDetailActivity", "onIabPurchaseFinished result = " + result + " Purchase = " + purchase);


            if (result.isFailure()) {
                Log.d("PublicationDetailActivity", "Error purchasing = " + result);

                // Case item has been purchased
                if (result.getResponse() == 7) {
                    obtainFreePublication();
                } else if (result.getResponse() != -1005) {
                    showItemNotAvailableDialog();
                }

                // Do nothing if user cancels purchase

                return;
            } else if (purchase.getSku().equals(mCustomerHasDocuments.getIssue().getAppstoreIdentifier())) {
                Log.d("PublicationDetailActivity", "Purchase SKU equals AppstoreIdentifier");
                didObtainPaidPublication(purchase);
                return;
            } else if (purchase.getSku().equals(mSubscriptionSKU)) {
                Log.d("PublicationDetailActivity", "Purchase SKU equals Subscr. AppstoreIdentifier");

                // Subscription credits use the purchase object's own JSON and signature, not the
                // fields stored by onActivityResult.
                String url = (new NetworkUrlBuilder().getCreditsUrl(mSharedPrefs.getString("publisherId", ""),
                        DeviceUniqueId.getUniqueDeviceId(getApplicationContext()).getId(),
                        mSharedPrefs.getString("sessionId", ""),
                        purchase.getOriginalJson(),
                        purchase.getSignature(),
                        purchase.getSku()));
                Log.d("PublicationDetailActivity", "setCreditsUrl Url = " + url);

                try {
                    PurchaseDownloader setCreditsDownloaderTask = new PurchaseDownloader(url, new PurchaseDownloaderListener() {

                        @Override
                        public void onRemoteCallSucceed(String response) {

                            // Once the credits call succeeds, the subscription itself is
                            // registered on the server under mSubscriptionSKU.
                            String url = new NetworkUrlBuilder().getPurchaseSubscription(mSharedPrefs.getString("publisherId", ""),
                                    DeviceUniqueId.getUniqueDeviceId(getApplicationContext()).toString(),
                                    mSharedPrefs.getString("sessionId", ""),
                                    mSubscriptionSKU);

                            Log.d("PublicationDetailActivity", "purchase url = " + url);

                            PurchaseDownloader downloadTaskPurchaseSubscription = new PurchaseDownloader(url, new PurchaseDownloaderListener() {
                                @Override
                                public void onRemoteCallSucceed(String response) {
                                    // On success the subscription flag becomes 1 and is saved, a
                                    // data refresh is requested for the next start, the buttons
                                    // switch to the disabled "subscribed" state, the screen
                                    // finishes and a toast confirms the subscription from the UI
                                    // thread.
                                    mCustomerHasDocuments.setHideAboButton(1);
                                    updateCustomerHasDocuments();
                                    onRefreshData();
                                    populateButtons();

                                    // Finish activity
                                    finish();

                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            SuperToast.create(mPublicationDetailActivity, getResources().getString(R.string.subscription_succed), SuperToast.Duration.LONG,
                                                    Style.getStyle(8, SuperToast.Animations.POPUP)).show();
                                        }
                                    });
                                }

                                @Override
                                public void onRemoteCallFailed(String response) {

                                }
                            });
                            downloadTaskPurchaseSubscription.run();
                        }

                        @Override
                        public void onRemoteCallFailed(String response) {
                        }
                    });
                    setCreditsDownloaderTask.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {

                // A purchase whose SKU matches neither this issue nor the chosen subscription is
                // reported as not available.
                showItemNotAvailableDialog();
                return;
            }
        }
    };

    /**
     * Runs its work on the UI thread, because it changes views and is reached from server
     * callbacks. It requests a data refresh, switches the screen into downloading (disabling the
     * buy button as the busy flag), builds the download URL for this issue and starts a
     * ZipDownloader for the record.
     */
    private void downloadPublication() {
        Log.d("PublicationDetailActivity", "downloadPublication");

        runOnUiThread(new Runnable() {

            public void run() {

                onRefreshData();

                // Download has begun so change the appearance
                startsDownloadingItem();

                String downloadUrl = (new NetworkUrlBuilder().
                        getDownloadUrl(
                                mSharedPrefs.getString("publisherId", ""),
                                DeviceUniqueId.getUniqueDeviceId(getApplicationContext()).getId(),
                                mSharedPrefs.getString("sessionId", ""),
                                "generatePDFTronIssue",
                                Integer.toString(mCustomerHasDocuments.getIssue().getIssueId())
                        ));

                // On success the button reads open and finishesDownloadingItem restores the
                // screen; on failure the error dialog appears and the in-memory state goes back to
                // NOT_DOWNLOADED, which this listener does not write to the database.
                ZipDownloaderListener listener = new ZipDownloaderListener() {
                    @Override
                    public void onRemoteCallSucceed(File zipFile) {

                        // Set Mark Button Download
                        mBuyButton.setText(getResources().getString(R.string.publication_detail_button_open));

                        // The downloaded state and the cleared update flag are saved only after
                        // the file has arrived, and before the buttons (and quick start) read them.
                        mCustomerHasDocuments.setDownloadState(DownloadState.DOWNLOADED);
                        mCustomerHasDocuments.setHasUpdate(false);
                        updateCustomerHasDocuments();

                        finishesDownloadingItem();
                    }

                    @Override
                    public void onRemoteCallFailed(String error) {
                        failedDownloadingItem();

                        mCustomerHasDocuments.setDownloadState(DownloadState.NOT_DOWNLOADED);
                    }
                };

                // The task gets the record itself and this activity, plus the customer id and
                // login flag read from preferences at this moment.
                ZipDownloader downloadTask = new ZipDownloader(listener, mPublicationDetailActivity, mPublicationDetailActivity, mCustomerHasDocuments, mSharedPrefs.getInt("customerId", 0), mSharedPrefs.getBoolean("isUserLoggedIn", false), ZipDownloader.ZipDownloaderTask.PUBLICATION_DETAIL_VIEW, -1);

                downloadTask.execute(downloadUrl);
            }


        });
    }


    /**
     * Opens the reader with the issue id and title id as extras; this screen stays open beneath
     * it.
     */
    private void openPublication() {
        Intent intent = new Intent(this, ReaderActivity.class);
        intent.putExtra("issue_id", mCustomerHasDocuments.getIssue().getIssueId());
        intent.putExtra("title_id", mCustomerHasDocuments.getIssue().getTitleId());
        startActivity(intent);
    }

    /**
     * Opens the detail screen for the tapped related issue and finishes this one, so back does not
     * return here. The "customer_id" extra is passed on unchanged, 0 when absent; taps are ignored
     * while a download runs.
     */
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        if (!downloadingItem()) {
            if (mRelatedCustomerList != null && !mRelatedCustomerList.isEmpty()) {
                Intent intent = new Intent(this, PublicationDetailActivity.class);
                intent.putExtra("issue_id", mRelatedCustomerList.get(position).getIssue().getIssueId());
                intent.putExtra("customer_id", getIntent().getIntExtra("customer_id", 0));
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Dims the cover to alpha 50 of 255, shows the wheel, sets the downloading label and disables
     * the buy button, which downloadingItem reads as the busy flag. It then pins the current
     * orientation so the screen cannot rotate while the download runs.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void startsDownloadingItem() {

        // setImageAlpha exists from API 16; older versions use the ImageView setAlpha that takes
        // an int.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            mThumbnail.setImageAlpha(50);
        } else {
            mThumbnail.setAlpha(50);
        }

        mSpinningWheel.setVisibility(View.VISIBLE);
        mBuyButton.setText(getResources().getString(R.string.publication_detail_button_downloading));
        mBuyButton.setEnabled(false);

        // Lock correct orientation/screen rotation
        Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // 8 is the starting value and is kept only if the rotation matches none of the cases.
        int orientation = 8;
        // Rotation is measured from the device's natural orientation, so the current shape decides
        // the lock. For example rotation 90 with width 1280 and height 800 locks landscape, while
        // rotation 90 on a device whose natural orientation is landscape gives a taller screen and
        // locks reverse portrait.
        switch (rotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                if (width > height)
                    orientation = (rotation == Surface.ROTATION_0) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                else
                    orientation = (rotation == Surface.ROTATION_0) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;

            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                if (width > height)
                    orientation = (rotation == Surface.ROTATION_90) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                else
                    orientation = (rotation == Surface.ROTATION_90) ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            default:
                break;

        }

        // The lock holds until finishesDownloadingItem or failedDownloading sets UNSPECIFIED
        // again.
        setRequestedOrientation(orientation);
    }

    /**
     * Undoes startsDownloadingItem after a successful download: redraws the buttons, restores full
     * opacity, hides the wheel, re-enables the button and releases the orientation lock. With
     * quick start set to "1" it then calls onIssueButtonClick, which now sees DOWNLOADED and, when
     * flag 1 is set, opens the reader.
     */
    @SuppressLint("NewApi")
    private void finishesDownloadingItem() {

        Log.d("PublicationDetailActivity", "finishesDownloadingItem");

        // Runs after the record was set to DOWNLOADED, so the redrawn label reads open.
        populateButtons();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            mThumbnail.setImageAlpha(255);
        } else {
            mThumbnail.setAlpha(255);
        }

        mSpinningWheel.setVisibility(View.GONE);
        mBuyButton.setEnabled(true);

        // Reset orientation/screen rotation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        String isQuickStartActive = mProps.getProperty("CST_HAS_QUICKSTART");

        Log.d("PublicationDetailActivity", "isQuickStartActive = " + isQuickStartActive);


        if (isQuickStartActive.equals("1")) {
            Log.d("PublicationDetailActivity", "Opening Publication");
            onIssueButtonClick(null);
        }
    }

    /**
     * Returns the index of the last related issue with the given id, since the loop does not stop
     * at a match, or 0 when none matches, which scrolls to the top.
     */
    private int getItemPositionWithIssueId(int id) {
        int position = 0;
        Log.d("PublicationDetailActivity", "setAdapterView - mIssueToScroll = " + id);

        for (int i = 0; i < mRelatedCustomerList.size(); i++) {
            // Check if Issue ID matches the given one. If yes then the list scrolls to it.
            if (mRelatedCustomerList.get(i).getIssue().getIssueId() == id) {
                position = i;
            }
        }
        return position;
    }


    /**
     * Shows the no-connection error, used both when offline and when only mobile data is available
     * while downloads are limited to Wi-Fi.
     */
    private void showNoInternetConnectionDialog() {
        GenericErrorDialog dialog = GenericErrorDialog.newInstance(getResources().getString(R.string.no_internet_connection_title),
                getResources().getString(R.string.no_internet_connection_message));
        dialog.show(getFragmentManager().beginTransaction(), "errorDialog");
    }

    /**
     * Resets the downloading screen first, then shows the buying error dialog.
     */
    private void failedBuyingItem() {
        failedDownloading();

        GenericErrorDialog dialog = GenericErrorDialog.newInstance(getString(R.string.publication_detail_button_error_title_buying),
                getString(R.string.publication_detail_button_error_description_buying));
        dialog.show(getFragmentManager().beginTransaction(), "errorDialog");
    }

    /**
     * Resets the downloading screen first, then shows the download error dialog.
     */
    private void failedDownloadingItem() {
        failedDownloading();

        GenericErrorDialog dialog = GenericErrorDialog.newInstance(getString(R.string.publication_detail_button_error_downloading_title),
                getString(R.string.publication_detail_button_error_downloading_description));
        dialog.show(getFragmentManager().beginTransaction(), "errorDialog");
    }

    /**
     * Posts the reset to the UI thread because failures arrive from network callbacks. It mirrors
     * finishesDownloadingItem but also hides the progress bar and sets it to 0, and it never
     * starts quick start.
     */
    @SuppressLint("NewApi")
    private void failedDownloading() {
        Log.d("PublicationDetailActivity", "failedDownloading");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                populateButtons();

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    mThumbnail.setImageAlpha(255);
                } else {
                    mThumbnail.setAlpha(255);
                }

                mSpinningWheel.setVisibility(View.GONE);

                mProgressBar.setVisibility(View.GONE);
                mProgressBar.setProgress(0);

                mBuyButton.setEnabled(true);

                // Reset orientation/screen rotation
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }

        });
    }

    // Check if is anything downloading
    private boolean downloadingItem() {
       // The disabled buy button is the only busy signal: startsDownloadingItem disables it and
       // success or failure enable it again. When busy a dialog explains it and true is returned,
       // so callers simply stop.
       if (!mBuyButton.isEnabled()) {
           GenericErrorDialog dialog = GenericErrorDialog.newInstance(getString(R.string.publication_detail_currently_downloading_item_title),
                   getString(R.string.publication_detail_currently_downloading_item_description));
           dialog.show(getFragmentManager().beginTransaction(), "errorDialog");
           return true;
       } else {
           return false;
       }
    }


    /**
     * Shows the not-available error, used when no store price exists, a purchase fails, the
     * credits call fails or an unexpected SKU arrives.
     */
    private void showItemNotAvailableDialog() {
        GenericErrorDialog dialog = GenericErrorDialog.newInstance(getResources().getString(R.string.publication_detail_button_error_not_available_title),
                getResources().getString(R.string.publication_detail_button_error_not_available_description));
        dialog.show(getFragmentManager().beginTransaction(), "errorDialog");
    }

    /**
     * Called by SubscriptionDialog with the chosen SKU. The SKU is stored before the flow starts
     * because mPurchaseFinishedListener compares against it, and request code 1001 is the one
     * onActivityResult logs specially.
     */
    @Override
    public void onSubscriptionSelected(String subscriptionSku) {
        // Set Purchased Subscription

        Log.d("PublicationDetailActivity", "onSubscriptionSelected");

        this.mSubscriptionSKU = subscriptionSku;
        mInAppBillingHelper.launchSubscriptionPurchaseFlow(this, subscriptionSku, 1001, mPurchaseFinishedListener, "");
    }

    /**
     * Saves the record to the table matching both the login state and the record's exact class. If
     * they disagree, for example a device record while a user is now logged in, nothing is
     * written.
     */
    private void updateCustomerHasDocuments() {
        Log.d("PublicationDetailActivity", "updateCustomerHasDocuments");

        // Check if user is logged in
        if (mSharedPrefs.getBoolean("isUserLoggedIn", false)) {

            if (mCustomerHasDocuments.getClass().equals(UserHasDocuments.class)) {
                Log.d("PublicationDetailActivity", "updateCustomerHasDocuments - Update User");
                DatabaseUpdateStatementManager.getInstance(getApplicationContext()).updateUserHasDocument((UserHasDocuments) mCustomerHasDocuments);
            }

        } else {

            if (mCustomerHasDocuments.getClass().equals(DeviceHasDocuments.class)) {
                Log.d("PublicationDetailActivity", "updateCustomerHasDocuments - Update Device");
                DatabaseUpdateStatementManager.getInstance(getApplicationContext()).updateDeviceHasDocument((DeviceHasDocuments) mCustomerHasDocuments);
            }

        }
    }

    // Needed to update the UI object by user login choice
    private void onUserLogin() {
        // Requests a data refresh for the next start, then reloads the customer id, the issue and
        // the record for the new login state. A logged-in user without a record for this issue
        // gets one created with the values 0.0, 0 and 0 and then read back, so later saves have a
        // record to update.
        onRefreshData();

        mCustomerId = mSharedPrefs.getInt("customerId", 0);

        // Retrieving intent data
        int mIssueId = getIntent().getIntExtra("issue_id", 0);

        Issue issue = DatabaseSelectStatementManager.getInstance(getApplicationContext()).getIssueByIssueId(mIssueId);

        if (mSharedPrefs.getBoolean("isUserLoggedIn", false)) {
            Log.d("PublicationDetailActivity", "isUser - true");
            mCustomer = DatabaseSelectStatementManager.getInstance(getApplicationContext()).getUserByCustomerId(mCustomerId);

            mCustomerHasDocuments = DatabaseSelectStatementManager.getInstance(getApplicationContext()).getUserDocument(issue, (User) mCustomer);

            // Create/Add Issue to the user document if not already yet set

            if (mCustomerHasDocuments == null) {
                DatabaseCreateStatementManager.getInstance(getApplicationContext()).createNewUserToIssueRelation((User) mCustomer, issue, 0.0, 0, 0);
                mCustomerHasDocuments = DatabaseSelectStatementManager.getInstance(getApplicationContext()).getUserDocument(issue, (User) mCustomer);
            }
        } else {
            Log.d("PublicationDetailActivity", "isUser - false");
            mCustomer = DatabaseSelectStatementManager.getInstance(getApplicationContext()).getDeviceByCustomerId(mCustomerId);
            mCustomerHasDocuments = DatabaseSelectStatementManager.getInstance(getApplicationContext()).getDeviceDocument(issue, (Device) mCustomer);
        }
    }

    /**
     * Stores REFRESH_DATABASE_DATA, as the enum's string form, under "ExecuteOnStart"; this screen
     * only writes the request and reads the key nowhere.
     */
    private void onRefreshData() {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString("ExecuteOnStart", MainActivity.ExecuteOnStart.REFRESH_DATABASE_DATA.toString());
        editor.apply();
    }

}
