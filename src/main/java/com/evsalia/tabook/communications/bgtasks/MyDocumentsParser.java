/*
 * Parses and persists the my-documents JSON string on an AsyncTask background thread, then calls
 * dataDownloadComplete on the handler from the UI thread. Only json[0] of the execute arguments is
 * used. Unlike the library parser, it sets no handler flag and does not call continueDownloads.
 * Its completion call is dataDownloadComplete instead.
 */
package com.evsalia.tabook.communications.bgtasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.evsalia.tabook.communications.networking.IssueDisplayHandler;
import com.evsalia.tabook.persistence.jsonparser.Parser;

public class MyDocumentsParser extends AsyncTask<String, Integer, String> {
    private Activity mActivity = null;
    private long startTime;
    private long stopTime;
    private int customerId;
    private IssueDisplayHandler mIssueDisplayHandler;

    //constructor
    public MyDocumentsParser(Activity activity, IssueDisplayHandler issueDisplayHandler, int customerId) {
        this.mActivity = activity;
        this.customerId = customerId;
        this.mIssueDisplayHandler = issueDisplayHandler;
    }

    //onPreExecute is not used
    @Override
    protected String doInBackground(String... json) {
        Log.d(getClass().getSimpleName(), "Starting");
        startTime = System.nanoTime();
        Parser parser = Parser.getInstance(mActivity);
        // Persisting finishes before onPostExecute runs, so dataDownloadComplete is called only
        // after the documents are stored.
        parser.parseAndPersistMyDocuments(json[0], customerId);
        return ("Executed");
    }

    @Override
    protected void onPostExecute(String result) {
        stopTime = System.nanoTime();
        Log.d(getClass().getSimpleName(), "Finished = " + (stopTime - startTime) / 1000000);
        // This runs on the UI thread, so the handler's completion work can touch views directly.
        mIssueDisplayHandler.dataDownloadComplete();
    }
}//end MyDocumentsParser
