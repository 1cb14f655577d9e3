/*
 * Shows a list of titles in which each tap toggles that title in the static filter list
 * FilterParameters.IssueFilterParameters.mTitleList. After each toggle it redraws the issue
 * display through IssueDisplayHandler. The stored customer id and login flag configure the list
 * adapter. Because the filter is static, selections outlive the dialog and affect any other code
 * that reads that list.
 */
package com.evsalia.tabook.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.evsalia.tabook.R;
import com.evsalia.tabook.communications.networking.IssueDisplayHandler;
import com.evsalia.tabook.device.DeviceInfo;
import com.evsalia.tabook.persistence.FilterParameters;
import com.evsalia.tabook.persistence.dbclasses.Title;
import com.evsalia.tabook.ui.listadapter.TitleFilterDialogListAdapter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

public class TitleFilterDialog extends DialogFragment
{
	/**
	 * Recreated on every onCreateDialog; each item click asks it to redisplay the issues.
	 */
	private IssueDisplayHandler mDisplayHandler;
	/**
	 * Loaded when the fragment is constructed; supplies the preferences file name.
	 */
	private Properties mProps = DeviceInfo.getProps();
	
	public TitleFilterDialog() {}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		mDisplayHandler = new IssueDisplayHandler(getActivity());
		
		LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.title_filter_dialog, null);
		
		SharedPreferences sharedPrefs = getActivity().getApplicationContext().
										getSharedPreferences(mProps.getProperty("SHARED_PREFERENCES_FILE_NAME"), 
										Context.MODE_PRIVATE);
		
		// Falls back to 0 and false when nothing is stored; both values go straight to the
		// adapter.
		int customerId = sharedPrefs.getInt("customerId", 0);
		boolean isValidYumpuSession = sharedPrefs.getBoolean("isUserLoggedIn", false);
			
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(layout);
		Dialog dialog = builder.create();
		// Applied to the created dialog before it is shown, which is required for window features.
		dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
		ListView listView = (ListView) layout.findViewById(R.id.filter_title_view);
		final TitleFilterDialogListAdapter titleFilterDialogListAdapter = new TitleFilterDialogListAdapter(getActivity().getBaseContext(),
																										  customerId,
																										  isValidYumpuSession);
		listView.setAdapter(titleFilterDialogListAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,	int position, long id) 
			{
				Title title = (Title) parent.getItemAtPosition(position);
				// Membership uses Title.equals, so an equal but distinct Title object also counts
				// as selected.
				if( FilterParameters.IssueFilterParameters.mTitleList.contains(title) )
				{
					FilterParameters.IssueFilterParameters.removeFromTitleList(title);
					// Opaque white clears the highlight; the select branch uses grey at alpha 0x22
					// to mark the row.
					view.setBackgroundColor(0xffffffff);
					view.setPressed(false);
					mDisplayHandler.displayIssues();
				}
				else
				{
					FilterParameters.IssueFilterParameters.addToTitleList(title);
					view.setBackgroundColor(0x22888888);
					view.setPressed(true);
					mDisplayHandler.displayIssues();
				}
				Log.d(getClass().getSimpleName(), "Titles List size before display" + FilterParameters.IssueFilterParameters.mTitleList.size());
				
				// Makes the adapter rebind its rows once the filter has changed.
				titleFilterDialogListAdapter.notifyDataSetChanged();
			}
		});
		
		Button cancelButton = (Button)layout.findViewById(R.id.title_filter_cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Dismissing through the fragment runs the fragment's own dismissal, including the
				// onDismiss override below.
				TitleFilterDialog.this.dismiss();				
			}
		});
					
		return dialog;
	}

	
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		Log.d(getClass().toString(), "onDismiss");
		
		getActivity();
		
		super.onDismiss(dialog);
		
		
	}
	
	/**
	 * A LinkedHashSet keeps the first occurrence of each equal Title in its original order, so [A,
	 * B, A] becomes [A, B]. It returns a new list and leaves the argument unchanged.
	 */
	public ArrayList<Title> removeDuplicates(ArrayList<Title> titleList)
	{
		Set<Title> uniqueTitleList = new LinkedHashSet<Title>(titleList);
		ArrayList<Title> clearedList = new ArrayList<Title>(uniqueTitleList);
		
		return clearedList;
	}

}
