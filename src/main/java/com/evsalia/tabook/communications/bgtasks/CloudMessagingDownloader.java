/*
 * Fetches one URL with an asynchronous OkHttp GET and passes the response body to a listener,
 * choosing success or failure by the HTTP status. The constructor stores the URL and listener and
 * takes the start time. run() enqueues the call, and the callback later runs on an OkHttp worker
 * thread, not on the caller's thread. The logged duration is measured from construction, so it
 * includes any delay before run() is called.
 */
package com.evsalia.tabook.communications.bgtasks;

import android.util.Log;

import com.evsalia.tabook.listeners.CloudMessagingDownloaderListener;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CloudMessagingDownloader {

    private final OkHttpClient mClient = new OkHttpClient();
    private long startTime;
    private long stopTime;
    private String mUrl;
    private String mResponse;

    private CloudMessagingDownloaderListener mCloudMessagingDownloaderListener;

    public CloudMessagingDownloader(String url, CloudMessagingDownloaderListener cloudMessagingDownloaderListener) {
        Log.d("CloudMesgDownloader", "Starting = " + url);
        startTime = System.nanoTime();
        this.mUrl = url;
        mResponse = null;

        this.mCloudMessagingDownloaderListener = cloudMessagingDownloaderListener;

        // Read timeouts
        mClient.connectTimeoutMillis();
        mClient.writeTimeoutMillis();
        mClient.readTimeoutMillis();
    }

    public void run() {
        Request request = new Request.Builder().url(mUrl).build();

        mClient.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                // A transport failure, such as no connection or a timeout, only prints the stack
                // trace, and neither listener method is called.
                e.printStackTrace();
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status check, so a non-2xx reply still delivers its
                // text to onRemoteCallFailed.
                mResponse = response.body().string();
                Log.d("CloudMesDownloader", "mResponse = " + mResponse);
                if (response.isSuccessful()) {
                    mCloudMessagingDownloaderListener.onRemoteCallSucceed(mResponse);
                } else {
                    mCloudMessagingDownloaderListener.onRemoteCallFailed(mResponse);
                }
                stopTime = System.nanoTime();
                // Nanoseconds divided by 1,000,000 give whole milliseconds. For example,
                // 2,500,000,000 ns is logged as 2500.
                Log.d("CloudMesDownloader", "Finished = " + (stopTime - startTime) / 1000000);

            }
        });
    }

}
