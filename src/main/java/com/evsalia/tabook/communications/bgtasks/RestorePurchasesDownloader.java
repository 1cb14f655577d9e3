/*
 * Posts purchase data and its signature as a form to a URL and passes the server's reply text to a
 * listener. A 2xx status goes to onRemoteCallSucceed and any other status to onRemoteCallFailed. A
 * transport failure only logs the request, and neither listener method is called. Timing starts in
 * the constructor, so the logged duration includes any wait before run().
 */
package com.evsalia.tabook.communications.bgtasks;

import android.util.Log;

import com.evsalia.tabook.listeners.RestorePurchasesDownloaderListener;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RestorePurchasesDownloader {
    private final OkHttpClient mClient = new OkHttpClient();
    private long startTime, stopTime;
    private String mUrl;
    private String mResponse;
    private String mPurchaseData;
    private String mSignatureData;

    private RestorePurchasesDownloaderListener mListener;

    public RestorePurchasesDownloader(RestorePurchasesDownloaderListener listener, String url, String data, String signature) {
        Log.d("RestoreDownloader", "Starting = " + url);
        startTime = System.nanoTime();
        this.mListener = listener;
        this.mUrl = url;
        this.mPurchaseData = data;
        this.mSignatureData = signature;
        mResponse = null;
        Log.d("RestorePuDownloader","purchaseData = "+mPurchaseData);
        Log.d("RestorePuDownloader","signatureData = "+mSignatureData);

        // Read timeouts
        mClient.connectTimeoutMillis();
        mClient.writeTimeoutMillis();
        mClient.readTimeoutMillis();
    }

    public void run() {
        Log.d("RestorePurDownloader", "run - purchaseData = "+mPurchaseData);
        Log.d("RestorePDownloader", "run - signatureData = "+mSignatureData);

        // The two strings are sent as URL-encoded form fields named data and signature, in the
        // request body rather than in the URL.
        FormBody postBody = new FormBody.Builder()
                .add("data", mPurchaseData)
                .add("signature", mSignatureData)
                .build();

        Request request = new Request.Builder().url(mUrl)
                .header("User-Agent", "OkHttp Headers.java")
                .post(postBody)
                .build();

        mClient.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                // The anonymous callback can read request because that local variable is
                // effectively final.
                Log.d("RestorePDownloader", "onFailure - request = "+request);
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status check, so a non-2xx reply still passes its
                // text to onRemoteCallFailed.
                mResponse = response.body().string();
                Log.d("RestoreDownloader", "onResponse - response = "+response);
                if (response.isSuccessful()) {
                    mListener.onRemoteCallSucceed(mResponse);
                } else {
                    mListener.onRemoteCallFailed(mResponse);
                }
                stopTime = System.nanoTime();
                // Nanoseconds divided by 1,000,000 give milliseconds, measured from construction
                // to the end of the response handling.
                Log.d("RestoreDownloader", "onResponse- Finished = " + (stopTime - startTime) / 1000000);
            }

        });
    }

}
