/*
 * Link enrichment that reads a target page and issue id from the action JSON. When executed, it
 * passes itself to the reader control's publication jump listeners, which can read the targets
 * through the two getters.
 */
package com.evsalia.tabook.pdftron.reader.enrichments;

import android.content.Context;
import android.view.View;

import com.evsalia.tabook.pdftron.reader.Publication;
import com.evsalia.tabook.pdftron.reader.ReaderViewControl;

import org.json.JSONObject;

public class Anchor extends EnrichmentAbstract {

	private final int targetPage;
	private final int targetIssue;

	public int getTargetPage() {
		return targetPage;
	}

	public int getTargetIssue() {
		return targetIssue;
	}

	public Anchor(Integer id, JSONObject jsonEnrichment, JSONObject action, Publication publication) {
		super(id, jsonEnrichment, action, publication);
		// The value must be a String holding a decimal integer: a null value makes parseInt throw
		// NumberFormatException, and a non-String value makes the cast throw ClassCastException.
		this.targetPage = Integer.parseInt((String)this.getValue("page", action));
		this.targetIssue = Integer.parseInt((String)this.getValue("issue_id", action));
	}

	@Override
	public void execute(Context context, ReaderViewControl readerControl, View view) {
		readerControl.notifyPublicationJumpListeners(this);
	}

}
