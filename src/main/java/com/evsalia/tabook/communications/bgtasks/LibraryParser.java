/*
 * Parses and persists a library JSON string on an AsyncTask background thread, then reports back
 * to the handler on the UI thread. execute must be given the JSON as its first argument, because
 * only json[0] is read. After the data is persisted, onPostExecute sets the handler's
 * library-parser flag and calls continueDownloads so the download sequence can go on.
 */
package com.evsalia.tabook.communications.bgtasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.evsalia.tabook.communications.networking.IssueDisplayHandler;
import com.evsalia.tabook.persistence.jsonparser.Parser;

public class LibraryParser extends AsyncTask<String, Integer, String> {
    private Activity mActivity = null;
    private long startTime;
    private long stopTime;
    private int customerId;
    private IssueDisplayHandler mIssueDisplayHandler;

    //constructor
    public LibraryParser(Activity activity, IssueDisplayHandler issueDisplayHandler, int customerId) {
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
        // Calling execute with no arguments makes json[0] throw ArrayIndexOutOfBoundsException,
        // and any extra arguments are ignored.
        parser.parseAndPersistLibrary(json[0], customerId);
        // onPostExecute ignores this value; returning it only completes the task.
        return ("Executed");
    }

    @Override
    protected void onPostExecute(String result) {
        stopTime = System.nanoTime();
        // The duration covers parsing only, from the start of doInBackground to the start of
        // onPostExecute.
        Log.d(getClass().getSimpleName(), "Finished = " + (stopTime - startTime) / 1000000);
        mIssueDisplayHandler.mHasFinishedLibraryParser = true;
        mIssueDisplayHandler.continueDownloads();
    }
}//end LibraryParser
