package com.evsalia.tabook.communications.networking;

import com.evsalia.tabook.device.DeviceInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Properties;

/**
 * Create url to service
 */
public class NetworkUrlBuilder {
    private String mBaseUrl;
    private String mAccountUrl;

    public NetworkUrlBuilder() {
        Properties props = DeviceInfo.getProps();
        mBaseUrl = props.getProperty("CST_API_CHECK1");
        mAccountUrl = props.getProperty("LOGIN_WEBVIEW_URL");
    }

    /**
     * Encode url
     */
    private String encodeUrl(String url) {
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

    public String getAuthenticationUrl(String languageCode, String uid, String email, String password, String pushToken, String bundleIdentifier, String applicationVersion) {
        return mBaseUrl + languageCode + "/authenticate.php?uid=" + uid + "&email=" + encodeUrl(email) + "&password=" + encodeUrl(password)
                + "&type=android&token=" + pushToken + "&os_version=" + DeviceInfo.getDeviceOsVersion() + "&bundle_identifier=" + bundleIdentifier
                + "&app_version=" + applicationVersion + "&model=" + DeviceInfo.getDeviceType() + "&os_name=" + DeviceInfo.getDeviceOsName()
                + "&screen_width=" + DeviceInfo.getDeviceScreenWidthResolution() + "&screen_height=" + DeviceInfo.getDeviceScreenHeightResolution()
                + "&lang=" + DeviceInfo.getDeviceLanguage() + "&connection=" + DeviceInfo.getDeviceConnectionType();

    }

    public String getLibraryUrl(String languageCode, String uid, String sessionId, String isWatchUp, String calledLanguageCode) {
        return mBaseUrl + languageCode + "/getLibrary.php?lang=" + calledLanguageCode + "&session_id=" + sessionId + "&title_id=" + isWatchUp
                + "&uid=" + uid;
    }

    public String getMyDocumentsUrl(String languageCode, String uid, String sessionId, String mIsWatchUp) {
        return mBaseUrl + languageCode + "/getPurchasedBooks.php?uid=" + uid + "&session_id=" + sessionId + "&title_id=" + mIsWatchUp;
    }

    public String getTopicUrl(String languageCode, String uid, String sessionId, String calledLanguageCode) {
        return mBaseUrl + languageCode + "/getTopic.php?uid=" + uid + "&lang=" + calledLanguageCode + "&session_id=" + sessionId;
    }

    public String getTitleUrl(String languageCode, String uid, String sessionId) {
        return mBaseUrl + languageCode + "/getTitle.php?uid=" + uid + "&session_id=" + sessionId;
    }

    public String getGroupUrl(String languageCode, String uid, String sessionId) {
        return mBaseUrl + languageCode + "/getGroup.php?uid=" + uid + "&session_id=" + sessionId;
    }

    public String getLanguagesUrl(String languageCode, String uid, String sessionId, String calledLanguageCode) {
        return mBaseUrl + languageCode + "/getLanguages.php?uid=" + uid + "&session_id=" + sessionId + "&lang=" + calledLanguageCode;
    }

    public String getBannerUrl(String oldLanguageCode, String uid, String sessionId, String languageCode) {
        return mBaseUrl + oldLanguageCode + "/getBanner.php?uid=" + uid + "&session_id=" + sessionId + "&lang=" + languageCode;
    }

    public String getIssueDeletionUrl(String languageCode, String uid, String sessionId) {
        return mBaseUrl + languageCode + "/getIssueDeletion.php?uid=" + uid + "&session_id=" + sessionId;
    }

    public String getDownloadUrl(String languageCode, String uid, String sessionId, String action, String issueId) {
        return mBaseUrl + languageCode + "/generate_api.php?uid=" + uid + "&session_id=" + sessionId + "&action=" + action
                + "&issue_id=" + issueId;
    }

    public String getCreditsUrl(String languageCode, String uid, String sessionId, String deviceRegistrationId, String code, String cardId) {
        String deviceRegistrationIdEncoded = null, codeEncoded = null;

        try {
            deviceRegistrationIdEncoded = URLEncoder.encode(deviceRegistrationId, "utf-8");
            codeEncoded = URLEncoder.encode(code, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return mBaseUrl + languageCode + "/setCredits.php?uid=" + uid + "&session_id=" + sessionId
                + "&receipt=" + deviceRegistrationIdEncoded + "&signature=" + codeEncoded + "&store=google&identifier=" + cardId;

    }

    public String getPurchaseIsseUrl(String languageCode, String uid, String sessionId, String issueId) {
        return mBaseUrl + languageCode + "/setPurchaseIssue.php?uid=" + uid + "&session_id=" + sessionId + "&trial=0&issue_id=" + issueId;
    }

    public String getPurchaseSubscription(String languageCode, String uid, String sessionId, String topicId) {
        return mBaseUrl + languageCode + "/setPurchaseSubscription.php?uid=" + uid + "&session_id=" + sessionId + "&identifier=" + topicId;
    }

    public String getVourcherUrl(String languageCode, String uid, String sessionId, String code) {
        return mBaseUrl + languageCode + "/setVoucher.php?uid=" + uid + "&session_id=" + sessionId + "&code=" + code;
    }

    public String getCreateAccountUrl(String languageCode, String uid) {
        return mAccountUrl + languageCode + "/register/lang/" + uid + "/";
    }

    public String getForgotPasswordUrl(String languageCode, String uid) {
        return mAccountUrl + languageCode + "/forgot/lang/" + uid + "/";
    }

    public String getRestorePurchaseUrl(String languageCode, String sessionId) {
        return mBaseUrl + languageCode + "/setRestorePurchase.php?session_id=" + sessionId + "&store=google";
    }

    public String getShowMyAccountUrl(String languageCode, String uid, String session) {
        return mAccountUrl + languageCode + "/profile/lang/" + uid + "/session_id/" + session;
    }

    public String getPushTokenUrl(String languageCode, String sessionId, String registrationId) {
        return mBaseUrl + languageCode + "/setPushToken.php?session_id=" + sessionId + "&token=" +
                registrationId;
    }

    public String getAnnotationListUrl(String languageCode, String sessionId, Integer issueId, int revisionId) {
        return mBaseUrl + languageCode + "/getDeviceAnnotation.php?session_id=" + sessionId + "&issue_id=" + issueId + "&customer_id=" + revisionId;
    }

    public String getAnnotationFileUrl(String languageCode, String sessionId, Integer issueId, int remoteAnnotationId, int revisionId) {
        return mBaseUrl + languageCode + "/getDeviceAnnotation.php?session_id=" + sessionId + "&issue_id=" + issueId + "&customer_id=" + remoteAnnotationId + "&revision=" + revisionId + "&file=1";
    }

    public String setAnnotationFileUrl(String languageCode, String sessionId, Integer issueId, int deviceId) {
        return mBaseUrl + languageCode + "/setDeviceAnnotation.php?session_id=" + sessionId + "&issue_id=" + issueId + "&customer_id=" + deviceId + "&device_name=" + DeviceInfo.getDeviceName() + "&device_type=" + DeviceInfo.getDeviceType();
    }
}
