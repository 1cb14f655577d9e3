package com.evsalia.tabook.listeners;

/**
 * Interface that represents a listener that is notified when the
 * purchase verification task has returned a result.
 * Implementations must be responsible of handling the different possible outcomes.
 */
public interface PurchaseDownloaderListener {
    /**
     * Success receives the verification response as a string; failure receives only a message.
     */
    void onRemoteCallSucceed(String response);
    void onRemoteCallFailed(String message);
}
