package com.evsalia.tabook.listeners;

/** Basic listener for annotation download calls */
public interface AnnotationsDownloaderListener {
    /**
     * Success receives the response as a string; failure receives only a message.
     */
    void onRemoteCallSucceed(String response);

    void onRemoteCallFailed(String message);
}
