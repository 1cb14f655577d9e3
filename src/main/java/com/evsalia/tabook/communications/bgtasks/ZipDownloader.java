/*
 * Downloads one issue's publication ZIP, unpacks it into that issue's publications folder and
 * keeps the issue's download record and screens up to date, using Android's AsyncTask.
 * onPreExecute marks the record as downloading, saves that to the user or the device table
 * depending on mIsUser, and refreshes whichever screen mZipDownloaderTask names. doInBackground
 * then streams the file while reporting percentages, empties the folder except for the ZIP,
 * extracts the ZIP and returns its File, or null on any failure. onPostExecute uses that result
 * either to mark the record as downloaded, notify the listener, show a toast and refresh the
 * screen again, or to report failure only. A 401 status or an unknown content length sends the
 * response body to refreshSession for a session check.
 */
package com.evsalia.tabook.communications.bgtasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.evsalia.tabook.Interface.CustomerHasDocumentsInterface;
import com.evsalia.tabook.PublicationDetailActivity;
import com.evsalia.tabook.R;
import com.evsalia.tabook.communications.networking.AuthenticationHandler;
import com.evsalia.tabook.communications.networking.IssueDisplayHandler;
import com.evsalia.tabook.listeners.AuthenticationHandlerListener;
import com.evsalia.tabook.listeners.ZipDownloaderListener;
import com.evsalia.tabook.persistence.DatabaseUpdateStatementManager;
import com.evsalia.tabook.persistence.DownloadState;
import com.evsalia.tabook.persistence.FolderStructureHelper;
import com.evsalia.tabook.persistence.dbclasses.DeviceHasDocuments;
import com.evsalia.tabook.persistence.dbclasses.UserHasDocuments;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ZipDownloader extends AsyncTask<String, Integer, File>
{
    /**
     * Names the screen that started the download; it decides which UI refresh runs before and
     * after the download.
     */
    public enum ZipDownloaderTask {
        PUBLICATION_DETAIL_VIEW,
        TILE_LIST_ADAPTER,
        BIG_LIST_ADAPTER,
        SMALL_LIST_ADAPTER,
        RELATED_ISSUES_LIST
    }

    private ZipDownloaderTask 				mZipDownloaderTask;
    private ZipDownloaderListener 			listener;

    /**
     * May be null for the list-adapter tasks; PUBLICATION_DETAIL_VIEW uses it without a null
     * check, so it must be set for that task.
     */
    private PublicationDetailActivity 		mPublicationDetailView;
    private Activity 						mActivity;
    private CustomerHasDocumentsInterface   mCustomerHasDocuments;
    private int 							mCustomerId;
    private boolean							mIsUser;
    /**
     * Holds the last whole percentage posted, from 0 to 100, so that an update is sent only when
     * the value changes.
     */
    private int 							mProgress;
    /**
     * An issue id; the list tasks refresh the display only when it is 0 or more.
     */
    private int 							mIssueToScroll;

    public ZipDownloader(ZipDownloaderListener listener, PublicationDetailActivity activity,
                         Activity customerDocumentPage, CustomerHasDocumentsInterface customerHasDocuments,
                         int customerId, boolean isUser, ZipDownloaderTask zipDownloaderTask, int issueToScroll) {
        this.listener 					= listener;
        this.mPublicationDetailView 	= activity;
        this.mActivity 					= customerDocumentPage;
        this.mCustomerHasDocuments      = customerHasDocuments;
        this.mCustomerId 				= customerId;
        this.mIsUser 					= isUser;
        this.mZipDownloaderTask 		= zipDownloaderTask;
        this.mIssueToScroll             = issueToScroll;
    }

    @Override
    public void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the record shows DOWNLOADING before any
        // bytes arrive.
        mCustomerHasDocuments.setIsDownloading(true);
        mCustomerHasDocuments.setDownloadState(DownloadState.DOWNLOADING);
        // The cast must match mIsUser: a UserHasDocuments object when it is true and a
        // DeviceHasDocuments object otherwise, or a ClassCastException is thrown.
        if (mIsUser) {
            DatabaseUpdateStatementManager.getInstance(mActivity).updateUserHasDocument((UserHasDocuments) mCustomerHasDocuments);
        }
        else {
            DatabaseUpdateStatementManager.getInstance(mActivity).updateDeviceHasDocument((DeviceHasDocuments) mCustomerHasDocuments);
        }

        if (mZipDownloaderTask == ZipDownloaderTask.PUBLICATION_DETAIL_VIEW) {
            // onPreExecute already runs on the UI thread, so runOnUiThread runs the Runnable
            // straight away.
            this.mPublicationDetailView.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPublicationDetailView.setProgressBarVisibility();
                }
            });
        }
        else if (mZipDownloaderTask == ZipDownloaderTask.SMALL_LIST_ADAPTER) {
            if (mIssueToScroll >= 0) {
                new IssueDisplayHandler(this.mActivity).displayIssuesForIssueId(mIssueToScroll);
            }
        }
        else if (mZipDownloaderTask == ZipDownloaderTask.BIG_LIST_ADAPTER) {
            if (mIssueToScroll >= 0) {
                new IssueDisplayHandler(this.mActivity).displayIssuesForIssueId(mIssueToScroll);
            }
        }
        else if (mZipDownloaderTask == ZipDownloaderTask.TILE_LIST_ADAPTER) {
            if (mIssueToScroll >= 0) {
                new IssueDisplayHandler(this.mActivity).displayIssuesForIssueId(mIssueToScroll);
            }
        }
        else if (mZipDownloaderTask == ZipDownloaderTask.RELATED_ISSUES_LIST) {
            if (mPublicationDetailView != null) {
                mPublicationDetailView.populateRelatedIssuesList();
            }
        }
    }

    @Override
    protected File doInBackground(String... param) {
        // param[0] must be the download URL; an empty argument list throws
        // ArrayIndexOutOfBoundsException.
        Log.d("ZipDownloader", "Starting = " + param[0]);

        File publicationZip = null;
        try {
            Response errorResponse = null;
            URL url = new URL(param[0]);
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();

            try {
                // execute() blocks, which this background thread allows.
                Response response = client.newCall(request).execute();

                // Only status 200 is accepted; any other code, including other 2xx codes, makes
                // the task return null, so onPostExecute reports failure.
                if (response.code() !=200){
                    errorResponse = response;
                    // A 401 body is passed to refreshSession, which reads and closes it; every
                    // other error response is closed here.
                    if (response.code() ==401){
                        refreshSession(errorResponse);
                    } else {
                        response.close();
                    }
                    return null;
                }
                else{

                    // The target folder is keyed by title id and issue id, so each issue extracts
                    // into its own folder.
                    File publicationsDirectory = FolderStructureHelper.getInstance().getPublicationsDirectory(mActivity, Integer.toString(mCustomerHasDocuments.getIssue().getTitleId()), Integer.toString(mCustomerHasDocuments.getIssue().getIssueId()));
                    publicationZip = new File(publicationsDirectory, "publication.zip");
                    // Removes a ZIP left by an earlier attempt; the result is false when no such
                    // file existed and is only logged.
                    boolean isDeleted = publicationZip.delete();

                    Log.d("ZipDownloader", "Starting - Download Finished - Removed file = " + isDeleted);
                    FileOutputStream outputStream = new FileOutputStream(publicationZip);

                    InputStream is = response.body().byteStream();

                    byte[] buff = new byte[4096];
                    long progress = 0;
                    int read = 0;

                    // contentLength() returns -1 when the server sends no length, for example with
                    // chunked encoding; no percentage can be computed then.
                    long fileSize = response.body().contentLength();

                    Log.d(getClass().getSimpleName(), "Starting - Length of File = "+fileSize);

                    if (fileSize == -1) {
                        outputStream.close();
                        errorResponse = response;
                        // In that case the body is treated as a JSON session reply, and the task
                        // fails.
                        refreshSession(errorResponse);
                        return null;
                    }
                    else {
                        mProgress = 0;
                    }

                    while ((read = is.read(buff)) != -1) {
                        progress += read;
                        // Integer division truncates, e.g. 1,048,576 of 4,194,304 bytes gives
                        // 104,857,600 / 4,194,304 = 25; progress is a long, so the multiplication
                        // by 100 cannot overflow on large files.
                        long per = progress * 100 / fileSize;

                        outputStream.write(buff, 0, read);

                        // Because mProgress starts at 0, at most 100 updates are posted, one for
                        // each new whole percent.
                        if (mProgress != per) {
                            mProgress = (int)per;

                            if (mZipDownloaderTask == ZipDownloaderTask.PUBLICATION_DETAIL_VIEW) {
                                mPublicationDetailView.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mPublicationDetailView.setProgressBarProgress(mProgress);
                                    }
                                });
                            }
                            Log.d("ZipDownloader", "Starting - mProgress = " + mProgress);
                        }
                    }
                    is.close();
                    outputStream.close();

                    Log.d("ZipDownloader", "Starting - Download Finished");

                    // The temporary location has the same file name one level above the
                    // publications folder, so the ZIP can be parked outside the folder while that
                    // folder is emptied.
                    File newFile = new File(publicationZip.getParentFile().getParentFile(), publicationZip.getName());
                    // Clears that location first, because FileUtils.moveFile throws when the
                    // destination already exists.
                    isDeleted = newFile.delete();
                    Log.d("ZipDownloader", "Starting - Download Finished - Removed file = " + isDeleted);

                    // A file of 100 bytes or less is treated as a failed download and the task
                    // returns null without unzipping.
                    if (publicationZip.length() > 100) {
                        try {
                            // Start Unzipping Process
                            Log.d("ZipDownloader", "Starting - Starts Unzip");
                            if (publicationZip.exists()) {
                                // Moves the ZIP out, empties the folder of earlier extracted
                                // content, then moves the ZIP back, so the folder ends up holding
                                // only the new archive.
                                FileUtils.moveFile(publicationZip, newFile);
                                FileUtils.cleanDirectory(publicationZip.getParentFile());
                                FileUtils.moveFile(newFile, publicationZip);
                            }
                            ZipFile zipFile = new ZipFile(publicationZip);

                            try {
                                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                                while (entries.hasMoreElements()) {
                                    ZipEntry entry = entries.nextElement();
                                    // Entry names are resolved against the folder that holds the
                                    // ZIP, so the extracted files sit beside it.
                                    File entryDestination = new File(publicationZip.getParentFile(), entry.getName());
                                    // Skip entries that would resolve outside the publication directory
                                    if (!entryDestination.getCanonicalPath().startsWith(publicationZip.getParentFile().getCanonicalPath() + File.separator)) {
                                        continue;
                                    }
                                    // Creates the parent folders even when the archive has no
                                    // directory entry for them, or lists it after the files.
                                    new File(entryDestination.getParent()).mkdirs();
                                    // Existing files are not overwritten, so when two entries
                                    // share a name the first one wins.
                                    if (!entryDestination.exists()) {
                                        if (entry.isDirectory()) {
                                            entryDestination.mkdirs();
                                        }
                                        else {
                                            byte[] buffer = new byte[8192];
                                            int len;
                                            BufferedInputStream in = null;
                                            BufferedOutputStream out = null;
                                            try {
                                                // The output stream is opened before the input
                                                // stream, so the finally block still closes it if
                                                // getInputStream throws.
                                                out = new BufferedOutputStream(new FileOutputStream(entryDestination));
                                                in = new BufferedInputStream(zipFile.getInputStream(entry));
                                                while ((len = in.read(buffer)) != -1) {
                                                    out.write(buffer, 0, len);
                                                }
                                            } finally {
                                                if (in != null) {
                                                    in.close();
                                                }
                                                if (out != null) {
                                                    out.close();
                                                }
                                            }
                                        }
                                    }
                                }
                                Log.d("ZipDownloader", "Starting - Finish Unzip");
                            } finally {
                                // Runs even when extraction throws; that IOException is then
                                // caught below and the task returns null, leaving any files
                                // already written in place.
                                zipFile.close();
                            }

                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            return null;
                        }
                    }
                    else {
                        return null;
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }

        // Returns the ZIP File itself, not its folder; the extracted content sits in the ZIP's
        // parent folder.
        return publicationZip;
    }

    @Override
    protected void onPostExecute(File result) {
        // A null result covers every failure path in doInBackground: bad URL, non-200 status,
        // unknown length, a file that is too small and I/O errors.
        if (result != null) {
            mCustomerHasDocuments.setIsDownloading(false);
            mCustomerHasDocuments.setDownloadState(DownloadState.DOWNLOADED);
            // Saves the DOWNLOADED state for this issue and customer to the user or the device
            // table, chosen by mIsUser.
            DatabaseUpdateStatementManager.getInstance(this.mActivity).updateDownloadState(mCustomerHasDocuments.getIssue(), mCustomerId, mIsUser);
            listener.onRemoteCallSucceed(result);

            // onPostExecute runs on the UI thread, so the toast is shown straight away.
            this.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SuperToast.create(mActivity, mCustomerHasDocuments.getIssue().getIssueName() + " " + mActivity.getResources().getString(R.string.download_complete_string) , SuperToast.Duration.LONG,
                            Style.getStyle(8, SuperToast.Animations.POPUP)).show();
                }
            });

            if (mZipDownloaderTask == ZipDownloaderTask.PUBLICATION_DETAIL_VIEW) {
                this.mPublicationDetailView.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPublicationDetailView.setProgressBarVisibility();
                    }
                });
            }
            else if (mZipDownloaderTask == ZipDownloaderTask.SMALL_LIST_ADAPTER) {
                if (mIssueToScroll >= 0) {
                    new IssueDisplayHandler(this.mActivity).displayIssuesForIssueId(mIssueToScroll);
                }
            }
            else if (mZipDownloaderTask == ZipDownloaderTask.BIG_LIST_ADAPTER) {
                if (mIssueToScroll >= 0) {
                    new IssueDisplayHandler(this.mActivity).displayIssuesForIssueId(mIssueToScroll);
                }
            }
            else if (mZipDownloaderTask == ZipDownloaderTask.TILE_LIST_ADAPTER) {
                if (mIssueToScroll >= 0) {
                    new IssueDisplayHandler(this.mActivity).displayIssuesForIssueId(mIssueToScroll);
                }
            }
            else if (mZipDownloaderTask == ZipDownloaderTask.RELATED_ISSUES_LIST) {
                if (mPublicationDetailView != null) {
                    // Unlike the list tasks, this passes mIssueToScroll without checking whether
                    // it is negative.
                    mPublicationDetailView.populateRelatedIssuesListForIssueId(mIssueToScroll);
                }
            }
        }
        else {
            // Only the listener is told of the failure; the record keeps the isDownloading flag
            // and the DOWNLOADING state set in onPreExecute.
            listener.onRemoteCallFailed(null);
        }
    }

    private void refreshSession(Response response) throws IOException {
        JSONObject jsonObject;
        try {
            String responseBodyString = null;
            if (response.body() != null) {
                // The body can be read only once, so it is read into a string here and then
                // closed.
                responseBodyString = response.body().string();
                response.body().close();
            }
            // A body that is not a JSON object throws JSONException, which is caught below, so no
            // session check runs.
            jsonObject = new JSONObject(responseBodyString);
            // Both callbacks are empty, so the result of the session check does not change this
            // task's outcome and no retry follows.
            AuthenticationHandler authenticationHandler = new AuthenticationHandler(mActivity, new AuthenticationHandlerListener() {

                @Override
                public void onAuthenticationSucceed() {

                }

                @Override
                public void onAuthenticationFailed() {

                }
            });
            // Passes the parsed error JSON and the customer id to
            // AuthenticationHandler.checkSession.
            authenticationHandler.checkSession(jsonObject, mCustomerId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
