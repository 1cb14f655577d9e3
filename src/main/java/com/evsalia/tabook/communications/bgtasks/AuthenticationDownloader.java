/*
 * Runs one asynchronous OkHttp GET and reports the outcome to a listener as a string. A caller
 * builds it with the listener and URL, then calls run() once. The body is read for every HTTP
 * response: a 2xx status goes to the success method and any other status goes to the failure
 * method. A network failure sends a fixed JSON text instead, so the failure method always gets
 * text. The callback runs on an OkHttp worker thread and logs the elapsed time last.
 */
package com.evsalia.tabook.communications.bgtasks;

import android.util.Log;

import com.evsalia.tabook.listeners.AuthenticationDownloaderListener;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AuthenticationDownloader
{
	  private final OkHttpClient		mClient = new OkHttpClient();
	  private String					mUrl;
	  private String					mResponse;
	  private long						startTime;
	  private long						stopTime;
	  private AuthenticationDownloaderListener		mListener;
	 
	/**
	 * The listener comes first and the URL second, which is the reverse of the other downloaders
	 * here.
	 */
	public AuthenticationDownloader(AuthenticationDownloaderListener aListener, String aUrl)
	{
	  	Log.d("Authen_Downloader", "Starting = " + aUrl);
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
	        	// The exception is dropped; the listener gets a fixed JSON object with an "error"
	        	// key instead.
	        	mListener.onRemoteCallFailed("{\"error\": \"\"}");

			}

			@Override
			public void onResponse(Call call, Response response) throws IOException
			{
				// Read before checking the status, so both the success and failure methods get the
				// server's text.
				mResponse = response.body().string();
	        	Log.d("Authen_Downloader", "onResponse - response = " + response);
				if (response.isSuccessful())
				{
					mListener.onRemoteCallSucceed(mResponse);
				}
				else
				{
					mListener.onRemoteCallFailed(mResponse);
				}
				// Measured after the listener returns, so the logged time includes the listener's
				// own work.
				stopTime = System.nanoTime();
				
				Log.d("Authen_Downloader", "Finished = " + (stopTime - startTime)/1000000);
			}
	    });
	}

}
