package com.evsalia.tabook.persistence.dbclasses;

/**
 * This device as a customer of its own (no account).
 */
public class Device extends CustomerRecord {

    /** For ORMLite. */
    public Device() {
    }

    public Device(String publisherId, String uid, int customerId, int deviceId) {
        super(publisherId, uid, customerId, deviceId);
    }
}
