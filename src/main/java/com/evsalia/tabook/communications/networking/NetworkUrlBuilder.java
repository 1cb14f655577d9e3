/*
 * Builds the request URLs for the remote service from two configured prefixes, both read from the
 * properties that DeviceInfo.getProps loads. The query-style API endpoints join mBaseUrl, the
 * publisher id, a script name and a query string. The account pages (register, forgot password,
 * profile) join mAccountUrl with path segments instead. Most parameters are added exactly as the
 * caller passes them. Only the email, password, receipt and signature are form-encoded here; the
 * device values come from DeviceInfo already encoded.
 */
package com.evsalia.tabook.communications.networking;

import com.evsalia.tabook.device.DeviceInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Properties;

/**
 * Create url to service
 */
public class NetworkUrlBuilder {
    /**
     * API prefix. The publisher id is appended right after it, so any separator must already be
     * part of the configured value.
     */
    private String mBaseUrl;
    private String mAccountUrl;

    /**
     * Reads the configuration once per instance. If a key is missing, getProperty gives null and
     * each URL built from that prefix starts with the text "null".
     */
    public NetworkUrlBuilder() {
        Properties props = DeviceInfo.getProps();
        mBaseUrl = props.getProperty("CST_API_CHECK1");
        mAccountUrl = props.getProperty("LOGIN_WEBVIEW_URL");
    }

