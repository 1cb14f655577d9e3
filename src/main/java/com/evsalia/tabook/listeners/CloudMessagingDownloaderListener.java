package com.evsalia.tabook.listeners;

/**
 * Basic listener notified whether a cloud messaging remote call was successful or not.
 */
public interface CloudMessagingDownloaderListener {
    /**
     * Success receives the response as a string; failure receives only a message.
     */
    void onRemoteCallSucceed(String response);
    void onRemoteCallFailed(String message);
}
