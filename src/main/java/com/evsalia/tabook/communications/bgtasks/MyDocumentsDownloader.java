/*
 * Fetches the user's documents list and hands the raw response text to the handler without parsing
 * it here. On success it stores the text in mMyDocumentsResponseString, sets the
 * my-documents-downloader flag and calls continueDownloads. On an HTTP error status or a transport
 * failure, it asks the handler to restart the DOWNLOAD_MYDOCUMENTS step. The callback runs on an
 * OkHttp worker thread, so the handler is driven off the caller's thread.
 */
package com.evsalia.tabook.communications.bgtasks;

import android.util.Log;

import com.evsalia.tabook.communications.networking.IssueDisplayHandler;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MyDocumentsDownloader {
    private final OkHttpClient mClient = new OkHttpClient();
    private long startTime, stopTime;
    private IssueDisplayHandler mIssueDisplayHandler;
    private String mUrl;
    private String mResponse;

    public MyDocumentsDownloader(IssueDisplayHandler issueDisplayHandler, String url) {
        Log.d("MyDocumentsDownloader", "Starting = " + url);
        startTime = System.nanoTime();
        this.mIssueDisplayHandler = issueDisplayHandler;
        this.mUrl = url;
        mResponse = null;

        // Read timeouts
        mClient.connectTimeoutMillis();
        mClient.writeTimeoutMillis();
        mClient.readTimeoutMillis();

        // Build cache
        File httpCacheDirectory = new File(mIssueDisplayHandler.mActivity.getApplicationContext().getCacheDir().getAbsolutePath(), "HttpCache");
        Cache cache = new Cache(httpCacheDirectory, 2*1024*1024); // cache 2 mb of stuff

        mClient.cache();
    }

    public void run() {
        Request request = new Request.Builder().url(mUrl).build();

        mClient.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                // A network failure leads to the same restart request as an error status.
                mIssueDisplayHandler.restartFailedDownload(IssueDisplayHandler.DOWNLOAD_MYDOCUMENTS);
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    mResponse = response.body().string();
                    mIssueDisplayHandler.mHasFinishedMyDocumentsDownloader = true;
                    // The text is stored before continueDownloads, so the handler can read it when
                    // it picks the next step.
                    mIssueDisplayHandler.mMyDocumentsResponseString = mResponse;
                    mIssueDisplayHandler.continueDownloads();
                    // The stop time is taken after the continueDownloads call, so the logged
                    // duration includes that call.
                    stopTime = System.nanoTime();
                    Log.d("MyDocumentsDownloader", "Finished = " + (stopTime - startTime) / 1000000);
                } else {
                    // The body is not read on this path, so closing the response here releases its
                    // connection before the retry.
                    response.close();
                    mIssueDisplayHandler.restartFailedDownload(IssueDisplayHandler.DOWNLOAD_MYDOCUMENTS);
                }
            }
        });
    }

}
