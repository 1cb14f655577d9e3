package com.evsalia.tabook.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The publication password rule: the backend encrypts each issue's PDF with the password made
 * here from the same four inputs.
 */
public class Security {

    private Security() {
    }

    /**
     * MD5 hex (32 characters) of publisher id, issue id, update timestamp and the session's DRM
     * salt, joined with "|".
     */
    public static String generateDRMPassword(String publisherId, String issueId, String updateTs, String drmSalt) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update((publisherId + "|" + issueId + "|" + updateTs + "|" + drmSalt).getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, md.digest()));
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
