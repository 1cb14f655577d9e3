/*
 * Shows a web address stored in the enrichment content. Inline and full views are both freshly
 * built, JavaScript-enabled WebViews that load the URL. A click opens another such WebView in a
 * ReaderEnrichmentDialog, routing addresses that end in .pdf through an online document viewer.
 */
package com.evsalia.tabook.pdftron.reader.enrichments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evsalia.tabook.pdftron.reader.Publication;
import com.evsalia.tabook.pdftron.reader.ReaderViewControl;
import com.evsalia.tabook.ui.dialogs.ReaderEnrichmentDialog;

import org.json.JSONObject;

public class Link extends EnrichmentAbstract {
	/**
	 * Taken from the content key "url"; null if that key is absent.
	 */
	private String url;
	
	public Link(Integer id, JSONObject properties, JSONObject content, Publication parentPublication) {
		super(id, properties, content, parentPublication);
		setUrl((String) getValue("url", content));
	}

	private String getUrl() {
		return url;
	}

	private void setUrl(String url) {
		this.url = url;
	}
	
	/*************************************
	 ***         UI Related            ***
	 *************************************/	
	
	@Override
	public View getInlineView(Context context, ViewGroup.LayoutParams layout_params) {
		// The inline view is the same live web page as the full view, not a preview.
		return getView(context, layout_params);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View getView(Context context, ViewGroup.LayoutParams layout_params) {
		// default behavior
		WebView link = new WebView(context);
		link.getSettings().setJavaScriptEnabled(true);
		link.getSettings().setSupportZoom(true);
		link.getSettings().setBuiltInZoomControls(false);
		link.getSettings().setLoadWithOverviewMode(true);
		link.getSettings().setUseWideViewPort(true);
		link.getSettings().setDomStorageEnabled(true);
		link.getSettings().setLoadsImagesAutomatically(true);
		link.setWebChromeClient(new WebChromeClient());
		// A plain WebViewClient keeps followed links inside this WebView rather than handing them
		// to an external browser.
		link.setWebViewClient(new WebViewClient());
		link.loadUrl(getUrl());

		return link;
	}
	
	@Override
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public void execute(Context context, ReaderViewControl readerControl, final View inlineView) {
		Log.d("Link", "execute");
		
		// default behavior
		WebView link = new WebView(context);
		link.getSettings().setJavaScriptEnabled(true);
		link.getSettings().setSupportZoom(true);
		link.getSettings().setBuiltInZoomControls(false);
		link.getSettings().setLoadWithOverviewMode(true);
		link.getSettings().setUseWideViewPort(true);
		link.getSettings().setDomStorageEnabled(true);
		link.getSettings().setLoadsImagesAutomatically(true);
		link.setWebChromeClient(new WebChromeClient());
		link.setWebViewClient(new WebViewClient());
		// PDF links are shown through an online document viewer
		if (getUrl().endsWith(".pdf")) {
			Log.d("Link", "execute - shouldOverrideUrlLoading - pdf");
			// The suffix check is case-sensitive, so "notes.pdf" goes through the viewer while
			// "notes.PDF" is loaded directly.
			link.loadUrl("http://docs.google.com/gview?embedded=true&url=" + getUrl());
		} else {
			link.loadUrl(getUrl());
		}
		
	    // Each click builds a new WebView for the dialog; the inlineView argument is not reused.
	    ReaderEnrichmentDialog dialog = new ReaderEnrichmentDialog(context, link, 0, 0, true);
	    dialog.show();
	}
	

}
