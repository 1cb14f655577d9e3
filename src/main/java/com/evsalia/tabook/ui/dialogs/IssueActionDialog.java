/*
 * Shows a menu of actions for one issue (update, read, details, delete) and carries out the one
 * the user taps. onCreateDialog reads the issue id, title id and a download task tag from its
 * arguments. It then loads the customer's document record from the user or device side, depending
 * on the logged-in flag in shared preferences, and builds the rows from that record's flags.
 * Delete and update first remove the issue from the database and then refresh either the
 * publication detail screen or the issue list. Update also downloads the issue again through
 * ZipDownloader and saves the new download state when the listener reports success.
 */
package com.evsalia.tabook.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.evsalia.tabook.Interface.CustomerHasDocumentsInterface;
import com.evsalia.tabook.MainActivity;
import com.evsalia.tabook.PublicationDetailActivity;
import com.evsalia.tabook.R;
import com.evsalia.tabook.ReaderActivity;
import com.evsalia.tabook.communications.bgtasks.ZipDownloader;
import com.evsalia.tabook.communications.bgtasks.ZipDownloader.ZipDownloaderTask;
import com.evsalia.tabook.communications.networking.IssueDisplayHandler;
import com.evsalia.tabook.communications.networking.NetworkUrlBuilder;
import com.evsalia.tabook.communications.networking.NetworkingHelper;
import com.evsalia.tabook.device.DeviceInfo;
import com.evsalia.tabook.device.DeviceUniqueId;
import com.evsalia.tabook.listeners.ZipDownloaderListener;
import com.evsalia.tabook.persistence.DatabaseDeleteStatementManager;
import com.evsalia.tabook.persistence.DatabaseSelectStatementManager;
import com.evsalia.tabook.persistence.DatabaseUpdateStatementManager;
import com.evsalia.tabook.persistence.DownloadState;
import com.evsalia.tabook.persistence.dbclasses.Device;
import com.evsalia.tabook.persistence.dbclasses.DeviceHasDocuments;
import com.evsalia.tabook.persistence.dbclasses.Issue;
import com.evsalia.tabook.persistence.dbclasses.User;
import com.evsalia.tabook.persistence.dbclasses.UserHasDocuments;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

public class IssueActionDialog extends DialogFragment {
	
	private Properties mProps = DeviceInfo.getProps();
	private int mTitleId;	
	private int mIssueId;
	/**
	 * Holds null at construction, because no activity is attached yet. onCreateDialog assigns the
	 * attached activity, which the download callbacks later use.
	 */
	private Activity mActivity = getActivity();
	private NetworkingHelper mNetHelper;
	private CustomerHasDocumentsInterface mCustomerHasDocuments;
	private SharedPreferences mSharedPrefs; 
	/**
	 * Optional and set through the setter. After an update, a null value sends the refresh to the
	 * issue list. Delete calls it only when it is non-null and the task tag is
	 * RELATED_ISSUES_LIST.
	 */
	private PublicationDetailActivity mPublicationDetailView;
	/**
	 * Chooses which screen deleteIssue refreshes, and is handed to ZipDownloader unchanged.
	 */
	private ZipDownloaderTask mZipDownloaderTask;

