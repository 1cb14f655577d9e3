/*
 * Downloads a titles document with OkHttp on a background callback, saves it through the shared
 * Parser for one customer, and then reports back to the IssueDisplayHandler that created it. The
 * constructor stores the URL and customer id and starts a timer, and run() sends the request. The
 * callback then has two outcomes: on success it sets the handler's title-finished flag and calls
 * continueDownloads, and on any failure it asks the handler to restart the DOWNLOAD_TITLES step.
 * The handler's mActivity must be set before construction, because the constructor and the parser
 * both use it.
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

public class TitleDownloader {
    private final OkHttpClient 		mClient = new OkHttpClient();
    private IssueDisplayHandler 	mIssueDisplayHandler;
    private String 					mUrl;
    private int 					mCustomerId;
    private String 					mResponse;
    /**
     * Only used to log the elapsed time in milliseconds; the timer starts at construction, not
     * when run() is called.
     */
    private long 					startTime;
    private long 					stopTime;

    public TitleDownloader(IssueDisplayHandler issueDisplayHandler, String url, int customerId)
    {
        Log.d("TitleDownloader", "Starting = " + url);
        startTime = System.nanoTime();

        this.mIssueDisplayHandler = issueDisplayHandler;
        this.mUrl = url;
        this.mResponse = null;
        this.mCustomerId = customerId;
        mClient.connectTimeoutMillis();
        mClient.writeTimeoutMillis();
        mClient.readTimeoutMillis();

        File httpCacheDirectory = new File(mIssueDisplayHandler.mActivity.getApplicationContext().getCacheDir().getAbsolutePath(), "HttpCache");
        // The size limit is 2 * 1024 * 1024 = 2,097,152 bytes.
        Cache cache = new Cache(httpCacheDirectory, 2 * 1024 * 1024);
        mClient.cache();
    }

    public void run(){
        Request request = new Request.Builder()
                .url(this.mUrl)
                .build();

        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls onFailure for connection errors, timeouts and cancellation; no
                // response reaches this path.
                mIssueDisplayHandler.restartFailedDownload(IssueDisplayHandler.DOWNLOAD_TITLES);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // Handle the response
                if (response.isSuccessful()) {
                    // string() reads the whole body into memory and can only be read once for each
                    // response.
                    mResponse = response.body().string();

                    Parser.getInstance(mIssueDisplayHandler.mActivity).parseAndPersistTitle(mResponse, mCustomerId);

                    // The flag is set only after parsing has returned, and before
                    // continueDownloads runs.
                    mIssueDisplayHandler.mHasFinishedTitleDownloader = true;

                    stopTime = System.nanoTime();
                    // Nanoseconds are divided by 1,000,000 to get milliseconds, e.g. 1,500,000,000
                    // ns logs as 1500.
                    Log.d("TitleDownloader", "Finished = " + (stopTime-startTime)/1000000);

                    mIssueDisplayHandler.continueDownloads();
                }
                else {
                    // Download failed
                    mIssueDisplayHandler.restartFailedDownload(IssueDisplayHandler.DOWNLOAD_TITLES);
                }
            }
        });
    }
}
