/*
 * Billing service for tests in which a buy succeeds at once. getBuyIntent records the purchase and
 * returns a pending intent whose extras are what the purchase screen would hand back, and
 * getPurchases adds every recorded purchase of the requested type to the superclass's answer. Both
 * methods are synchronized, so the shared maps are read and written under one lock.
 */
package com.evsalia.tabook;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.StandInBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** Tests only: the store stand-in switched to paid, where a buy goes through and is owned from then on. */
class PaidStore extends StandInBillingService {

    /**
     * Used only to create the pending intent.
     */
    private final Context mContext;
    /**
     * Purchase JSON keyed by SKU, in buy order; mOwnedTypes holds each SKU's item type under the
     * same key.
     */
    private final Map<String, String> mOwned = new LinkedHashMap<String, String>();
    private final Map<String, String> mOwnedTypes = new LinkedHashMap<String, String>();

    PaidStore(Context context) {
        mContext = context;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        if (mOwned.containsKey(sku)) {
            // No intent is returned, and the stored purchase stays as it was.
            result.putInt("RESPONSE_CODE", 7); // item already owned
            return result;
        }
        String purchase;
        try {
            // One timestamp feeds the order id, the purchase time and the token.
            long now = System.currentTimeMillis();
            purchase = new JSONObject().put("orderId", "GPA." + now).put("packageName", packageName).put("productId", sku)
                    .put("purchaseTime", now).put("purchaseState", 0).put("developerPayload", developerPayload)
                    .put("purchaseToken", packageName + "." + sku + "." + now).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // Recorded before the intent is built, so the item counts as owned even if the purchase
        // screen is never launched.
        mOwned.put(sku, purchase);
        mOwnedTypes.put(sku, type);
        // What the store's purchase screen hands back to onActivityResult.
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE)
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase)
                .putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(purchase.getBytes(), Base64.NO_WRAP));
        result.putInt("RESPONSE_CODE", 0);
        // FLAG_IMMUTABLE keeps the prepared extras as they are when the pending intent is sent.
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Starts from the superclass's answer and appends to its three lists, keeping them
        // parallel, with SKU, data and signature at the same index.
        Bundle result = super.getPurchases(apiVersion, packageName, type, continuationToken);
        for (Map.Entry<String, String> owned : mOwned.entrySet()) {
            // Only purchases bought with the requested type are listed.
            if (type.equals(mOwnedTypes.get(owned.getKey()))) {
                result.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add(owned.getKey());
                result.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(owned.getValue());
                // The signature is built the same way as in getBuyIntent, as the Base64 of the
                // purchase bytes.
                result.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add(Base64.encodeToString(owned.getValue().getBytes(), Base64.NO_WRAP));
            }
        }
        return result;
    }
}
