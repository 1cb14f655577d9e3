package com.evsalia.tabook.listeners;

/**
 * Interface that represents a listener that is notified when the
 * authentication task has returned a result.
 * Implementations must be responsible of handling the different possible outcomes.
 * @see com.evsalia.tabook.communications.networking.AuthenticationHandler
 */
public interface AuthenticationDownloaderListener {
    /**
     * Success receives the response as a string. Failure receives only a message, with no response
     * body.
     */
    void onRemoteCallSucceed(String response);
    void onRemoteCallFailed(String message);
}
