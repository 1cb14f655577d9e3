package com.evsalia.tabook.listeners;

import okhttp3.Response;

/** Basic listener for annotation file uploads */
public interface AnnotationsFileUploaderListener {
    /**
     * Success receives the okhttp Response itself, not a decoded string; failure only a message.
     */
    void onRemoteCallSucceed(Response response);

    void onRemoteCallFailed(String message);
}
