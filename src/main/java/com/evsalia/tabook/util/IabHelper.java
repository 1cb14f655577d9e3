/*
 * Wraps the store's billing service (API version 3) behind callbacks. startSetup binds the service
 * and sets mService once connected. queryInventoryAsync and the purchase flows need that to have
 * succeeded; before it, or after dispose or a disconnect, they report billing unavailable.
 * Inventory queries run on a new thread and post their result to a main-looper Handler. A purchase
 * records its request code and listener, starts the store's buy screen and is finished by
 * handleActivityResult, which the activity must call from onActivityResult.
 */
package com.evsalia.tabook.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing through the Play Store's billing service (API version 3): set-up, inventory
 * queries, purchase flows. Every listener is called on the main thread. The receipt and its
 * signature are handed to the backend (setCredits), which checks them.
 */
public class IabHelper {

    /**
     * Store response codes; 0 is success and 3 means billing is unavailable.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * The helper's own codes are negative, so they never match the non-negative store codes above.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * Item types passed to every service call; purchases and product details are queried for both.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    private final Context mContext;
    /**
     * Bound to the main looper, so the bind-failure callback and the inventory results run on the
     * main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until the service connects, and again after a disconnect or dispose.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Set together with mPurchaseListener only when a buy screen is launched; a non-null listener
     * marks a purchase flow as open.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        // The application context is preferred, so the service binding and the stored reference do
        // not hold on to an activity; the given context is used only if it has none.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Only whether a key was given is logged; the key is not stored.
        Log.d("IabHelper", "created; public key given: " + (base64PublicKey != null && !base64PublicKey.isEmpty()));
    }

    /** Binds the store's billing service and checks that in-app billing is supported. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // With mService cleared, later queries and purchases report billing unavailable.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // Asks whether version 3 in-app billing works for this package; 0 means
                    // success and any other code, or a RemoteException (-1001), is passed on as a
                    // failed setup.
                    response = mService == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                            : mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                listener.onIabSetupFinished(new IabResult(response,
                        response == BILLING_RESPONSE_RESULT_OK ? "Setup successful" : "Error checking for billing support"));
            }
        };
        // The package is set explicitly so only the store app can answer the bind.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // If the bind is refused, the failure is posted rather than called directly, so the
        // listener still hears back later on the main thread, as it does on success.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device"));
                }
            });
        }
    }

    /**
     * Unbinds only if a binding exists; clearing the purchase listener makes a late
     * handleActivityResult return false.
     */
    public void dispose() {
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        // Owned purchases only, with no product details.
        queryInventoryAsync(false, null, listener);
    }

    /** Owned purchases, and with querySkuDetails the details of those and of moreSkus. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // Service calls block, so the work runs on its own thread and the result is posted back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    // In-app items first, then subscriptions; the first non-OK code stops the
                    // query, and the inventory keeps whatever was added so far.
                    int response = queryPurchases(inventory, ITEM_TYPE_INAPP);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        response = queryPurchases(inventory, ITEM_TYPE_SUBS);
                    }
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                        // Owned SKUs plus moreSkus without duplicates: owned [a] with moreSkus [a,
                        // b] gives [a, b].
                        ArrayList<String> skus = new ArrayList<String>(inventory.getOwnedSkus());
                        if (moreSkus != null) {
                            for (String sku : moreSkus) {
                                if (!skus.contains(sku)) {
                                    skus.add(sku);
                                }
                            }
                        }
                        // The same list is sent for both item types; details come back only for
                        // SKUs of the type asked for.
                        response = querySkuDetails(inventory, ITEM_TYPE_INAPP, skus);
                        if (response == BILLING_RESPONSE_RESULT_OK) {
                            response = querySkuDetails(inventory, ITEM_TYPE_SUBS, skus);
                        }
                    }
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful" : "Error refreshing inventory");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory");
                }
                final IabResult finalResult = result;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Reads owned purchases page by page. The first call passes a null token, and each reply's
     * continuation token fetches the next page until it is null or empty.
     */
    private int queryPurchases(Inventory inventory, String itemType) throws RemoteException, JSONException {
        if (mService == null) {
            return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
        }
        String continueToken = null;
        do {
            Bundle owned = mService.getPurchases(3, mContext.getPackageName(), itemType, continueToken);
            int response = owned.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // A missing data list adds nothing; entry i of the data list is paired with signature
            // i.
            for (int i = 0; data != null && i < data.size(); i++) {
                inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
            }
            // A token in the reply means more purchases remain to be fetched.
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continueToken != null && !continueToken.isEmpty());
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Called only after both purchase queries returned OK; an empty SKU list returns OK without
     * calling the service.
     */
    private int querySkuDetails(Inventory inventory, String itemType, ArrayList<String> skus) throws RemoteException, JSONException {
        if (skus.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle details = mService.getSkuDetails(3, mContext.getPackageName(), itemType, query);
        int response = details.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        // Each entry is parsed into SkuDetails and stored by its SKU; a missing list adds nothing.
        ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
        for (int i = 0; list != null && i < list.size(); i++) {
            inventory.addSkuDetails(new SkuDetails(list.get(i)));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Same flow for in-app products; the next method does it for subscriptions.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /** Asks the store for the buy screen; its answer arrives through handleActivityResult. */
    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                    OnIabPurchaseFinishedListener listener, String extraData) {
        // Without a service the listener fails at once and no flow is recorded.
        if (mService == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"), null);
            return;
        }
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, itemType, extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored before the buy screen starts so handleActivityResult can match the reply; a
            // second launch replaces the earlier listener.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // Starts the store's buy screen with an empty fill-in intent and no flag changes.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent"), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /** True when the result belongs to the running purchase flow, whose listener then gets it. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or with no open flow, are left to the caller.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so each flow delivers exactly one result.
        mPurchaseListener = null;
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A reply without RESPONSE_CODE counts as 0 (OK).
        int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        // A store failure with RESULT_OK, for example code 7, is passed on as 7; RESULT_CANCELED
        // becomes -1005 and any other result code becomes -1006.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            try {
                Purchase purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            } catch (JSONException | NullPointerException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data"), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item"), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled"), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response"), null);
        }
        return true;
    }
}