	public void setPublicationDetailView(PublicationDetailActivity activity) {
		this.mPublicationDetailView = activity;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Log.d(getClass().getSimpleName(), "onCreateDialog");
		mSharedPrefs = getActivity().getSharedPreferences(mProps.getProperty("SHARED_PREFERENCES_FILE_NAME"), Context.MODE_PRIVATE);
		mNetHelper = new NetworkingHelper(getActivity());
		mActivity = getActivity();
		
    	// Without arguments the ids stay 0 and the task stays null, so the issue lookup below runs
    	// with id 0.
    	if (getArguments() != null) {
    		mIssueId = getArguments().getInt("issueId");
    		mTitleId = getArguments().getInt("titleId");
    		mZipDownloaderTask = (ZipDownloaderTask) getArguments().getSerializable("zipDownloaderTask");
		}    	
    	 
    	
		int customerId = mSharedPrefs.getInt("customerId", 0);
    	final Issue issue = DatabaseSelectStatementManager.getInstance(getActivity().getBaseContext()).getIssueByIssueId(mIssueId);

		// Logged-in customers get their record from the user side, others from the device side.
		// Both satisfy CustomerHasDocuments, and the update callback later casts back to the
		// concrete type using the same flag.
		if(mSharedPrefs.getBoolean("isUserLoggedIn", false)){
			User user = DatabaseSelectStatementManager.getInstance(getActivity().getApplicationContext()).getUserByCustomerId(customerId);
			mCustomerHasDocuments = DatabaseSelectStatementManager.getInstance(getActivity().getApplicationContext()).getUserDocument(issue, user);
		}else{			
			Device device = DatabaseSelectStatementManager.getInstance(getActivity().getApplicationContext()).getDeviceByCustomerId(customerId);
			mCustomerHasDocuments = DatabaseSelectStatementManager.getInstance(getActivity().getApplicationContext()).getDeviceDocument(issue, device);
		}
		
		AlertDialog.Builder issueActionDialogBuilder = new AlertDialog.Builder(getActivity());
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		// The parent only supplies layout parameters. With attachToRoot false, the view is not
		// added to main_layout_id.
		View dialogLayout = inflater.inflate(R.layout.issue_action_dialog, (ViewGroup) mActivity.findViewById(R.id.main_layout_id), false);
		issueActionDialogBuilder.setView(dialogLayout);
		final AlertDialog dialog = issueActionDialogBuilder.create();
		
		Button cancelButton = (Button) dialogLayout.findViewById(R.id.issue_action_dialog_cancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();				
			}
		});
		
		//Popup with standard options
		final ListView issueListView = (ListView) dialogLayout.findViewById(R.id.issue_action_dialog_list_view);
		final ArrayList<String> actions = new ArrayList<String>();

		// Update appears only when the record has an update. Read appears only when the record is
		// downloaded and hideSingleButton is 1. Details and Delete always appear. For example, a
		// downloaded issue with an update and hideSingleButton 1 shows four rows in that order.
		if(mCustomerHasDocuments.isHasUpdate())
			actions.add(getString(R.string.issue_update_label));
		if(mCustomerHasDocuments.getDownloadState().equals(DownloadState.DOWNLOADED)){
			if(mCustomerHasDocuments.getHideSingleButton() == 1){
				actions.add(getString(R.string.read));
			}
		}
			
		actions.add(getString(R.string.issue_show_details_label));
		actions.add(getString(R.string.issue_delete_label));
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.reader_share_options_dialog_list_item, android.R.id.text1, actions);
		issueListView.setAdapter(adapter);
		
		issueActionDialogBuilder.setView(issueListView);
		
		// user clicked on list
		issueListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				Log.d(getClass().getSimpleName(), actions.get(position));
				
				// Rows are matched by label text rather than position because which rows exist
				// varies. The labels come from the same string resources used to build the list.
				if(actions.get(position).equals(getString(R.string.issue_update_label))){
					updateIssue();
				}else if(actions.get(position).equals(getString(R.string.read))){
					readIssue();
				}else if(actions.get(position).equals(getString(R.string.issue_show_details_label))){
					viewIssueDetails();
				}else if(actions.get(position).equals(getString(R.string.issue_delete_label))){
					deleteIssue();
				}
				
				// Every tap closes the menu, even though deleteIssue and updateIssue also call
				// dismiss themselves.
				dialog.dismiss();				
			}

		});

		return dialog;
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only logs the task. The ids and the task come back from the arguments bundle when the
		// fragment is recreated.
		Log.d(getClass().getSimpleName(), "onSaveInstanceState - mZipDownloaderTask = " + mZipDownloaderTask);
	}

	private void readIssue(){
		Log.d(getClass().getSimpleName(), "readIssue");
		
		// open reader
		final Intent readerIntent = new Intent(getActivity(), ReaderActivity.class);
		// These extra names form the contract with ReaderActivity.
		readerIntent.putExtra("issue_id", mIssueId);
		readerIntent.putExtra("title_id", mTitleId);
		startActivity(readerIntent);
	}
	
	private void deleteIssue(){
		Log.d(getClass().getSimpleName(), "deleteIssue");

		int customerId = mSharedPrefs.getInt("customerId", 0);
		boolean isUserLoggedIn = mSharedPrefs.getBoolean("isUserLoggedIn", false); 
		
		try {
			// The issue is deleted before its bookmarks. If either call throws IOException, the
			// rest of the try is skipped and the trace is printed, but the refresh and the success
			// toast still run.
			DatabaseDeleteStatementManager.getInstance(getActivity().getApplicationContext()).deleteIssue(mIssueId, mTitleId, customerId, getActivity().getApplicationContext(), isUserLoggedIn);
			DatabaseDeleteStatementManager.getInstance(getActivity().getApplicationContext()).deleteAllBookmarks(customerId, mIssueId, isUserLoggedIn);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		Log.d(getClass().getSimpleName(), "deleteIssue - mZipDownloaderTask = " + mZipDownloaderTask);
		if (mZipDownloaderTask == ZipDownloaderTask.RELATED_ISSUES_LIST) {
			// refresh detail view
			if(mPublicationDetailView != null){
				mPublicationDetailView.populateRelatedIssuesList();				
			}
		} else {
			// refresh issue list view
			new IssueDisplayHandler(getActivity()).displayIssues();
		}
		// The toast shows the issue name followed by the success label for 3500 ms. runOnUiThread
		// runs it at once when already on the UI thread.
		getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                SuperToast.create(
						getActivity(),
                		mCustomerHasDocuments.getIssue().getIssueName() +
								" " +
								getResources().getString(R.string.issue_delete_successfully_label),
                		3500,
						Style.getStyle(8, SuperToast.Animations.POPUP)).show();
            }
        });
		
		dismiss();
	}
	
	private void viewIssueDetails(){
		final Intent detailViewIntent = new Intent(getActivity(), PublicationDetailActivity.class);
		detailViewIntent.putExtra("issue_id", mIssueId);
		// Customer id falls back to 0 when none is stored, as elsewhere in this class.
		detailViewIntent.putExtra("customer_id", mSharedPrefs.getInt("customerId", 0));
		startActivity(detailViewIntent);
	}
	
	public void updateIssue(){
		Log.d(getClass().getSimpleName(), "Update Method entered!");
		
		//controlling network connection
		if (mNetHelper != null) {		
			// The device counts as offline only when neither Wi-Fi nor mobile reports a
			// connection. In that case only the error dialog appears and nothing is deleted. When
			// mNetHelper is still null, before onCreateDialog, the method does nothing.
			if (!mNetHelper.isWifiConnected() && !mNetHelper.isMobileConnected()) {
				showNoInternetConnectionDialog();
			} else {
				int customerId = mSharedPrefs.getInt("customerId", 0);
				boolean isUserLoggedIn = mSharedPrefs.getBoolean("isUserLoggedIn", false);
				
				try {
					//Delete old version of the issue in the database
					DatabaseDeleteStatementManager.getInstance(getActivity().getApplicationContext()).deleteIssue(mIssueId, mTitleId, customerId, getActivity().getApplicationContext(), isUserLoggedIn);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				//Download url
				NetworkUrlBuilder urlBuilder = new NetworkUrlBuilder();
				// The URL is built from the stored publisher id and session id (empty strings when
				// missing), the device's unique id, a fixed action name and the issue id taken
				// from the loaded record.
				String downloadUrl = urlBuilder.getDownloadUrl(mSharedPrefs.getString("publisherId", ""), DeviceUniqueId.getUniqueDeviceId(getActivity().getApplicationContext()).getId(), mSharedPrefs.getString("sessionId", ""), "generatePDFTronIssue", 
						Integer.toString(mCustomerHasDocuments.getIssue().getIssueId()));
								
				//downloading the new issue
					ZipDownloader zipDownloader = new ZipDownloader(new ZipDownloaderListener() {
						
						@Override
						public void onRemoteCallSucceed(File dir) {
							Log.d(getClass().getSimpleName(), "onRemoteCallSucceed");
							
							//Get a Editor
							Editor editor = mSharedPrefs.edit();
							// Stores REFRESH_DATABASE_DATA under the ExecuteOnStart key for
							// MainActivity.
							editor.putString("ExecuteOnStart", MainActivity.ExecuteOnStart.REFRESH_DATABASE_DATA.toString());
							editor.apply();
							
							// A null dir leaves the record's flags unchanged, but the record is
							// still written and the UI is still refreshed below.
							if(dir != null){
								Log.d(getClass().getSimpleName(), "download complete!");
								
								mCustomerHasDocuments.setDownloadState(DownloadState.DOWNLOADED);
								mCustomerHasDocuments.setHasUpdate(false);
											
							}
	
							//Update the database entry of the issue
							if(mSharedPrefs.getBoolean("isUserLoggedIn", false)){
								// The cast relies on the logged-in flag still having the value it
								// had when onCreateDialog chose the record type. Both writes use
								// mActivity, captured in onCreateDialog.
								DatabaseUpdateStatementManager.getInstance(mActivity.getApplicationContext()).updateUserHasDocument((UserHasDocuments) mCustomerHasDocuments);
							}else{
								DatabaseUpdateStatementManager.getInstance(mActivity.getApplicationContext()).updateDeviceHasDocument((DeviceHasDocuments) mCustomerHasDocuments);
							}
							
							// update the UI
							if(mPublicationDetailView != null){
								mPublicationDetailView.populateRelatedIssuesList();				
							}else{
								new IssueDisplayHandler(mActivity).displayIssues();
							}
						}
							
						@Override
						public void onRemoteCallFailed(String errorId) {
							Log.d(getClass().getSimpleName(), "onRemoteCallFailed");
							
							// Marks the issue as not downloaded with an update pending in the
							// in-memory record only, so the update row is offered again. The
							// record is not written to the database here.
							mCustomerHasDocuments.setDownloadState(DownloadState.NOT_DOWNLOADED);
							mCustomerHasDocuments.setHasUpdate(true);
							
							FragmentTransaction ft = mActivity.getFragmentManager()
									.beginTransaction();
							GenericErrorDialog newInstance = GenericErrorDialog.newInstance(mActivity.getString(R.string.publication_detail_button_error_downloading_title),
									mActivity.getString(R.string.publication_detail_button_error_downloading_description));
							newInstance.show(ft, "errorDialog");
						}
					}, mPublicationDetailView, mActivity, mCustomerHasDocuments, mSharedPrefs.getInt("customerId", 0), mSharedPrefs.getBoolean("isUserLoggedIn", false), mZipDownloaderTask, mIssueId);
					zipDownloader.execute(downloadUrl);					
						
					// The menu closes right after the download starts. Results arrive through the
					// listener, which works only with fields captured earlier.
					dismiss();
			}
		}	
	}

	private void showNoInternetConnectionDialog() {
		FragmentTransaction ft = getActivity().getFragmentManager()
				.beginTransaction();
		// Removes any fragment tagged "dialog" in the same transaction that shows the error
		// dialog.
		Fragment prev = getActivity().getFragmentManager().findFragmentByTag(
				"dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		// Adding to the back stack lets Back reverse this transaction.
		ft.addToBackStack(null);
		GenericErrorDialog newInstance = GenericErrorDialog.newInstance(
				getActivity().getResources().getString(R.string.no_internet_connection_title),
				getActivity().getResources().getString(R.string.no_internet_connection_message));
		newInstance.show(ft, "errorDialog");
	}
}
