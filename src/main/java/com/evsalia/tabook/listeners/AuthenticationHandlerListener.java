package com.evsalia.tabook.listeners;

/**
 * Interface that represents a listener handling the success or failure of an authentication action.
 * @see com.evsalia.tabook.communications.networking.AuthenticationHandler
 */
public interface AuthenticationHandlerListener {
    /**
     * No data is passed; listeners only learn whether authentication worked.
     */
    void onAuthenticationSucceed();
    void onAuthenticationFailed();
}
