package com.evsalia.tabook.persistence.dbclasses;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import com.evsalia.tabook.Interface.CustomerHasDocumentsInterface;
import com.evsalia.tabook.persistence.DownloadState;
import com.evsalia.tabook.persistence.FolderStructureHelper;
import com.j256.ormlite.field.DatabaseField;

/**
 * What UserHasDocuments and DeviceHasDocuments share: the issue of a customer's library, price,
 * ownership (hideSingleButton 1), subscription (hideAboButton 1), download state; the progress
 * fields are view state only.
 */
public abstract class CustomerDocument implements CustomerHasDocumentsInterface {

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = "issue_id", foreign = true, foreignAutoRefresh = true)
    private Issue issue;
    @DatabaseField(columnName = "price")
    private double price;
    @DatabaseField(columnName = "hide_abo_button")
    private int hideAboButton;
    @DatabaseField(columnName = "hide_single_button")
    private int hideSingleButton;
    @DatabaseField(columnName = "download_state")
    private DownloadState downloadState;
    @DatabaseField(columnName = "has_update")
    private boolean hasUpdate;
    private boolean isDownloading;
    private int progress;
    private ProgressBar progressBar;

    CustomerDocument() {
    }

    /** The download state starts DOWNLOADED when the issue's folder already holds a publication. */
    CustomerDocument(Context context, Issue issue, double price, int hideAboButton, int hideSingleButton) {
        this.issue = issue;
        this.price = price;
        this.hideAboButton = hideAboButton;
        this.hideSingleButton = hideSingleButton;
        this.downloadState = FolderStructureHelper.getInstance().getPublicationDownloadedStatus(context,
                Integer.toString(issue.getTitleId()), Integer.toString(issue.getIssueId()))
                ? DownloadState.DOWNLOADED : DownloadState.NOT_DOWNLOADED;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public Issue getIssue() {
        return issue;
    }

    @Override
    public void setIssue(Issue issue) {
        this.issue = issue;
    }

    @Override
    public double getPrice() {
        return price;
    }

    @Override
    public void setPrice(double price) {
        this.price = price;
    }

    @Override
    public int getHideAboButton() {
        return hideAboButton;
    }

    @Override
    public void setHideAboButton(int hideAboButton) {
        this.hideAboButton = hideAboButton;
    }

    @Override
    public int getHideSingleButton() {
        return hideSingleButton;
    }

    @Override
    public void setHideSingleButton(int hideSingleButton) {
        this.hideSingleButton = hideSingleButton;
    }

    @Override
    public DownloadState getDownloadState() {
        return downloadState;
    }

    @Override
    public void setDownloadState(DownloadState downloadState) {
        this.downloadState = downloadState;
    }

    @Override
    public boolean isHasUpdate() {
        return hasUpdate;
    }

    @Override
    public void setHasUpdate(boolean hasUpdate) {
        this.hasUpdate = hasUpdate;
    }

    @Override
    public boolean getIsDownloading() {
        return isDownloading;
    }

    @Override
    public void setIsDownloading(boolean isDownloading) {
        this.isDownloading = isDownloading;
    }

    @Override
    public int getProgress() {
        return progress;
    }

    @Override
    public ProgressBar getProgressBar() {
        return progressBar;
    }

    @Override
    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public void setProgress(int progress) {
        this.progress = progress;
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    /** The status icon shows once the issue is downloaded. */
    @Override
    public int getMenuItemVisibility() {
        return downloadState == DownloadState.DOWNLOADED ? View.VISIBLE : View.GONE;
    }

    /** The progress shows while the issue downloads. */
    @Override
    public int getProgressBarVisibility() {
        return (isDownloading || downloadState == DownloadState.DOWNLOADING) ? View.VISIBLE : View.GONE;
    }

    @Override
    public DownloadState getState() {
        return downloadState;
    }
}
