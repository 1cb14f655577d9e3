/*
 * Maps one subscription row for ORMLite: a database-generated key next to the server's
 * subscription id, a name, a price and the store's product identifier.
 */
package com.evsalia.tabook.persistence.dbclasses;

import com.j256.ormlite.field.DatabaseField;

/**
 * A subscription that issues can be bought under.
 */
public class Subscription {

    /**
     * Local row key, filled in by ORMLite on insert; it is separate from subscriptionId.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = "subscription_id")
    private String subscriptionId;
    @DatabaseField(columnName = "name")
    private String name;
    @DatabaseField(columnName = "price")
    private double price;
    @DatabaseField(columnName = "subscription_appstore_id")
    private String appstoreIdentifier;

    /** For ORMLite. */
    public Subscription() {
    }

    /**
     * The id parameter fills subscriptionId, not the generated key, which stays 0 until the row is
     * stored.
     */
    public Subscription(String id, String name, double price, String appstoreIdentifier) {
        this.subscriptionId = id;
        this.name = name;
        this.price = price;
        this.appstoreIdentifier = appstoreIdentifier;
    }

    public String getName() {
        return name;
    }

    public String getAppstoreIdentifier() {
        return appstoreIdentifier;
    }
}
