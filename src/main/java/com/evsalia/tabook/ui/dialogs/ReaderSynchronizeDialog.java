/*
 * Lists the annotation sets saved on the server for the current issue and lets the reader load
 * one, save the current annotations or browse older revisions. onCreateDialog builds the view,
 * then runs an AnnotationsDownloader for a URL built from the stored publisher, session and
 * customer ids. Its success callback parses the JSON into mAnnotations and posts refreshListItems
 * to the UI thread. A row tap downloads that set's latest revision, and onRemoteCallSucceed(int)
 * opens ReaderSynchronizeRevisionsDialog with the full response. setSharedPrefs and
 * setReaderViewControl must both be called before the dialog is shown.
 */
package com.evsalia.tabook.ui.dialogs;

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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evsalia.tabook.R;
import com.evsalia.tabook.communications.bgtasks.AnnotationsDownloader;
import com.evsalia.tabook.communications.networking.NetworkUrlBuilder;
import com.evsalia.tabook.listeners.AnnotationsDownloaderListener;
import com.evsalia.tabook.listeners.RevisionClickListener;
import com.evsalia.tabook.pdftron.reader.ReaderViewControl;
import com.evsalia.tabook.ui.listadapter.ReaderSynchronizeDialogListAdapter;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reader synchronize fragment
 */
public class ReaderSynchronizeDialog extends DialogFragment implements RevisionClickListener
{
	/**
	 * One list row. title is the latest version's create_date, description is the key plus the
	 * size in KB, and versions holds every version of that key, with index 0 treated as the
	 * latest.
	 */
	public static class AnnotationListItem
	{
		public String title;
		public String description;
		public JSONArray versions;
	}

	/**
	 * Raw JSON from the last successful download, passed unchanged to the revisions dialog.
	 */
	private String mResponse;
	private View mView;
	private SharedPreferences mSharedPrefs;
	/**
	 * Rebuilt on each download and sorted, so row positions index into it in sorted order.
	 */
	private LinkedList<AnnotationListItem> mAnnotations = new LinkedList<AnnotationListItem>();
	private ReaderSynchronizeDialogListAdapter mListAdapter;
	private ReaderViewControl mReaderViewControl;
	/**
	 * Kept in a field so the button and row handlers can close the dialog.
	 */
	private Dialog mDialog;

	public ReaderSynchronizeDialog() {}

	public void setSharedPrefs(SharedPreferences shared_prefs)
	{
		this.mSharedPrefs = shared_prefs;
	}

	public void setReaderViewControl(ReaderViewControl reader_view_control)
	{
		this.mReaderViewControl = reader_view_control;
	}

