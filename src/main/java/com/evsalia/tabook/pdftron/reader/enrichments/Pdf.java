/*
 * Opens a PDF file shipped with the publication in a PDFTron viewer shown inside a
 * ReaderEnrichmentDialog. The file name comes from the content key "pdf" and is resolved under the
 * publication's pdf directory. execute only opens the document when the resolved path stays inside
 * that directory.
 */
package com.evsalia.tabook.pdftron.reader.enrichments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.evsalia.tabook.pdftron.reader.Publication;
import com.evsalia.tabook.pdftron.reader.ReaderViewControl;
import com.evsalia.tabook.ui.dialogs.ReaderEnrichmentDialog;
import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.PDFViewCtrl;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class Pdf extends EnrichmentAbstract {
	private String filename;
			
	public Pdf(Integer id, JSONObject properties, JSONObject content, Publication parentPublication) {
		super(id, properties, content, parentPublication);
		filename = (String) getValue("pdf", content);
	}
	
	private String getFilename() {
		// For a name such as "guide.pdf" this gives <publication dir>/pdf/guide.pdf as an absolute
		// path; it is rebuilt on each call.
		File pdfFile = new File(parent_publication.getDirectory().getAbsolutePath(), "pdf/"+filename);
		return pdfFile.getAbsolutePath();
	}

	private static boolean isInside(File base, File file) {
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
	
	@Override
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void execute(Context context, ReaderViewControl readerControl, final View inlineView) {
		Log.d("Pdf", "execute");
		
		// default behavior
		try {
			final PDFViewCtrl mPDFViewCtrl = new  PDFViewCtrl(context, null);
			// The viewer fits a whole page and limits zoom in relative mode to between 1 and 2.
			mPDFViewCtrl.setPageRefViewMode(PDFViewCtrl.PageViewMode.FIT_PAGE);
			mPDFViewCtrl.setZoomLimits(PDFViewCtrl.ZoomLimitMode.RELATIVE, 1f, 2f);
			mPDFViewCtrl.setHorizontalScrollBarEnabled(true);
			mPDFViewCtrl.setVerticalScrollBarEnabled(true);
	    	mPDFViewCtrl.setClientBackgroundColor(0, 0, 0, true);
			mPDFViewCtrl.setBackground(new ColorDrawable(0x20000000));

			PDFDoc doc = null;
			try {
	    		Log.d("Pdf", "execute - getFilename() = " + getFilename());
				File pdfDir = new File(parent_publication.getDirectory().getAbsolutePath(), "pdf");
				// When the resolved path leaves the pdf directory, doc stays null and is passed to
				// setDoc as null.
				if (isInside(pdfDir, new File(getFilename()))) {
					doc  = new PDFDoc(getFilename());
				}
			} catch (PDFNetException e) {
				e.printStackTrace();
			}
		    try {
				mPDFViewCtrl.setDoc(doc);
			} catch (PDFNetException e) {
				e.printStackTrace();
			}
		    
		    ReaderEnrichmentDialog dialog = new ReaderEnrichmentDialog(context, mPDFViewCtrl, 0, 0, true);
		    dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
}
