/*
 * Downloads a JSON array of deletion records and removes each listed issue through the
 * delete-statement manager. The constructor stores the handler, URL, customer id and user flag.
 * run() enqueues an asynchronous GET whose callback runs on an OkHttp worker thread. Each array
 * element must carry integer issue_id and title_id fields, and the same customer id and user flag
 * apply to every deletion. It calls no handler method afterwards, so the handler is not told when
 * deletions finish or fail.
 */
package com.evsalia.tabook.communications.bgtasks;

import android.util.Log;

import com.evsalia.tabook.communications.networking.IssueDisplayHandler;
import com.evsalia.tabook.persistence.DatabaseDeleteStatementManager;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeletionDownloader {
    private final OkHttpClient mClient = new OkHttpClient();
    private long startTime, stopTime;
    private IssueDisplayHandler mIssueDisplayHandler;
    private String mUrl;
    private String mResponse;
    private int mCustomerId;
    private boolean mIsUser;

    /**
     * The handler's activity must already be set, because its application context is read here to
     * find the cache directory.
     */
    public DeletionDownloader(IssueDisplayHandler issueDisplayHandler, String url, int customerId, boolean isUser) {
        Log.d("DeletionDownloader", "Starting = " + url);
        startTime = System.nanoTime();
        this.mIssueDisplayHandler = issueDisplayHandler;
        this.mUrl = url;
        mResponse = null;
        this.mCustomerId = customerId;
        this.mIsUser = isUser;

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
                e.printStackTrace();
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status throws from inside the callback, so no deletions run and no
                // finish time is logged.
                if (!response.isSuccessful()) {
                    throw new IOException("Unexpected code " + response);
                } else {
                    mResponse = response.body().string();
                    try {
                        // The body must be a top-level JSON array. An object or malformed text
                        // raises JSONException, which is caught below.
                        JSONArray jsonArray = new JSONArray(mResponse);
                        // Deletions run one element at a time, and any exception leaves the loop.
                        // With three records where the second lacks title_id, only the first issue
                        // is deleted and the third is skipped.
                        for (int j = 0; j < jsonArray.length(); j++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(j);
                            DatabaseDeleteStatementManager.getInstance(mIssueDisplayHandler.mActivity.getApplicationContext()).
                                    deleteIssue(jsonObject.getInt("issue_id"),
                                    jsonObject.getInt("title_id"),
                                    mCustomerId,
                                    mIssueDisplayHandler.mActivity.getApplicationContext(),
                                    mIsUser);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }//catch

                    // The finish time is logged after the try block, even when parsing or deleting
                    // stopped early.
                    stopTime = System.nanoTime();
                    Log.d("DeletionDownloader", "Finished = " + (stopTime - startTime) / 1000000);
                }//else
            }

        });
    }

}