	/**
	 * The progress header is hidden, and the list or the empty text is shown, only once
	 * refreshListItems runs after the download.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Log.d("ReaderIndexDialog", "onCreateDialog");

		LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mView = inflater.inflate(R.layout.reader_synchronize_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(this.mView);
		this.mDialog = builder.create();

		Button save_button = (Button) this.mView.findViewById(R.id.reader_synchronize_dialog_save_button);
		save_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				Log.d("ReaderIndexDialog", "onItemClick - saveButton");
				// Saves the current annotations through the reader, then closes the dialog.
				ReaderSynchronizeDialog.this.mReaderViewControl.saveAnnotations();
				ReaderSynchronizeDialog.this.mDialog.dismiss();
			}
		});
		// The save button is shown only when the reader already has an annotations file.
		if (!this.mReaderViewControl.hasAnnotationsFile())
			save_button.setVisibility(View.GONE);

		// bottom close button action
		Button dialog_button = (Button) this.mView.findViewById(R.id.reader_synchronize_dialog_button);
		dialog_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				ReaderSynchronizeDialog.this.mDialog.dismiss();
			}
		});

		try {
			// Missing preferences fall back to empty strings and customer id 0.
			String url = new NetworkUrlBuilder().getAnnotationListUrl(this.mSharedPrefs.getString("publisherId", ""),
																		this.mSharedPrefs.getString("sessionId", ""),
																		this.mReaderViewControl.getPublication().getIssue_id(),
																		this.mSharedPrefs.getInt("customerId", 0));
			Log.d("ReaderActivity", "showSynchronizeDialog - url = " + url);
			AnnotationsDownloader annotationsDownloader = new AnnotationsDownloader(url, new AnnotationsDownloaderListener() {
				@Override
				public void onRemoteCallSucceed(String response) {
					Log.d("ReaderActivity", "showSynchronizeDialog - onRemoteCallSucceed = " + response);
					// fill the annotations
					ReaderSynchronizeDialog.this.setAnnotationsList(response);
				}

				@Override
				public void onRemoteCallFailed(String error) {
					// On failure the list is never refreshed.
					Log.d("ReaderActivity", "showSynchronizeDialog - onRemoteCallFailed = " + error);
				}
			});
			// run() is called directly on this thread; setAnnotationsList posts its view work to
			// the UI thread in either case.
			annotationsDownloader.run();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return this.mDialog;
	}

	@Override
	public void onRemoteCallSucceed(int position)
	{
		// Opens the revisions dialog for the set at position, passing it the preferences, the
		// reader, the full response and that set's versions, then closes this dialog.
		Log.d("ReaderIndexDialog", "onItemClick - revisions - position = " + position);
		JSONArray versions = this.mAnnotations.get(position).versions;

		ReaderSynchronizeRevisionsDialog reader_synchronize_dialog = new ReaderSynchronizeRevisionsDialog();
		reader_synchronize_dialog.setSharedPrefs(this.mSharedPrefs);
		reader_synchronize_dialog.setAnnotationsList(this.mResponse);
		reader_synchronize_dialog.setReaderViewControl(this.mReaderViewControl);
		reader_synchronize_dialog.setVersions(versions);
		reader_synchronize_dialog.show(getFragmentManager(), "Synchronize");
		this.mDialog.dismiss();
	}

	private void setAnnotationsList(String response)
	{
		Log.d("ReaderActivity", "showSynchronizeDialog - setAnnotationsList");
		this.mResponse = response;

		// A fresh list stops a repeated download from appending to old rows.
		this.mAnnotations = new LinkedList<AnnotationListItem>();
		try {
			JSONObject jsonObject = new JSONObject(response);
			Iterator<String> keys = jsonObject.keys();
			while (keys.hasNext()) {
				String key = keys.next();

				JSONArray versions = (JSONArray) jsonObject.get(key);
				// Keys whose version array is empty are left out of the list.
				if (versions.length() > 0) {
					// latest version
					JSONObject latestVersion = versions.getJSONObject(0);
					Log.d("ReaderActivity", "showSynchronizeDialog - latestVersion = " + latestVersion);

					AnnotationListItem newAnnotationListItem = new AnnotationListItem();
					newAnnotationListItem.title = latestVersion.getString("create_date");
					newAnnotationListItem.description = key + " " + latestVersion.getString("size") + "KB";
					newAnnotationListItem.versions = versions;

					this.mAnnotations.add(newAnnotationListItem);
				}
			}

			// Sorts titles in descending order under the default-locale Collator; that order comes
			// from swapping o2 and o1.
			Collections.sort(this.mAnnotations, new Comparator<AnnotationListItem>() {
				public int compare(AnnotationListItem o1, AnnotationListItem o2) {
					return Collator.getInstance().compare(o2.title, o1.title);
				}
			});

		} catch (JSONException e) {
			// A parse error keeps any rows added before it, unsorted if the sort was not reached,
			// and the refresh still runs.
			e.printStackTrace();
		}

		// The download callback may arrive off the UI thread, so view updates are posted to it.
		// A dialog closed in the meantime has no activity and nothing to fill.
		if (getActivity() == null) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				ReaderSynchronizeDialog.this.refreshListItems();
			}
		});


	}

	private void refreshListItems()
	{
		// Hides the progress header, then shows either the annotation list or the empty text.
		Log.d("ReaderActivity", "showSynchronizeDialog - refreshListItems");

		((LinearLayout) this.mView.findViewById(R.id.linlaHeaderProgress)).setVisibility(View.GONE);

		if (this.mAnnotations.size() > 0) {
			ListView listview = (ListView) this.mView.findViewById(R.id.reader_synchronize_dialog_list_view);
			listview.setVisibility(View.VISIBLE);

			// This fragment is handed to the adapter as its RevisionClickListener.
			this.mListAdapter = new ReaderSynchronizeDialogListAdapter(getActivity().getBaseContext(), this.mAnnotations, this);
			listview.setAdapter(this.mListAdapter);

			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Log.d("ReaderIndexDialog", "onItemClick - position = " + position);

					try {
						// A row tap loads the latest revision, taking versions[0]'s revision
						// string as an integer.
						JSONObject json_data = ReaderSynchronizeDialog.this.mAnnotations.get(position).versions.getJSONObject(0);
						Log.d("ReaderIndexDialog", "json_data = " + json_data);
						ReaderSynchronizeDialog.this.mReaderViewControl.downloadAnnotationsFile(Integer.parseInt(json_data.getString("revision")));
						ReaderSynchronizeDialog.this.mDialog.dismiss();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
		else {
			TextView emptyText = (TextView) this.mView.findViewById(R.id.reader_synchronize_dialog_list_view_empty);
			emptyText.setVisibility(View.VISIBLE);
		}
	}
}
