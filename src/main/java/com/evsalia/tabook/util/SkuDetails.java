/*
 * Parses one store product JSON in the constructor into three fixed text fields. Malformed JSON
 * throws JSONException, and a missing productId, title or price is stored as an empty string, not
 * null.
 */
package com.evsalia.tabook.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product of the store: id, title and price as text.
 */
public class SkuDetails {

    private final String mSku;
    private final String mTitle;
    private final String mPrice;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.optString("productId");
        mTitle = o.optString("title");
        mPrice = o.optString("price");
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPrice() {
        return mPrice;
    }
}
