/*
 * Opens a chooser to compose a mail to the address in the enrichment content. A file from the
 * publication's attachment directory is attached when that file exists and lies inside that
 * directory.
 */
package com.evsalia.tabook.pdftron.reader.enrichments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.evsalia.tabook.R;
import com.evsalia.tabook.pdftron.reader.Publication;
import com.evsalia.tabook.pdftron.reader.ReaderViewControl;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class Mail extends EnrichmentAbstract {

	private File mAttachment = null;

	private String mRecipient = null;

	public Mail(
			Integer id, 
			JSONObject properties, JSONObject content, 
			Publication parentPublication) {
		super(id, properties, content, parentPublication);
		// The attachment path is built once here, while execute checks existence on every call, so
		// a file that appears later is still attached.
		mAttachment = new File(parentPublication.getDirectory(), "attachment/"+ getValue("attachment", content));
		mRecipient = (String) getValue("email", content);
	}

	private File getAttachment() {
		return mAttachment;
	}

	private String getRecipient() {
		return mRecipient;
	}

	private static boolean isInside(File base, File file) {
		try {
			// Comparing canonical paths with a trailing separator resolves "..". For base
			// /book/attachment, /book/attachment/a.pdf passes, while /book/attachment2/a.pdf and
			// /book/attachment/../x fail. An IOException counts as outside.
			String basePath = base.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void execute(Context context, ReaderViewControl readerControl, final View inlineView) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getRecipient()});        
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, "");

		if (getAttachment().exists()
				&& isInside(new File(parent_publication.getDirectory(), "attachment"), getAttachment())) {
			intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(getAttachment()));
		}
		context.startActivity(Intent.createChooser(intent, context.getString(R.string.reader_share_options_dialog_send_mail_intent)));
	}

}
