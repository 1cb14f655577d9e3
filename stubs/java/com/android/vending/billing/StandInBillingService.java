// Stand-in for the Play Store's billing service (bound with
// com.android.vending.billing.InAppBillingService.BIND in package com.android.vending). It answers
// unpaid: billing is supported, nothing is owned, and a buy request answers that the item was
// not bought. Products are known once added (addProduct). Only test code switches it to paid
// (setPaid), where a buy goes through and the purchase is owned from then on.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInBillingService extends IInAppBillingService.Stub {

    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;

    private static boolean sPaid;
    private static final Map<String, JSONObject> sProducts = new LinkedHashMap<String, JSONObject>();
    private static final Map<String, String> sOwned = new LinkedHashMap<String, String>();

    private final Context mContext;

    public StandInBillingService(Context context) {
        mContext = context;
    }

    /** Test code only: purchases go through. */
    public static synchronized void setPaid(boolean paid) {
        sPaid = paid;
        if (!paid) {
            sOwned.clear();
        }
    }

    public static synchronized void addProduct(String sku, String type, String title, String price) {
        try {
            sProducts.put(sku, new JSONObject().put("productId", sku).put("type", type).put("title", title)
                    .put("price", price).put("description", title));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 ? RESULT_OK : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus != null) {
            for (String sku : skus) {
                JSONObject product = sProducts.get(sku);
                if (product != null && type.equals(product.optString("type"))) {
                    details.add(product.toString());
                }
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        if (!sPaid) {
            result.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
            return result;
        }
        if (sOwned.containsKey(sku)) {
            result.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
            return result;
        }
        String purchase;
        try {
            long now = System.currentTimeMillis();
            purchase = new JSONObject().put("orderId", "GPA." + now).put("packageName", packageName).put("productId", sku)
                    .put("purchaseTime", now).put("purchaseState", 0).put("developerPayload", developerPayload)
                    .put("purchaseToken", packageName + "." + sku + "." + now).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        sOwned.put(sku, purchase);
        // What the store's purchase screen hands back to onActivityResult.
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE)
                .putExtra("RESPONSE_CODE", RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", purchase)
                .putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(purchase.getBytes(), Base64.NO_WRAP));
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (Map.Entry<String, String> owned : sOwned.entrySet()) {
            JSONObject product = sProducts.get(owned.getKey());
            if (product == null || type.equals(product.optString("type"))) {
                skus.add(owned.getKey());
                data.add(owned.getValue());
                signatures.add(Base64.encodeToString(owned.getValue().getBytes(), Base64.NO_WRAP));
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }
}
