/*
 * Fetches the group list for a customer, persists it through the JSON Parser, and then tells the
 * handler to go on to its next download. On success it sets the handler's group-finished flag
 * before calling continueDownloads. On an HTTP error status or a transport failure, it asks the
 * handler to restart the DOWNLOAD_GROUPS step instead. Both paths run on an OkHttp worker thread,
 * so the handler's methods are called off the caller's thread.
 */
package com.evsalia.tabook.communications.bgtasks;

import android.util.Log;

import com.evsalia.tabook.communications.networking.IssueDisplayHandler;
import com.evsalia.tabook.persistence.jsonparser.Parser;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GroupDownloader {
    private final OkHttpClient mClient = new OkHttpClient();
    private long startTime, stopTime;
    private IssueDisplayHandler mIssueDisplayHandler;
    private String mUrl;
    private String mResponse;
    private int mCustomerId;

    public GroupDownloader(IssueDisplayHandler issueDisplayHandler, String url, int customerId) {
        Log.d("GroupDownloader", "Starting = " + url);
        startTime = System.nanoTime();
        this.mIssueDisplayHandler = issueDisplayHandler;
        this.mUrl = url;
        mResponse = null;
        this.mCustomerId = customerId;

        // Read timeouts
        mClient.connectTimeoutMillis();
        mClient.writeTimeoutMillis();
        mClient.readTimeoutMillis();

        // Build cache
        File httpCacheDirectory = new File(mIssueDisplayHandler.mActivity.getApplicationContext().getCacheDir().getAbsolutePath(), "HttpCache");
        Cache cache = new Cache(httpCacheDirectory, 2*1024*1024); // cache 2 mb of stuff

        mClient.cache();
    }

    /**
     * Declared to throw Exception, so callers must handle it, although the body only builds and
     * enqueues the request.
     */
    public void run() throws Exception {
        Request request = new Request.Builder().url(mUrl).build();

        mClient.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                mIssueDisplayHandler.restartFailedDownload(IssueDisplayHandler.DOWNLOAD_GROUPS);
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    mResponse = response.body().string();
                    // Parsing and storing finish before the flag is set. The handler therefore
                    // sees the groups as done only after parseAndPersistGroup has returned.
                    Parser.getInstance(mIssueDisplayHandler.mActivity).parseAndPersistGroup(mResponse, mCustomerId);
                    mIssueDisplayHandler.mHasFinishedGroupDownloader = true;
                    stopTime = System.nanoTime();
                    Log.d("GroupDownloader", "Finished = " + (stopTime - startTime) / 1000000);
                    // This is reached only on a successful response. It hands control back to the
                    // handler to start whatever comes next.
                    mIssueDisplayHandler.continueDownloads();
                } else {
                    mIssueDisplayHandler.restartFailedDownload(IssueDisplayHandler.DOWNLOAD_GROUPS);
                }
            }
        });
    }

}
