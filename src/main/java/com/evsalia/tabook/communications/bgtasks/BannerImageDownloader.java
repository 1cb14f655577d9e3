/*
 * Downloads one image from a URL with a blocking stream on the calling thread, decodes it to a
 * Bitmap and saves it as a PNG at the given directory and file name. It is built with the target
 * directory, file name and URL, and run() does all the work. If the data cannot be decoded, run()
 * throws before any file is created. Network and file errors reach the caller as exceptions.
 */
package com.evsalia.tabook.communications.bgtasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class BannerImageDownloader
{
	private String 					mUrl;
	private String 					mFileName;
	private long					startTime;
	private long					stopTime;
	private File					mImageDirectory;
	 
	public BannerImageDownloader(File aImageDirectory, String aFileName, String aUrl)
	{
	  	Log.d("BannerImageDownloader", "Starting = " + aUrl);
		  	// log start time
		startTime = System.nanoTime();
		mImageDirectory = aImageDirectory;
		mFileName = aFileName;
		mUrl = aUrl;
	}

	public void run() throws Exception
	{
		File imagePath = new File(mImageDirectory, mFileName);
		Log.d("BannerImageDownloader", "imagePath = " + imagePath.toString());

		// Opens a plain URLConnection stream rather than OkHttp; this call blocks until the
		// connection is open.
		InputStream is = new URL(mUrl).openStream();


        Bitmap bitmap = BitmapFactory.decodeStream(is);
        // A body that is no image writes no file, so the banner is fetched again next time.
        if (bitmap == null) {
            is.close();
            throw new IOException("No image at " + mUrl);
        }

        FileOutputStream fos = new FileOutputStream(imagePath);
        // The bitmap is re-encoded as PNG, so the saved bytes can differ from the downloaded ones;
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
	    fos.close();
        is.close();

	    stopTime = System.nanoTime();
		
		// Milliseconds from construction to the end of the write, e.g. 800,000,000 ns logs 800.
		Log.d("BannerImageDownloader", "Finished = " + (stopTime - startTime)/1000000);
	}
}
