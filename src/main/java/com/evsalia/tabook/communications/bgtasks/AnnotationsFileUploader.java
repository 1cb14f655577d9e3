/*
 * Uploads a file with an asynchronous OkHttp POST as a multipart form. The form has one part named
 * "body", with the file name annotations.xfdf, and the content comes from the given file. A caller
 * builds it with the URL, file and listener, then calls run(). The callback runs on an OkHttp
 * worker thread, logs the elapsed time and the response text, and then calls the listener's
 * success or failure method depending on the HTTP status. Timing starts in the constructor, so it
 * covers building the request and the whole upload.
 */
package com.evsalia.tabook.communications.bgtasks;

import android.util.Log;

import com.evsalia.tabook.listeners.AnnotationsFileUploaderListener;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AnnotationsFileUploader
{
	private final OkHttpClient		mClient = new OkHttpClient();
	private String					mUrl;
	private File					mFilePath;
	private long					startTime;
	private long					stopTime;
	private AnnotationsFileUploaderListener		mListener;
	/**
	 * Used as the content type of the file part, not of the outer multipart body.
	 */
	public static final MediaType MEDIA_TYPE = MediaType.parse("application/x-www-form-urlencoded");

	public AnnotationsFileUploader(String aUrl, File aFilePath, AnnotationsFileUploaderListener aListener)
	{
    	Log.d("AnnotationsFileUploader", "");
	  	// log start time
	    startTime = System.nanoTime();
	 	mUrl = aUrl;
	 	mFilePath = aFilePath;
	 	mListener = aListener;
		
        mClient.connectTimeoutMillis();
 
         // Write timeout (Time between consecutive packets sent)
        mClient.writeTimeoutMillis();
 
        // Read timeout (Between two consecutive packets received)
        mClient.readTimeoutMillis();

	}

	
	public void run()  throws Exception
	{
    	Log.d("AnnotationsFileUploader", "run");

    	RequestBody requestBody = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("body", "annotations.xfdf", RequestBody.create(MEDIA_TYPE, mFilePath))
				.build();

		Request request = new Request.Builder()
				.url(mUrl)
				.post(requestBody)
				.build();

		
	    mClient.newCall(request).enqueue(new Callback()
	    {
	      @Override
			public void onFailure(Call call, IOException e)
			{
		    	stopTime = System.nanoTime();
		    	Log.d("AnnotationsDownloader", "onFailure - Finished = " + (stopTime - startTime)/1000000);
		    	// Network or I/O failures pass the exception's text to the listener.
		    	mListener.onRemoteCallFailed(e.toString());
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException
			{
		    	stopTime = System.nanoTime();
		    	Log.d("AnnotationsDownloader", "onResponse - Finished = " + (stopTime - startTime)/1000000);
		    	Log.d("AnnotationsDownloader", "onResponse - response = " + response);
		    	// The body can only be read once
		    	String responseBody = response.body().string();
		    	Log.d("AnnotationsDownloader", "onResponse - response = " + responseBody);
				if (response.isSuccessful())
				{
					// The body was read above, so the listener gets a Response whose body has
					// already been consumed.
					mListener.onRemoteCallSucceed(response);
				}
				else
				{
					// On a non-2xx status the listener gets the body text that was read above.
					mListener.onRemoteCallFailed(responseBody);
				}
			}
	    });
	}

}
