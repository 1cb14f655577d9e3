/*
 * Gives the user–issue link of CustomerDocument a concrete customer: a User held as an ORMLite
 * foreign field in the user_id column. The shared price and button flags are handled by the
 * superclass constructor.
 */
package com.evsalia.tabook.persistence.dbclasses;

import android.content.Context;

import com.evsalia.tabook.Interface.CustomerInterface;
import com.j256.ormlite.field.DatabaseField;

/**
 * Links a user to an issue of its library (see CustomerDocument).
 */
public class UserHasDocuments extends CustomerDocument {

    /**
     * Only the user's id is stored; foreignAutoRefresh loads the full User on read.
     */
    @DatabaseField(columnName = "user_id", foreign = true, foreignAutoRefresh = true)
    private User user;

    /** For ORMLite. */
    public UserHasDocuments() {
    }

    public UserHasDocuments(Context context, User user, Issue issue, double price, int hideAboButton, int hideSingleButton) {
        super(context, issue, price, hideAboButton, hideSingleButton);
        this.user = user;
    }

    @Override
    public CustomerInterface getCustomer() {
        return user;
    }

    @Override
    public void setCustomer(CustomerInterface customer) {
        // The customer must be a User; any other CustomerInterface makes this cast throw
        // ClassCastException.
        this.user = (User) customer;
    }
}
