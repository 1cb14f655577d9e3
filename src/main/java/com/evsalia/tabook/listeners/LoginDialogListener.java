package com.evsalia.tabook.listeners;

/**
 * Interface that represents a listener handling the success of user login and device login actions.
 * @see com.evsalia.tabook.ui.dialogs.LoginDialog
 */
public interface LoginDialogListener {
    /**
     * Separate callbacks for user login and device login; neither passes any data.
     */
    void onDialogLoginUser();
    void onDialogLoginDevice();
}
