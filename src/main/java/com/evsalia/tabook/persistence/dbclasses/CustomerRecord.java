package com.evsalia.tabook.persistence.dbclasses;

import com.evsalia.tabook.Interface.CustomerInterface;
import com.j256.ormlite.field.DatabaseField;

/**
 * What User and Device share: the customer record the server's authentication answers with.
 */
public abstract class CustomerRecord implements CustomerInterface {

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = "publisher_id")
    private String publisherId;
    @DatabaseField(columnName = "u_id")
    private String uid;
    @DatabaseField(columnName = "customer_id")
    private int customerId;
    @DatabaseField(columnName = "device_id")
    private int deviceId;

    CustomerRecord() {
    }

    CustomerRecord(String publisherId, String uid, int customerId, int deviceId) {
        this.publisherId = publisherId;
        this.uid = uid;
        this.customerId = customerId;
        this.deviceId = deviceId;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getPublisher_id() {
        return publisherId;
    }

    @Override
    public void setPublisher_id(String publisherId) {
        this.publisherId = publisherId;
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public int getCustomer_id() {
        return customerId;
    }

    @Override
    public void setCustomer_id(int customerId) {
        this.customerId = customerId;
    }

    @Override
    public int getDevice_id() {
        return deviceId;
    }

    @Override
    public void setDevice_id(int deviceId) {
        this.deviceId = deviceId;
    }
}
