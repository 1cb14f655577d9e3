package com.evsalia.tabook.listeners;

import okhttp3.Response;

/** Basic listener for annotation file downloads */
public interface AnnotationsFileDownloaderListener {

    /**
     * Success receives the okhttp Response itself rather than a string, so headers and body remain
     * available.
     */
    void onRemoteCallSucceed(Response response);

    void onRemoteCallFailed(String message);
}