    /**
     * Encode url
     */
    private String encodeUrl(String url) {
        // A null input stays null, and concatenating it into a URL writes the text "null".
        if (url == null) {
            return null;
        }
        try {
            url = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }

    public String getAuthenticationUrl(String publisherId, String uid, String email, String password, String pushToken, String bundleIdentifier, String applicationVersion) {
        // Only email and password are encoded here. os_version, model and os_name are already
        // Uri-encoded by DeviceInfo, the screen sizes are plain integers, and connection is one of
        // "3g", "wifi" or "none".
        return mBaseUrl + publisherId + "/authenticate.php?uid=" + uid + "&email=" + encodeUrl(email) + "&password=" + encodeUrl(password)
                + "&type=android&token=" + pushToken + "&os_version=" + DeviceInfo.getDeviceOsVersion() + "&bundle_identifier=" + bundleIdentifier
                + "&app_version=" + applicationVersion + "&model=" + DeviceInfo.getDeviceType() + "&os_name=" + DeviceInfo.getDeviceOsName()
                + "&screen_width=" + DeviceInfo.getDeviceScreenWidthResolution() + "&screen_height=" + DeviceInfo.getDeviceScreenHeightResolution()
                + "&lang=" + DeviceInfo.getDeviceLanguage() + "&connection=" + DeviceInfo.getDeviceConnectionType();

    }

    public String getLibraryUrl(String publisherId, String uid, String sessionId, String titleId, String languageCode) {
        return mBaseUrl + publisherId + "/getLibrary.php?lang=" + languageCode + "&session_id=" + sessionId + "&title_id=" + titleId
                + "&uid=" + uid;
    }

    public String getMyDocumentsUrl(String publisherId, String uid, String sessionId, String titleId) {
        return mBaseUrl + publisherId + "/getPurchasedBooks.php?uid=" + uid + "&session_id=" + sessionId + "&title_id=" + titleId;
    }

    public String getTopicUrl(String publisherId, String uid, String sessionId, String languageCode) {
        return mBaseUrl + publisherId + "/getTopic.php?uid=" + uid + "&lang=" + languageCode + "&session_id=" + sessionId;
    }

    public String getTitleUrl(String publisherId, String uid, String sessionId) {
        // Example: with base "B", publisher "p", uid "u" and session "s", the result is
        // "Bp/getTitle.php?uid=u&session_id=s".
        return mBaseUrl + publisherId + "/getTitle.php?uid=" + uid + "&session_id=" + sessionId;
    }

    public String getGroupUrl(String publisherId, String uid, String sessionId) {
        return mBaseUrl + publisherId + "/getGroup.php?uid=" + uid + "&session_id=" + sessionId;
    }

    public String getLanguagesUrl(String publisherId, String uid, String sessionId, String languageCode) {
        return mBaseUrl + publisherId + "/getLanguages.php?uid=" + uid + "&session_id=" + sessionId + "&lang=" + languageCode;
    }

    public String getBannerUrl(String publisherId, String uid, String sessionId, String languageCode) {
        return mBaseUrl + publisherId + "/getBanner.php?uid=" + uid + "&session_id=" + sessionId + "&lang=" + languageCode;
    }

    public String getIssueDeletionUrl(String publisherId, String uid, String sessionId) {
        return mBaseUrl + publisherId + "/getIssueDeletion.php?uid=" + uid + "&session_id=" + sessionId;
    }

    public String getDownloadUrl(String publisherId, String uid, String sessionId, String action, String issueId) {
        // One endpoint serves several operations, chosen by the action value, which is inserted as
        // given.
        return mBaseUrl + publisherId + "/generate_api.php?uid=" + uid + "&session_id=" + sessionId + "&action=" + action
                + "&issue_id=" + issueId;
    }

    public String getCreditsUrl(String publisherId, String uid, String sessionId, String receipt, String signature, String sku) {
        // Both stay null if encoding fails, and the URL would then carry the text "null" for each
        // of them.
        String receiptEncoded = null, signatureEncoded = null;

        try {
            // These are passed straight to URLEncoder, without the null check that encodeUrl
            // performs.
            receiptEncoded = URLEncoder.encode(receipt, "utf-8");
            signatureEncoded = URLEncoder.encode(signature, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return mBaseUrl + publisherId + "/setCredits.php?uid=" + uid + "&session_id=" + sessionId
                + "&receipt=" + receiptEncoded + "&signature=" + signatureEncoded + "&store=google&identifier=" + sku;

    }

    public String getPurchaseIssueUrl(String publisherId, String uid, String sessionId, String issueId) {
        // trial is always sent as 0 from here.
        return mBaseUrl + publisherId + "/setPurchaseIssue.php?uid=" + uid + "&session_id=" + sessionId + "&trial=0&issue_id=" + issueId;
    }

    public String getPurchaseSubscription(String publisherId, String uid, String sessionId, String sku) {
        return mBaseUrl + publisherId + "/setPurchaseSubscription.php?uid=" + uid + "&session_id=" + sessionId + "&identifier=" + sku;
    }

    public String getVoucherUrl(String publisherId, String uid, String sessionId, String code) {
        return mBaseUrl + publisherId + "/setVoucher.php?uid=" + uid + "&session_id=" + sessionId + "&code=" + code;
    }

    public String getCreateAccountUrl(String publisherId, String languageCode) {
        // Path-style address on the account host, for example mAccountUrl + "p/register/lang/it/",
        // with a trailing slash.
        return mAccountUrl + publisherId + "/register/lang/" + languageCode + "/";
    }

    public String getForgotPasswordUrl(String publisherId, String languageCode) {
        return mAccountUrl + publisherId + "/forgot/lang/" + languageCode + "/";
    }

    public String getRestorePurchaseUrl(String publisherId, String sessionId) {
        return mBaseUrl + publisherId + "/setRestorePurchase.php?session_id=" + sessionId + "&store=google";
    }

    public String getShowMyAccountUrl(String publisherId, String languageCode, String sessionId) {
        // Unlike register and forgot, this path has no trailing slash, and the session id is the
        // last segment.
        return mAccountUrl + publisherId + "/profile/lang/" + languageCode + "/session_id/" + sessionId;
    }

    public String getPushTokenUrl(String publisherId, String sessionId, String registrationId) {
        return mBaseUrl + publisherId + "/setPushToken.php?session_id=" + sessionId + "&token=" +
                registrationId;
    }

    public String getAnnotationListUrl(String publisherId, String sessionId, Integer issueId, int customerId) {
        // A null Integer issueId is written as the text "null" in the query.
        return mBaseUrl + publisherId + "/getDeviceAnnotation.php?session_id=" + sessionId + "&issue_id=" + issueId + "&customer_id=" + customerId;
    }

    public String getAnnotationFileUrl(String publisherId, String sessionId, Integer issueId, int customerId, int revisionId) {
        // Same script as the list request, plus a revision number and file=1.
        return mBaseUrl + publisherId + "/getDeviceAnnotation.php?session_id=" + sessionId + "&issue_id=" + issueId + "&customer_id=" + customerId + "&revision=" + revisionId + "&file=1";
    }

    public String setAnnotationFileUrl(String publisherId, String sessionId, Integer issueId, int customerId) {
        // device_name and device_type are already Uri-encoded by DeviceInfo, so spaces in them
        // reach the query as %20.
        return mBaseUrl + publisherId + "/setDeviceAnnotation.php?session_id=" + sessionId + "&issue_id=" + issueId + "&customer_id=" + customerId + "&device_name=" + DeviceInfo.getDeviceName() + "&device_type=" + DeviceInfo.getDeviceType();
    }
}
