/*
 * Shows a PDF publication and overlays Android child views, called enrichments, on the visible
 * pages, keeping them aligned as the view scrolls, zooms, lays out and renders. addEnrichments
 * builds the views for the current page or spread and records them in a map from enrichment to
 * view. Every scale, layout and rendering callback then runs updatePositionEnrichments, which maps
 * each enrichment's publication coordinates onto screen pixels through the page's current screen
 * rectangle. Annotations are kept as one XFDF file per title, issue and customer:
 * exportAnnotations writes it, importAnnotations reads it, saveAnnotations uploads it, and
 * downloadAnnotationsFile replaces it and reopens the document. setPreferences, setActivity and
 * setPublication must be called before the enrichment and annotation methods, which dereference
 * those fields.
 */
package com.evsalia.tabook.pdftron.reader;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

import com.evsalia.tabook.R;
import com.evsalia.tabook.communications.bgtasks.AnnotationsFileDownloader;
import com.evsalia.tabook.communications.bgtasks.AnnotationsFileUploader;
import com.evsalia.tabook.communications.networking.NetworkUrlBuilder;
import com.evsalia.tabook.device.DeviceInfo;
import com.evsalia.tabook.listeners.AnnotationsFileDownloaderListener;
import com.evsalia.tabook.listeners.AnnotationsFileUploaderListener;
import com.evsalia.tabook.listeners.OnPublicationJumpListener;
import com.evsalia.tabook.pdftron.reader.enrichments.Anchor;
import com.evsalia.tabook.pdftron.reader.enrichments.EnrichmentAbstract;
import com.evsalia.tabook.pdftron.reader.enrichments.EnrichmentButton;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.evsalia.tabook.persistence.FolderStructureHelper;
import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.evsalia.tabook.util.Security;
import com.pdftron.common.PDFNetException;
import com.pdftron.fdf.FDFDoc;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.PDFViewCtrl;
import com.pdftron.pdf.Page;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

public class ReaderViewControl extends PDFViewCtrl implements PDFViewCtrl.RenderingListener {

	public Activity mActivity;
	
	private ToolTipRelativeLayout mToolTipRelativeLayout;
	
	/**
	 * Null means no enrichments are active, and updatePositionEnrichments and stopEnrichments then
	 * do nothing; otherwise each key maps to the child view that was added for it.
	 */
	private HashMap<EnrichmentAbstract, View> mEnrichments = null;
	private Publication mPublication;
	
	/**
	 * Last scroll position from onScrollChanged, added to every computed box so a position taken
	 * from screen points becomes a position inside the scrolled content.
	 */
	private int vOffset = 0;
	private int hOffset = 0;
	
	
    private SharedPreferences mSharedPrefs;

    /**
     * Listeners are notified in the order they were added, and addPublicationJumpListener skips
     * one already in the list, so each hears a jump once.
     */
    private final ArrayList<OnPublicationJumpListener> mPublicationJumpListeners = new ArrayList<OnPublicationJumpListener>();

    
    
