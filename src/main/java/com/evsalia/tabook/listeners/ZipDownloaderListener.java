package com.evsalia.tabook.listeners;

import java.io.File;

/** Basic listener for zip file downloads */
public interface ZipDownloaderListener {
    /**
     * Success delivers the downloaded file; failure delivers only a message.
     */
    void onRemoteCallSucceed(File file);
    void onRemoteCallFailed(String message);
}
