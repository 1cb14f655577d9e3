/*
 * Contract for a record that links a customer to an issue, with a price and the state shown while
 * the issue downloads: a download flag, progress and its ProgressBar, the visibility of the menu
 * item and progress bar, flags to hide the single and abo buttons, an update flag and a
 * DownloadState. getDownloadState and getState both return a DownloadState, and the contract
 * leaves any difference to the implementing class.
 */
package com.evsalia.tabook.Interface;

import android.widget.ProgressBar;

import com.evsalia.tabook.persistence.DownloadState;
import com.evsalia.tabook.persistence.dbclasses.Issue;

public interface CustomerHasDocumentsInterface
{
	int getId();
	void setId(int id);

	CustomerInterface	getCustomer();
	void setCustomer(CustomerInterface customer);

	Issue	getIssue();
	void setIssue(Issue issue);

	double getPrice();
	void setPrice(double price);

	boolean getIsDownloading();
	void setIsDownloading(boolean isDownloading);

	int getMenuItemVisibility();

	int getProgressBarVisibility();

	void setProgress(int progress);
	int	getProgress();

	void setProgressBar(ProgressBar progressBar);
	ProgressBar	getProgressBar();

	DownloadState getDownloadState();
	void setDownloadState(DownloadState aDownloadState);

	int getHideSingleButton();
	void setHideSingleButton(int aHideSingleButton);

	int getHideAboButton();
	void setHideAboButton(int aHideAboButton);

	boolean isHasUpdate();

	void setHasUpdate(boolean aHasUpdate);

	DownloadState getState();
}
