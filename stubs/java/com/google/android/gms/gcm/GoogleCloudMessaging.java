// Stand-in for Google Play services' push client (com.google.android.gms.gcm), which cannot be
// had here. register gives this app and sender a registration id of their own (the same each
// time); messages arrive as com.google.android.c2dm.intent.RECEIVE broadcasts.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update((mContext.getPackageName() + ":" + senderIds[0]).getBytes("UTF-8"));
            return "APA91b" + String.format("%064x", new BigInteger(1, digest.digest()));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** The message_type extra, or a plain message when it has none. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
