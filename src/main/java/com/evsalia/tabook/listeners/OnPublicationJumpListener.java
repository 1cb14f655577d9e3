/*
 * Callback asked to move the reader to the page an Anchor designates.
 */
package com.evsalia.tabook.listeners;

import com.evsalia.tabook.pdftron.reader.enrichments.Anchor;

public interface OnPublicationJumpListener {
    void pageJumpRequested(Anchor anchor);
}