	public ReaderViewControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The control is its own rendering listener, so rendering start and finish also move the
		// enrichment views.
		setRenderingListener(this);
	}

	@Override
	public void setDoc(PDFDoc doc) throws PDFNetException {
		super.setDoc(doc);
		
		// Unlike stopEnrichments, this does not call each enrichment's stop; it only drops the map
		// and every child view.
		mEnrichments = null;
		removeAllViewsInLayout();
		
	}

	/**
	 * @return the mToolTipRelativeLayout
	 */
	public ToolTipRelativeLayout getToolTipRelativeLayout() {
		return mToolTipRelativeLayout;
	}

	/**
	 * @param mToolTipRelativeLayout the mToolTipRelativeLayout to set
	 */
	public void setToolTipRelativeLayout(ToolTipRelativeLayout mToolTipRelativeLayout) {
		this.mToolTipRelativeLayout = mToolTipRelativeLayout;
	}
	
	@Override
	protected boolean onScale(ScaleGestureDetector detector) {
		Log.d("ReaderViewControl", "onScale");
		
		// A zoom changes the page's size on screen, so the views are moved on each scale step
		// before the base class handles it.
		updatePositionEnrichments();
		
		return super.onScale(detector);
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		Log.d("ReaderViewControl", "onScrollChanged");
		
		// Only the offsets are recorded here; views move the next time updatePositionEnrichments
		// runs.
		this.vOffset = t;
		this.hOffset = l;


		super.onScrollChanged(l, t, oldl, oldt);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		Log.d("ReaderViewControl", "onLayout");
		
		updatePositionEnrichments();
	}

	@Override
    public void onRenderingFinished() {
		Log.d("ReaderViewControl", "onRenderingFinished");
		
		updatePositionEnrichments();
    }

	@Override
    public void onRenderingStarted() {
		Log.d("ReaderViewControl", "onRenderingStarted");
		
		updatePositionEnrichments();
    }

	public void setPreferences(SharedPreferences aSharedPrefs) 
	{
		mSharedPrefs = aSharedPrefs;
	}
	
	public void setActivity(Activity mActivity) 
	{
		this.mActivity = mActivity;
	}
	
	public void setPublication(Publication mPublication) 
	{
		this.mPublication = mPublication;
	}
	
	public Publication getPublication() 
	{
		return mPublication;
	}
	
	public void addPublicationJumpListener(OnPublicationJumpListener l) 
	{
		if (!mPublicationJumpListeners.contains(l)) 
		{
			mPublicationJumpListeners.add(l);
		}
	}
	
	public void notifyPublicationJumpListeners(Anchor anchor) 
	{
		for (OnPublicationJumpListener l : mPublicationJumpListeners) 
		{
			l.pageJumpRequested(anchor);
		}
	}
	
		
	/**
	 * Screen rectangle of one page plus the pixels-per-unit factors from publication coordinates,
	 * as filled by getOffsetLayerProperties.
	 */
	public class OffsetLayerProperties 
	{
		public double layerOffsetLeft;
		public double layerOffsetBottom;
		public double layerOffsetRight;
		public double layerOffsetTop;
		public double factorHeight;
		public double factorWidth;
	}
	
	
	private OffsetLayerProperties getOffsetLayerProperties(int pageNumber) 
	{
		Log.d("ReaderViewControl", "OffsetLayerProperties");
		OffsetLayerProperties result = new OffsetLayerProperties();
		try 
		{
			final Page pdf_page = getDoc().getPage(pageNumber);

			final double pdf_page_height = pdf_page.getPageHeight();
			final double pdf_page_width = pdf_page.getPageWidth();

			// PDF y grows upward while screen y grows downward, so page point (0,0) gives the left
			// and bottom edges and (width,height) gives the right and top edges.
			result.layerOffsetLeft = convPagePtToScreenPt(0, 0, pageNumber)[0];
			result.layerOffsetBottom = convPagePtToScreenPt(0, 0, pageNumber)[1];
			result.layerOffsetRight = convPagePtToScreenPt(pdf_page_width, pdf_page_height, pageNumber)[0];
			result.layerOffsetTop = convPagePtToScreenPt(pdf_page_width, pdf_page_height, pageNumber)[1];
			
			// Example: top 100 and bottom 900 give a height of 800; with a publication height of
			// 1600 the factor below is 0.5 pixels per unit.
			double desiredHeight = result.layerOffsetBottom - result.layerOffsetTop;
			double desiredWidth = result.layerOffsetRight - result.layerOffsetLeft;

			// Scale factors from publication coordinates to screen pixels
			double divH = mPublication.getHeight();
			result.factorHeight = desiredHeight / divH;
			
			double divW = mPublication.getWidth();
			result.factorWidth =  desiredWidth / divW;
		}
		catch(PDFNetException ex) 
		{
			// On a PDFNetException the fields set so far are returned and the rest stay 0, so
			// views shrink to zero size rather than failing.
			ex.printStackTrace();
		}
		return result;
	}
	
	
	
	
	
	
	
	/**
	 * Worked example for left: offsetX 200, factorWidth 0.5, page left 40 and hOffset 0 give 100 +
	 * 40 = 140; a width of 300 scales to 150 pixels, so right is 290.
	 */
	private void positionViewEnrichment(View view, EnrichmentAbstract ea) {
		
			Log.d("ReaderViewControl", "positionViewEnrichment - view = " + view);
			
			
			
			if(view != null) {
				OffsetLayerProperties offsetLayerProperties = getOffsetLayerProperties(ea.getPage_number());
				int dpWidth;
				int dpHeight;
		        
		        // Inline enrichments use their inline size and button enrichments their icon size,
		        // both in publication units.
		        if(ea.isInline()) {
		        	dpHeight = ea.getInlineHeight();
		        	dpWidth = ea.getInlineWidth();
		        }
		        else {
		        	dpHeight = ea.getIconHeight();
		        	dpWidth = ea.getIconWidth();
		        }
				
																
				int left = (int) Math.round(ea.getOffsetX() * offsetLayerProperties.factorWidth) + (int) Math.round(offsetLayerProperties.layerOffsetLeft);
				int top = (int) Math.round(ea.getOffsetY() * offsetLayerProperties.factorHeight) + (int) Math.round(offsetLayerProperties.layerOffsetTop);
				int right = left + (int) Math.round(dpWidth * offsetLayerProperties.factorWidth);
				int bottom = top + (int) Math.round(dpHeight * offsetLayerProperties.factorHeight);
						
				// The same scroll shift goes on both edges of each axis, so the size is kept.
				right = right + hOffset;
				left = left + hOffset;
				top = top + vOffset;
				bottom = bottom + vOffset;
				
				
				
				int intWidth = (int) Math.round(dpWidth * offsetLayerProperties.factorWidth);
				int intHeight = (int) Math.round(dpHeight * offsetLayerProperties.factorHeight);
				
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(intWidth, intHeight);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				view.setLayoutParams(params);
				// The view is placed directly at the computed box, then shown and brought to front
				// so it draws above the other children.
				view.layout(left, top, right, bottom);
				view.setVisibility(View.VISIBLE);
				view.bringToFront();
	
				view.invalidate();
			}
			
	}
	
	
	/**
	 * Starts a new, empty map, so positioning becomes active even when no view is created; child
	 * views already present are not removed here, which removeEnrichments does.
	 */
	public void addEnrichments() 
	{
		Log.d("ReaderViewControl", "addEnrichments");
		
		mEnrichments = new HashMap<EnrichmentAbstract, View>();
		final PagePresentationMode pagePresentationMode = getPagePresentationMode();
		
		if(pagePresentationMode == PagePresentationMode.FACING_COVER) {
			Log.d("ReaderViewControl", "addEnrichments - Page = " + getCurrentPage());
		
			// In facing-cover mode page 1 is shown alone as the cover.
			if( getCurrentPage() == 1) {
				createEnrichments(mPublication.getPage(getCurrentPage()));
			}
			else {
				
				
				final int intRest = getCurrentPage() % 2;
				
				Log.d("ReaderViewControl", "addEnrichments - intRest = " + intRest);
				
				// After the cover, spreads start on an even page
				int intPageNumber = (intRest == 1) ? (getCurrentPage() - 1) : getCurrentPage();
				Log.d("ReaderViewControl", "addEnrichments - intPageNumber = " + intPageNumber);
				createEnrichments(mPublication.getPage(intPageNumber));
				// The right page is built only when it exists: with 10 pages and current page 10,
				// page 10 is not below the count, so page 10 stands alone.
				if(intPageNumber > 1 && intPageNumber < getPageCount()) {
					createEnrichments(mPublication.getPage(intPageNumber+1));
				}
			}

		}
		else if(pagePresentationMode == PagePresentationMode.SINGLE) {
			createEnrichments(mPublication.getPage(getCurrentPage()));
		}
	}
	
	
	
	/**
	 * Builds one view per enrichment on the given page, adds each as a child of this control and
	 * records it in the map.
	 */
	private void createEnrichments(com.evsalia.tabook.pdftron.reader.enrichments.Page currentPage) {
		Log.d("ReaderViewControl", "createEnrichments");
		
		View v;
		for (final EnrichmentAbstract enrichment : currentPage.getEnrichments()) {
			Log.d("ReaderViewControl", "createEnrichments - enrichment = " + enrichment.getClass().getName());

			// Inline enrichments supply their own view, which may be null and is then skipped; the
			// others become a button that gets this control.
			if(enrichment.isInline())
				v = enrichment.getInlineView(getContext(), getLayoutParams());
			else
				v =  new EnrichmentButton(getContext(), enrichment, this);
			
			if(v != null) 
			{
				// The view is attached before initializeView runs and is mapped only after it, so
				// a later positioning pass finds it ready.
				this.addView(v);
				enrichment.initializeView(v);
				mEnrichments.put(enrichment, v);
			}
		}
	}	
	
	
	
	
	public void updatePositionEnrichments(){
		
		Log.d("ReaderViewControl", "updatePositionEnrichments");
		// No-op until addEnrichments has run, and again after stopEnrichments or setDoc.
		if (mEnrichments != null) {
			for (EnrichmentAbstract enrichment : mEnrichments.keySet()) {
				Log.d("ReaderViewControl", "updatePositionEnrichments - enrichment = " + enrichment);
				positionViewEnrichment(mEnrichments.get(enrichment), enrichment);
			}
		}
	}
	
	
	/**
	 * Calls stop on each enrichment with its view, then clears and drops the map, which turns
	 * positioning off; the views stay as children until removeEnrichments removes them.
	 */
	public void stopEnrichments() {
		Log.d("ReaderViewControl", "stopEnrichments");
		if (mEnrichments != null) {
			for (EnrichmentAbstract enrichment : mEnrichments.keySet()) 
			{
				Log.d("ReaderViewControl", "stopEnrichments - enrichment = " + enrichment.getPage_number());
				View view = mEnrichments.get(enrichment);
				enrichment.stop(getContext(), enrichment, view);
			}
			mEnrichments.clear();
			mEnrichments = null;
		}
	}
	
	
	
	public void removeEnrichments() 
	{
		Log.d("ReaderViewControl", "removeEnrichment");

		stopEnrichments();
		this.removeAllViewsInLayout();
	}
	
	
	public boolean hasAnnotationsFile() 
	{ 
		Log.d("ReaderViewControl", "hasAnnotationsFile");
		return FolderStructureHelper.getInstance().hasAnnotationsFile(getContext(),getPublication().getTitle_id() , getPublication().getIssue_id(), mSharedPrefs.getInt("customerId", 0));
	}
	
	
	
	/**
	 * Returns null when no annotations file exists for this title, issue and customer, or when the
	 * XFDF cannot be parsed.
	 */
	public FDFDoc importAnnotations () 
	{ 
		Log.d("ReaderViewControl", "importAnnotations");
		
		FDFDoc doc = null;
		
		try 
		{
			File annotationsFile = FolderStructureHelper.getInstance().getAnnotationsFilePath(getContext(),getPublication().getTitle_id() ,getPublication().getIssue_id(), mSharedPrefs.getInt("customerId", 0));

			if(annotationsFile.exists()) 		
				doc = FDFDoc.createFromXFDF(annotationsFile.getAbsolutePath());
		} 
		catch (PDFNetException e) 
		{
			e.printStackTrace();
		}

		return doc;
	}	
	
	
	
	/**
	 * Extracts the annotations of the open document, tags them with the issue name and writes them
	 * as XFDF to the per-customer path; without an open document nothing is written.
	 */
	public void exportAnnotations () 
	{ 
		Log.d("ReaderViewControl", "exportAnnotations");
		
		try 
		{
			if(getDoc() != null)
			{
				FDFDoc annotations = null;
				Log.d("ReaderViewControl", "exportAnnotations - pdfDoc = " + getDoc());
				
				DeviceInfo.getProps();
				
				annotations = getDoc().fdfExtract(1);
				annotations.setPDFFileName(this.getPublication().getIssue_name());

				Log.d("ReaderViewControl", "exportAnnotations - annotations = " + annotations);
				
				
				
				
				
				File file = FolderStructureHelper.getInstance().getAnnotationsFilePath(getContext(),getPublication().getTitle_id() ,getPublication().getIssue_id(), mSharedPrefs.getInt("customerId", 0));
				if(file!= null)
					annotations.saveAsXFDF(file.getAbsolutePath());
			}
			
			
		} 
		catch (PDFNetException e) 
		{
			e.printStackTrace();
		}
		
	}
	
	
	
	/**
	 * Uploads the local annotations file to a URL built from the publisher, session, issue and
	 * customer values in the preferences; it sends whatever exportAnnotations last wrote, so that
	 * call must come first for current annotations to be saved.
	 */
	public void saveAnnotations() 
	{
		Log.d("ReaderViewControl", "saveAnnotations");
		
		File remoteFile = FolderStructureHelper.getInstance().getAnnotationsFilePath(getContext(),getPublication().getTitle_id() ,getPublication().getIssue_id(), mSharedPrefs.getInt("customerId", 0));

		String uploadURL = new NetworkUrlBuilder().setAnnotationFileUrl(mSharedPrefs.getString("publisherId", ""), mSharedPrefs.getString("sessionId", ""), getPublication().getIssue_id(), mSharedPrefs.getInt("customerId", 0));
		final SuperActivityToast superActivityToast = new SuperActivityToast(mActivity);
		superActivityToast.setTextSize(SuperToast.TextSize.LARGE);
		superActivityToast.setBackground(R.drawable.background_kitkat_custom);
		superActivityToast.setText("Saving Annotations");
		superActivityToast.setIndeterminate(true);			
		superActivityToast.setProgressIndeterminate(true);		
		superActivityToast.show();

		try 
		{

			AnnotationsFileUploaderListener listener = new AnnotationsFileUploaderListener()
			{
				@Override
				public void onRemoteCallSucceed(Response response)
				{
					Log.d("ReaderIndexDialog", "onRemoteCallSucceed - response = " + response);

					// runOnUiThread lets the toast be touched on the UI thread whichever thread
					// the callback runs on.
					mActivity.runOnUiThread(new Runnable() 
					{
						@Override
						public void run() 
						{
							superActivityToast.dismiss();
							showResultToast("Saved");
						}
					});
				}

				@Override
				public void onRemoteCallFailed(String failMessage) 
				{
					Log.d("ReaderIndexDialog", "onRemoteCallFailed - response = " + failMessage);

					mActivity.runOnUiThread(new Runnable() 
					{
						@Override
						public void run() 
						{
							// On failure the progress toast is dismissed and no result toast
							// follows.
							superActivityToast.setText("Failed");
							superActivityToast.dismiss();
						}
					});
				}
			};

			AnnotationsFileUploader annotationsUpload = new AnnotationsFileUploader(uploadURL, remoteFile, listener);
			annotationsUpload.run();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}	
	
	
	
	/**
	 * Shows the short toast that reports how an annotation upload or download ended.
	 */
	private void showResultToast(String text) {
		SuperActivityToast resultToast = new SuperActivityToast(mActivity);
		resultToast.setTextSize(SuperToast.TextSize.LARGE);
		resultToast.setBackground(R.drawable.background_kitkat_custom);
		resultToast.setText(text);
		resultToast.setDuration(SuperToast.Duration.SHORT);
		resultToast.show();
	}

	/**
	 * Fetches the annotations file for revisionId from the server, overwrites the local copy, then
	 * reopens the publication with those annotations and rebuilds the enrichments.
	 */
	public void downloadAnnotationsFile(final int revisionId) {
		Log.d("ReaderViewControl", "downloadAnnotationFile");
	
		final SuperActivityToast superActivityToast = new SuperActivityToast(mActivity);
		superActivityToast.setTextSize(SuperToast.TextSize.LARGE);
		superActivityToast.setBackground(R.drawable.background_kitkat_custom);
		superActivityToast.setText("Downloading Annotations");
		superActivityToast.setIndeterminate(true);			
		superActivityToast.setProgressIndeterminate(true);		
		superActivityToast.show();
	
		String downloadUrl = new NetworkUrlBuilder().getAnnotationFileUrl(mSharedPrefs.getString("publisherId", ""), mSharedPrefs.getString("sessionId", ""), getPublication().getIssue_id(), mSharedPrefs.getInt("customerId", 0), revisionId);
	
		try 
		{
			AnnotationsFileDownloaderListener listener = new AnnotationsFileDownloaderListener() 
			{
				@Override
				public void onRemoteCallSucceed(Response response) 
				{
					Log.d("ReaderIndexDialog", "downloadAnnotationFile - onRemoteCallSucceed = " + response);
	
					File annotationFile = FolderStructureHelper.getInstance().getAnnotationsFilePath(getContext(), getPublication().getTitle_id() ,getPublication().getIssue_id(), mSharedPrefs.getInt("customerId", 0));
					// The old file is removed before the response body is streamed to the same
					// path. The file is fully written before the UI runnable reads it; a failed
					// write ends as a failed download.
					boolean deleted = annotationFile.delete();
					Log.d("ReaderIndexDialog", "downloadAnnotationFile - onRemoteCallSucceed - deleted = " + deleted);
	
					BufferedSink sink;
					try 
					{
						sink = Okio.buffer(Okio.sink(annotationFile));
						sink.writeAll(response.body().source());
						sink.close();
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
						// A failed write goes to the failure callback and returns, so the document
						// is not reopened.
						onRemoteCallFailed(e.toString());
						return;
					}
	
	
					mActivity.runOnUiThread(new Runnable() 
					{
	
						@Override
						public void run() 
						{
	
							try 
							{
								// The page is read before closeDoc so the reopened document can
								// return to it.
								int currentPage = getCurrentPage();
								// The lock is held across close, reopen and merge; since the catch
								// below does not rethrow, docUnlock runs even after a
								// PDFNetException.
								docLock(true);
	
								
								// Reopen the document so the downloaded annotations are applied
								closeDoc();
								PDFDoc pdfDoc = new PDFDoc(getPublication().getPDF().getAbsolutePath());
	
								
	
	
								// The PDF is encrypted; its password is derived from the publisher
								// id, issue id, update timestamp and the salt in the preferences,
								// and if the handler cannot be set up the new document is not
								// shown.
								boolean isInitialised = pdfDoc.initStdSecurityHandler(Security.generateDRMPassword(mSharedPrefs.getString("publisherId", ""), getPublication().getIssue_id().toString(), getPublication().getUpdateTs().toString(), mSharedPrefs.getString("drm_salt", "")));
	
								if(isInitialised) 
								{
									// setDoc drops the enrichment map and views, which is why
									// addEnrichments runs again after the unlock.
									setDoc(pdfDoc);
									setCurrentPage(currentPage);
								}
	
								// Merges in the annotations read back from the file just written.
								pdfDoc.fdfMerge(importAnnotations());
							} 
							catch (PDFNetException e) 
							{
								e.printStackTrace();
							}
							docUnlock();
	
							addEnrichments();
							updatePositionEnrichments();
							superActivityToast.dismiss();
							showResultToast("Downloaded");
						}
					});
				}
	
				@Override
				public void onRemoteCallFailed(String failMessage) 
				{
					Log.d("ReaderIndexDialog", "downloadAnnotationFile - onRemoteCallFailed = " + failMessage);
					mActivity.runOnUiThread(new Runnable() 
					{
						@Override
						public void run() 
						{
							superActivityToast.dismiss();
							showResultToast(mActivity.getString(R.string.publication_detail_button_error_downloading_title));
						}
					});
				}
	
			};
	
			// revisionId has gone into downloadUrl; the listener above handles both outcomes.
			AnnotationsFileDownloader annotationsDownload = new AnnotationsFileDownloader(downloadUrl, listener);
			annotationsDownload.run();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
}
