package com.evsalia.tabook.listeners;

/**
 * Interface that represents a listener that is notified when the
 * restore purchases task has returned a result.
 * Implementations must be responsible of handling the different possible outcomes.
 */
public interface RestorePurchasesDownloaderListener {
    /**
     * Success receives the restore response as a string; failure receives only a message.
     */
    void onRemoteCallSucceed(String response);
    void onRemoteCallFailed(String message);
}
