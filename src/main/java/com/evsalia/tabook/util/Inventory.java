/*
 * Collects store results in two maps keyed by SKU: the owned purchases and the product details.
 * The billing helper fills both through the package-private adders, reads the owned SKUs from
 * them, and callers read the details.
 */
package com.evsalia.tabook.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a store query found: the owned purchases and the details of the products asked for.
 */
public class Inventory {

    /**
     * LinkedHashMap keeps insertion order, so getSkuList returns details in the order they were
     * added; a repeated SKU keeps its place but takes the latest value.
     */
    private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    void addSkuDetails(SkuDetails details) {
        mSkuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }

    List<String> getOwnedSkus() {
        // Returns a copy, so the caller can extend the list without changing the map.
        return new ArrayList<String>(mPurchaseMap.keySet());
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public List<SkuDetails> getSkuList() {
        return new ArrayList<SkuDetails>(mSkuMap.values());
    }
}
