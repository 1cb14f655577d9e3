/*
 * Downloads a topics document with OkHttp on a background callback and replaces the stored topics
 * for one customer with its contents. The constructor stores the URL and customer id and starts a
 * timer, and run() sends the request. On success the callback deletes every stored topic, saves
 * the new ones through the shared Parser, sets the handler's topic-finished flag and calls
 * continueDownloads. On any failure it asks the IssueDisplayHandler to restart the DOWNLOAD_TOPICS
 * step. The handler's mActivity must be set before construction.
 */
package com.evsalia.tabook.communications.bgtasks;

import android.util.Log;

import com.evsalia.tabook.communications.networking.IssueDisplayHandler;
import com.evsalia.tabook.persistence.DatabaseDeleteStatementManager;
import com.evsalia.tabook.persistence.jsonparser.Parser;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class TopicDownloader {

    private final OkHttpClient 		mClient = new OkHttpClient();
    private IssueDisplayHandler 	mIssueDisplayHandler;
    private String 					mUrl;
    private int 					mCustomerId;
    private String 					mResponse;
    /**
     * Only used for the elapsed-time log; the timer starts at construction, not when run() is
     * called.
     */
    private long 					startTime;
    private long 					stopTime;

    public TopicDownloader(IssueDisplayHandler issueDisplayHandler, String url, int customerId){
        Log.d("TopicDownloader", "Starting = " + url);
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
                // Reached on connection errors, timeouts or cancellation, so the existing topics
                // are left untouched.
                mIssueDisplayHandler.restartFailedDownload(IssueDisplayHandler.DOWNLOAD_TOPICS);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // Handle the response
                if (response.isSuccessful()) {
                    // The body can be read only once, so it is kept in mResponse for the parser.
                    mResponse = response.body().string();

                    // Every stored topic is removed before parsing, so the new set replaces the
                    // old one rather than merging with it; this happens only after a successful
                    // status.
                    DatabaseDeleteStatementManager.getInstance(mIssueDisplayHandler.mActivity.getApplicationContext()).deleteAllTopics();
                    Parser.getInstance(mIssueDisplayHandler.mActivity).parseAndPersistTopic(mResponse, mCustomerId);

                    // Set after the topics are saved, and before continueDownloads runs.
                    mIssueDisplayHandler.mHasFinishedTopicDownloader = true;

                    stopTime = System.nanoTime();
                    // For example, 250,000,000 ns / 1,000,000 logs 250 ms.
                    Log.d("TopicDownloader", "Finished = " + (stopTime-startTime)/1000000);

                    mIssueDisplayHandler.continueDownloads();
                }
                else {
                    // Download failed
                    mIssueDisplayHandler.restartFailedDownload(IssueDisplayHandler.DOWNLOAD_TOPICS);
                }
            }
        });
    }
}
