/*
 * Runs one asynchronous OkHttp GET for a URL and, on a 2xx reply, gives the listener the Response
 * object itself, so the listener reads the body. A caller builds it with the URL and listener,
 * then calls run() once. The callbacks run on an OkHttp worker thread. Failures reach the listener
 * as text, and the logged time counts from construction.
 */
package com.evsalia.tabook.communications.bgtasks;

import android.util.Log;

import com.evsalia.tabook.listeners.AnnotationsFileDownloaderListener;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AnnotationsFileDownloader
{
	  private final OkHttpClient		mClient = new OkHttpClient();
	  private String					mUrl;
	  private String					mResponse;
	  private long						startTime;
	  private long						stopTime;
	  private AnnotationsFileDownloaderListener		mListener;
	 
	public AnnotationsFileDownloader(String aUrl, AnnotationsFileDownloaderListener aListener)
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
				mListener.onRemoteCallFailed(e.toString());
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException
			{
				if (response.isSuccessful())
				{
					// The body is not read here; the listener gets it unread and must consume it.
					mListener.onRemoteCallSucceed(response);
				  	// log stop time
					stopTime = System.nanoTime();
					
					// Milliseconds since the constructor ran, e.g. 1,200,000,000 ns logs 1200.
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
