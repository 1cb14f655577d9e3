/*
 * Sends a GET to a purchase URL and reports the outcome to a listener as a string. Unlike most
 * downloaders here, it starts timing in run() rather than in the constructor, so the logged
 * duration covers only the request itself. The callback runs on an OkHttp worker thread.
 */
package com.evsalia.tabook.communications.bgtasks;

import android.util.Log;

import com.evsalia.tabook.listeners.PurchaseDownloaderListener;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PurchaseDownloader {
    private final OkHttpClient mClient = new OkHttpClient();
    private long startTime;
    private long stopTime;
    private String mUrl;
    private String mResponse;

    private PurchaseDownloaderListener mListener;

    public PurchaseDownloader(String url, PurchaseDownloaderListener listener) {
        this.mUrl = url;
        mResponse = null;
        mListener = listener;

        // Read timeouts
        mClient.connectTimeoutMillis();
        mClient.writeTimeoutMillis();
        mClient.readTimeoutMillis();
    }

    public void run() {
        Log.d("PurchaseDownloader", "Starting = " + mUrl);
        startTime = System.nanoTime();

        Request request = new Request.Builder().url(mUrl).build();
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("PurchaseDownloader", "onFailure - e = " + e);
                // A network failure still notifies the listener, with a fixed JSON object whose
                // error field is an empty string. The listener therefore hears about transport
                // errors as well as HTTP error replies.
                mListener.onRemoteCallFailed("{\"error\": \"\"}");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status check, so onRemoteCallFailed receives the
                // server's error text for a non-2xx reply.
                mResponse = response.body().string();
                Log.d("PurchaseDownloader", "onResponse - response = " + response);
                if (response.isSuccessful()) {
                    mListener.onRemoteCallSucceed(mResponse);
                } else {
                    mListener.onRemoteCallFailed(mResponse);
                }
                stopTime = System.nanoTime();
                Log.d("PurchaseDownloader", "Finished = " + (stopTime - startTime) / 1000000);

            }
        });
    }
}
