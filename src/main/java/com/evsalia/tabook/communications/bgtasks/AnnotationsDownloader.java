/*
 * Fetches a URL with one asynchronous OkHttp GET and passes the response text to a listener. A
 * caller builds it with the URL and listener, then calls run() once. OkHttp calls the callback on
 * its own worker thread, so the listener runs off the main thread. The logged duration is measured
 * from construction, not from run().
 */
package com.evsalia.tabook.communications.bgtasks;

import android.util.Log;

import com.evsalia.tabook.listeners.AnnotationsDownloaderListener;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AnnotationsDownloader
{
	  private final OkHttpClient		mClient = new OkHttpClient();
	  private String					mUrl;
	  private String					mResponse;
	  /**
	   * Set in the constructor, so the logged time includes any delay before run() is called.
	   */
	  private long						startTime;
	  private long						stopTime;
	  private AnnotationsDownloaderListener		mListener;
	 
	public AnnotationsDownloader(String aUrl, AnnotationsDownloaderListener aListener)
	{
	  	Log.d("AnnotationsDownloader", "");
		  	// log start time
		startTime = System.nanoTime();
		mUrl = aUrl;
		mResponse = null;
		mListener = aListener;
		
        // Connection timeout
        mClient.connectTimeoutMillis();

         // Write timeout (Time between consecutive packets sent)
        mClient.writeTimeoutMillis();
 
        // Read timeout (Between two consecutive packets received)
        mClient.readTimeoutMillis();

	}

	
	public void run()
	{
	    Request request = new Request.Builder()
	        .url(mUrl)
	        .build();

		
	    mClient.newCall(request).enqueue(new Callback()
	    {
	      @Override
			public void onFailure(Call call, IOException e)
			{
				// Network or I/O failures reach the listener as the exception's text.
				mListener.onRemoteCallFailed(e.toString());
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException
			{
				if (response.isSuccessful())
				{
					// The body text is read once, stored in mResponse and passed to the listener.
					mResponse = response.body().string();
					mListener.onRemoteCallSucceed(mResponse);
				  	// log stop time
					stopTime = System.nanoTime();
					
					// Nanoseconds divided by 1,000,000 give milliseconds; 2,500,000,000 ns logs
					// 2500.
					Log.d("AnnotationsDownloader", "Finished = " + (stopTime - startTime)/1000000);
				}
				else
				{
					mListener.onRemoteCallFailed(mResponse);
				}
			}
	    });
	}

}
