package com.evsalia.tabook.listeners;

/**
 * Basic listener for the various actions with a Revision
 */
public interface RevisionClickListener {
    /**
     * Receives only the id of the revision involved, with no response data.
     */
    void onRemoteCallSucceed(int revisionId);
}
