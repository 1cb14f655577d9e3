/*
 * Shows a list of saved annotation revisions for the reader and lets the user either restore one
 * or start a fresh synchronization. A caller fills the fragment through its setters before showing
 * it. setVersions turns a JSON array into VersionListItem rows, and the reader control and shared
 * preferences are kept for later use. onCreateDialog builds the view from that state. Tapping a
 * row asks the reader control to download that revision's annotations, while the button hands the
 * same control and preferences to a new ReaderSynchronizeDialog. Either action closes this dialog.
 */
package com.evsalia.tabook.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.evsalia.tabook.R;
import com.evsalia.tabook.pdftron.reader.ReaderViewControl;
import com.evsalia.tabook.ui.listadapter.ReaderSynchronizeRevisionsDialogListAdapter;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class ReaderSynchronizeRevisionsDialog extends DialogFragment {

private String mResponse;


private ReaderViewControl mReaderViewControl;
private SharedPreferences mSharedPrefs;
/**
 * Created only in setVersions, so that method has to run before onCreateDialog; row clicks index
 * into this same list by position.
 */
private LinkedList<VersionListItem> mRevisions;

public void setAnnotationsList( String response )
	{
	mResponse = response;
	}

public void setSharedPrefs( SharedPreferences sharedPrefs )
		{
		mSharedPrefs = sharedPrefs;
		}

	public void setReaderViewControl( ReaderViewControl readerViewControl )
	{
	mReaderViewControl = readerViewControl;	
		
	}


/**
 * Rebuilds the list from scratch on each call. Each object needs create_date, device_name, size
 * and revision. The title takes create_date and the description joins the next two, so device
 * "Tab" with size "120" reads "Tab 120KB". A missing key throws JSONException, which ends the loop
 * but keeps the rows already added: if the third object lacks size, the list holds the first two.
 */
public void setVersions( JSONArray jsonRevisions )
	{
	mRevisions = new LinkedList<VersionListItem>();

	try {
		for ( int i = 0; i < jsonRevisions.length(); i ++ )
			{
			JSONObject jsonRevision = jsonRevisions.getJSONObject(i);
			Log.d("ReaderIndexDialog", "json_data = " + jsonRevision);
			VersionListItem newRevisionListItem = new VersionListItem();
			newRevisionListItem.title = jsonRevision.getString("create_date");
			newRevisionListItem.description = jsonRevision.getString("device_name") +" "+ jsonRevision.getString("size") + "KB";

			newRevisionListItem.revision = jsonRevision.getString("revision");

			mRevisions.add(newRevisionListItem);
			}
	} catch (JSONException e) {
		e.printStackTrace();
	}
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		LayoutInflater inflater = (LayoutInflater)getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.reader_synchronize_revisions_dialog, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setView(contentView);
		
		final Dialog dialog = builder.create();
		
		
		Button synchronizeButton = (Button)contentView.findViewById(R.id.reader_synchronize_revisions_dialog_button );
		synchronizeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				ReaderSynchronizeDialog synchronizeDialog = new ReaderSynchronizeDialog();
				
				synchronizeDialog.setReaderViewControl(mReaderViewControl);
				synchronizeDialog.setSharedPrefs(mSharedPrefs);
				// The new dialog is shown through this fragment's manager before this one is
				// dismissed.
				synchronizeDialog.show(getFragmentManager(), "Synchronize");
				
				dialog.dismiss();
			}
			
		});

		ListView someListView = (ListView)contentView.findViewById(R.id.reader_synchronize_revisions_dialog_list_view);
		final ReaderSynchronizeRevisionsDialogListAdapter listAdapter = new ReaderSynchronizeRevisionsDialogListAdapter( getActivity().getBaseContext(), mRevisions );
		someListView.setAdapter(listAdapter);
		someListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long rowId) {
				Log.d("ReaderIndexDialog", "onItemClick");
				VersionListItem newRevision = mRevisions.get( position );
				// Force download annotation Revision newRevision
				mReaderViewControl.downloadAnnotationsFile(Integer.parseInt(newRevision.revision));
				dialog.dismiss();
			}});


		return dialog;
	}
	
	public static class VersionListItem
		{
		public String title;		
		public String description;
		public String revision;
		}
}
