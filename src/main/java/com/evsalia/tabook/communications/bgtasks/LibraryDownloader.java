/*
 * Fetches the library listing and hands the raw response text to the handler without parsing it
 * here. On success it stores the text in mLibraryResponseString, sets the library-downloader flag
 * and calls continueDownloads. On an HTTP error status or a transport failure, it asks the handler
 * to restart the DOWNLOAD_LIBRARY step. The callback runs on an OkHttp worker thread, so the
 * handler fields are written off the caller's thread.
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

public class LibraryDownloader {
    private final OkHttpClient mClient = new OkHttpClient();
    private long startTime, stopTime;
    private IssueDisplayHandler mIssueDisplayHandler;
    private String mUrl;
    private String mResponse;

    public LibraryDownloader(IssueDisplayHandler issueDisplayHandler, String url) {
        Log.d("LibraryDownloader", "Starting = " + url);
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
                // A network failure and an error status both lead to the same restart request for
                // the library step.
                mIssueDisplayHandler.restartFailedDownload(IssueDisplayHandler.DOWNLOAD_LIBRARY);
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    mResponse = response.body().string();
                    // The flag and the response text are both set before continueDownloads, so the
                    // handler can read the stored text when it picks the next step.
                    mIssueDisplayHandler.mHasFinishedLibraryDownloader = true;
                    mIssueDisplayHandler.mLibraryResponseString = mResponse;
                    stopTime = System.nanoTime();
                    Log.d("LibraryDownloader", "Finished = " + (stopTime - startTime) / 1000000);
                    mIssueDisplayHandler.continueDownloads();
                } else {
                    mIssueDisplayHandler.restartFailedDownload(IssueDisplayHandler.DOWNLOAD_LIBRARY);
                }
            }
        });
    }

}
