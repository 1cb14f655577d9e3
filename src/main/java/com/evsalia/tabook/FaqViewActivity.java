/*
 * Shows a PDF from the app's assets in a PDF viewer by copying it into a folder on external
 * storage and opening that copy. On create and on every configuration change, onCreatePDFViewer
 * loads the layout again, deletes any earlier copy, calls copyFileToExternalStorage to copy the
 * asset whose name matches case-insensitively, and hands the file to the viewer if it exists. Both
 * methods build the file name from mProps, so onCreate must load the properties before either
 * runs. onPause and onDestroy both store isSendToBackground=false and request transient audio
 * focus; onDestroy then destroys the viewer and clears the fields.
 */
package com.evsalia.tabook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.evsalia.tabook.device.DeviceInfo;
import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.PDFViewCtrl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class FaqViewActivity extends Activity
{
	/**
	 * Loaded from DeviceInfo in onCreate; it supplies the shared-preferences file name and
	 * FAQPDFBASENAME, and onDestroy sets it to null.
	 */
	private Properties mProps = null;
	private SharedPreferences mSharedPrefs;
	/**
	 * The viewer found in the current layout; onCreatePDFViewer looks it up again each time it
	 * runs, and onPause and onDestroy call it.
	 */
	private PDFViewCtrl mPdfViewCtrl;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.faq_pdf_view_layout);
	  	// The Up arrow shown here is handled in onOptionsItemSelected, which finishes the
	  	// activity.
	  	getActionBar().setDisplayHomeAsUpEnabled(true);
		
	    mProps = DeviceInfo.getProps();
	    // MODE_PRIVATE keeps the file readable only by this app; onPause and onDestroy write to
	    // it.
	    mSharedPrefs = getSharedPreferences(mProps.getProperty("SHARED_PREFERENCES_FILE_NAME"), Context.MODE_PRIVATE);

	    onCreatePDFViewer();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Loading the layout again builds a new view tree, so onCreatePDFViewer must find
		// readerView again and load the document into the new control.
		setContentView(R.layout.faq_pdf_view_layout);
	    onCreatePDFViewer();
	}

	private void onCreatePDFViewer()
	{
    	// For a base name of "faq" this gives "faq.pdf"; a later method builds the same string on
    	// its own, so both must stay in step.
    	String fileName = mProps.getProperty("FAQPDFBASENAME") + ".pdf";
    	try
    	{
			// If the lookup throws, the exception is only printed and mPdfViewCtrl keeps its
			// earlier value, which is null on the first run.
			mPdfViewCtrl = (PDFViewCtrl)findViewById(R.id.readerView);
		}
    	catch (Exception e)
    	{
			e.printStackTrace();
		}

    	Log.d("FaqViewActivity", "onCreatePDFViewer - fileName = " + fileName);
    	
    	// The path ends in "/", e.g. "<external root>/<app name>/".
    	String filePath = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/" + DeviceInfo.getApplicationName() + "/";
    	Log.d("FaqViewActivity", "onCreatePDFViewer - filePath = " + filePath);
    	
    	// Deleting first means each run copies the asset again; a missing file just logs deleted =
    	// false.
    	deleteFile(fileName, filePath);    	
    	copyFileToExternalStorage();

	    try
	    {
	    	Log.d("FaqViewActivity", "onCreatePDFViewer - newDoc() = " + filePath + fileName);
	    	
	    	// filePath already ends in "/", so the string has a doubled separator, which
	    	// java.io.File reduces to one.
	    	File pdfViewerFile = new File(filePath + "/" + fileName);
	    	// If no asset matched or the copy failed, no file exists here and the viewer is given
	    	// no new document.
	    	if (pdfViewerFile.exists())
	    	{
		    	PDFDoc pdfDoc = new PDFDoc(pdfViewerFile.getAbsolutePath());

		    	mPdfViewCtrl.setDoc(pdfDoc);
	    	}
		}
	    catch (PDFNetException e)
	    {
			e.printStackTrace();
		}
	}

	private void deleteFile(String fileName, String filePath)
	{
    	// Builds the path the same way as onCreatePDFViewer, so it targets the same copy.
    	File pdfFile = new File(filePath + "/" + fileName);
    	boolean deleted = pdfFile.delete();
    	Log.d("FaqViewActivity", "onCreatePDFViewer - deleted = " + deleted);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    // Only the Up button is consumed with true; every other item goes to the superclass.
	    switch (item.getItemId())
	    {
	        case android.R.id.home:
	        	// Respond to the action bar's Up/Home button
	            finish();
	            return true;
	    }
	    return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returns true without adding any items, so the menu is empty.
		return true;
	}

	@Override
	protected void onPause()
	{
		Log.d("FaqViewActivity", "onPause");
	    super.onPause();

	    // Commit the preferences to disk.
	    SharedPreferences.Editor editor = mSharedPrefs.edit();
	    // apply() writes in the background; onDestroy writes the same value again.
	    editor.putBoolean("isSendToBackground", false);
	    editor.apply();

	    // The listener does nothing, so later focus changes are ignored.
	    AudioManager.OnAudioFocusChangeListener focusChangeListener =
	    	      new AudioManager.OnAudioFocusChangeListener()
	    	    {
	    	        @Override
	    	        public void onAudioFocusChange(int focusChange)
	    	        {
	    	        }
	    	    };
	    // Transient focus on the music stream is requested each time the activity pauses.
	    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

	    // Request audio focus for playback
	    am.requestAudioFocus(focusChangeListener,
	                                     // Use the music stream.
	                                     AudioManager.STREAM_MUSIC,
	                                     // Request transient focus.
	                                     AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

		// The viewer is paused only after the preferences and the audio focus have been handled.
		mPdfViewCtrl.pause();
	}

	@Override
	public void onDestroy()
	{
		Log.d("FaqViewActivity", "onDestroy");
	    AudioManager.OnAudioFocusChangeListener focusChangeListener =
	    	      new AudioManager.OnAudioFocusChangeListener()
	    	   {
	    	        @Override
	    	        public void onAudioFocusChange(int focusChange)
	    	        {
	    	        }
	    	    };
	    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

	    // Request audio focus for playback
	    am.requestAudioFocus(focusChangeListener,
	                                     // Use the music stream.
	                                     AudioManager.STREAM_MUSIC,
	                                     // Request transient focus.
	                                     AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
	    
	    // Commit the preferences to disk.
	    SharedPreferences.Editor editor = mSharedPrefs.edit();
	    editor.putBoolean("isSendToBackground", false);
	    editor.apply();
	    // onDestroy is the last callback, so no later method in this class reads these fields.
	    mSharedPrefs = null;
	    mProps = null;

		// The viewer is destroyed before its reference is dropped, and before super.onDestroy
		// runs.
		mPdfViewCtrl.destroy();
		mPdfViewCtrl = null;
		
	    super.onDestroy();
	}


	  private void copyFileToExternalStorage()
	  {
	    // list("") returns the entries at the top level of the assets folder.
	    AssetManager assetManager = getAssets();
    	String[]	fileNames = null;
    	
	    String fileName = mProps.getProperty("FAQPDFBASENAME") + ".pdf";
    	String directoryPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/" + DeviceInfo.getApplicationName() + "/";

	    File file = new File(directoryPath);
        // mkdirs returns false when the folder already exists; the result is ignored and the copy
        // is still attempted.
        file.mkdirs();    // Create a directory if doesn't already exist
	    try
		{
			// If listing fails, fileNames stays null and nothing is copied.
			fileNames = assetManager.list("");
		}
	    catch (IOException e)
		{
	    	Log.e("tag", e.getMessage());
		}
	    
	    if (fileNames != null)
	    {
		    for (String assetName : fileNames)
			{
	        	Log.d("FaqViewActivity", "CopyAssetsbrochure - assetName = " + assetName);
		    	// The copy keeps the asset's own spelling (assetName), while onCreatePDFViewer opens
		    	// fileName.
		    	if (assetName.equalsIgnoreCase(fileName))
		    	{
		        	try
		        	{
		                InputStream in = assetManager.open(assetName);
		                // directoryPath already ends in "/", so the path has a doubled separator
		                // here too.
		                OutputStream out = new FileOutputStream(directoryPath + "/" + assetName);
		                copyFile(in, out);
		                in.close();
		                out.flush();
		                out.close();
		                // Stops after the first successful copy; if the copy throws, the error is
		                // logged and the loop goes on to the remaining assets.
		                return;
		            }
		            catch (Exception e)
		            {
		                Log.e("tag", e.getMessage());
		            }
		    	}
			}
	    }
	}
	  
	private void copyFile(InputStream in, OutputStream out) throws IOException
	{
	    // Copies in 1 KB chunks until read returns -1; a 2500-byte asset takes reads of 1024, 1024
	    // and 452 bytes.
	    byte[] buffer = new byte[1024];
	    int read;
	    while ((read = in.read(buffer)) != -1)
	    {
	      out.write(buffer, 0, read);
	    }
	}
}
