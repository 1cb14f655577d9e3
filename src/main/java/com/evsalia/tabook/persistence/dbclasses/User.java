/*
 * Adds an offline login hash, an e-mail address and a password to the customer data of
 * CustomerRecord and maps them to database columns through ORMLite. The full constructor passes
 * publisher id, uid, customer id and device id up to the superclass and keeps the rest here.
 */
package com.evsalia.tabook.persistence.dbclasses;

import com.j256.ormlite.field.DatabaseField;

/**
 * A logged-in user: the customer of an account.
 */
public class User extends CustomerRecord {

    /**
     * The value named offlineHash in the constructor, stored in the offline_hash_field column.
     */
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
        super(publisherId, uid, customerId, deviceId);
        this.offlineLogin = offlineHash;
        this.eMailAddress = email;
        this.password = password;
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
        // Shows customer id, device id and e-mail only; the password and the offline hash stay out
        // of the text.
        return "User{customer_id=" + getCustomer_id() + ", device_id=" + getDevice_id() + ", email=" + eMailAddress + "}";
    }
}
