package com.evsalia.tabook.persistence.dbclasses;

import com.evsalia.tabook.Interface.CustomerInterface;
import com.j256.ormlite.field.DatabaseField;

/**
 * A logged-in user: the customer of an account.
 */
public class User implements CustomerInterface {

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
    @DatabaseField(columnName = "offline_hash_field")
    private String offlineLogin;
    @DatabaseField(columnName = "email")
    private String eMailAddress;
    @DatabaseField(columnName = "password")
    private String password;

    /** For ORMLite. */
    public User() {
    }

    public User(String publisherId, String uid, String offlineHash, int customerId, int deviceId, String email, String password) {
        this.publisherId = publisherId;
        this.uid = uid;
        this.offlineLogin = offlineHash;
        this.customerId = customerId;
        this.deviceId = deviceId;
        this.eMailAddress = email;
        this.password = password;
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

    public String getOfflineLogin() {
        return offlineLogin;
    }

    public void setOfflineLogin(String offlineLogin) {
        this.offlineLogin = offlineLogin;
    }

    public String geteMailAddress() {
        return eMailAddress;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String toString() {
        return "User{customer_id=" + customerId + ", device_id=" + deviceId + ", email=" + eMailAddress + "}";
    }
}
