package com.evsalia.tabook.persistence.dbclasses;

import android.content.Context;

import com.evsalia.tabook.Interface.CustomerInterface;
import com.j256.ormlite.field.DatabaseField;

/**
 * Links a device to an issue of its library (see CustomerDocument).
 */
public class DeviceHasDocuments extends CustomerDocument {

    @DatabaseField(columnName = "device_id", foreign = true, foreignAutoRefresh = true)
    private Device device;

    /** For ORMLite. */
    public DeviceHasDocuments() {
    }

    public DeviceHasDocuments(Context context, Device device, Issue issue, double price, int hideAboButton, int hideSingleButton) {
        super(context, issue, price, hideAboButton, hideSingleButton);
        this.device = device;
    }

    @Override
    public CustomerInterface getCustomer() {
        return device;
    }

    @Override
    public void setCustomer(CustomerInterface customer) {
        this.device = (Device) customer;
    }
}
