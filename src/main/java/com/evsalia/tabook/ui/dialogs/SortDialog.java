/*
 * Presents one dialog that sets the sort order and the group and language filters for the issue
 * list. Every choice writes straight into the static fields of
 * FilterParameters.IssueFilterParameters and then asks an IssueDisplayHandler to redraw the
 * issues. The effect is therefore shared with anything else that reads those fields, and it takes
 * hold at once rather than when the dialog closes. The group and language lists are built from the
 * customer id and login flag stored in shared preferences. Each section is hidden when its
 * property flag is not "1" or its list is empty. The cancel button only dismisses; no change is
 * undone.
 */
package com.evsalia.tabook.ui.dialogs;

import android.annotation.SuppressLint;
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
import android.widget.TextView;

import com.evsalia.tabook.R;
import com.evsalia.tabook.communications.networking.IssueDisplayHandler;
import com.evsalia.tabook.device.DeviceInfo;
import com.evsalia.tabook.persistence.FilterParameters;
import com.evsalia.tabook.persistence.dbclasses.Group;
import com.evsalia.tabook.persistence.dbclasses.Languages;
import com.evsalia.tabook.ui.listadapter.SortingDialogGroupFilterListAdapter;
import com.evsalia.tabook.ui.listadapter.SortingDialogLanguageFilterListAdapter;
import com.evsalia.tabook.ui.listadapter.SortingDialogSortingListAdapter;
import com.evsalia.tabook.util.Utility;

import java.util.Properties;

@SuppressLint("InflateParams")
public class SortDialog extends DialogFragment {

	/** Communication handler */
	private IssueDisplayHandler mDisplayHandler;
	
	/** Property file */
	private Properties mProps = DeviceInfo.getProps();
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		mDisplayHandler = new IssueDisplayHandler( getActivity() );
		SharedPreferences sharedPrefs = getActivity().getSharedPreferences(mProps.getProperty("SHARED_PREFERENCES_FILE_NAME"), Context.MODE_PRIVATE);
		LayoutInflater inflater = (LayoutInflater)getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.sort_dialog, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setView(contentView);
		
		ListView sortListView = (ListView)contentView.findViewById(R.id.sort_list_view);
		ListView groupFilterListView = (ListView)contentView.findViewById(R.id.filter_group_view);
		ListView languageFilterListView = (ListView)contentView.findViewById(R.id.filter_language_view);	
		
		final SortingDialogSortingListAdapter listAdapter = new SortingDialogSortingListAdapter( getActivity().getBaseContext());
		sortListView.setAdapter(listAdapter);
		
		// Missing keys fall back to logged out and customer 0; both values are handed to the two
		// filter adapters to choose their entries.
		boolean userLoggedIn = sharedPrefs.getBoolean("isUserLoggedIn", false);
		int customerId = sharedPrefs.getInt("customerId", 0);
		
		//setup group filter list
		final SortingDialogGroupFilterListAdapter groupFilterListAdapter = new SortingDialogGroupFilterListAdapter( getActivity().getBaseContext(), customerId, userLoggedIn);
		groupFilterListView.setAdapter(groupFilterListAdapter);
		
		//setup language filter list
		final SortingDialogLanguageFilterListAdapter languageListAdapter = new SortingDialogLanguageFilterListAdapter( getActivity().getBaseContext(), customerId, userLoggedIn);
		languageFilterListView.setAdapter(languageListAdapter);
		
		final Dialog dialog = builder.create();
	    // Drops the dialog's title area so only the inflated layout shows.
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		//handle sort item click
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Log.d(getClass().getSimpleName(), "Clicked Position = " + position);
				// The highlight moves before any sort branch is checked, so the tapped row shows
				// as chosen even when its position matches no branch.
				listAdapter.setItemSelected(position);
				listAdapter.notifyDataSetChanged();
				
				// Positions 0 to 4 mean default, title, date, language and author. Each branch
				// clears all four sort flags and sets at most one to 1, so sorts never combine:
				// tapping position 2 leaves mDateSort at 1 and the rest at 0. A position past 4
				// only moves the highlight and does not redraw.
				if(position == 0) // default order
				{
					FilterParameters.IssueFilterParameters.mTitleSort = 0;
					FilterParameters.IssueFilterParameters.mLanguageSort = 0;
					FilterParameters.IssueFilterParameters.mDateSort = 0;
					FilterParameters.IssueFilterParameters.mAuthorSort = 0;					
				
					mDisplayHandler.displayIssues();
				}
				else if(position == 1) // title
				{
					FilterParameters.IssueFilterParameters.mTitleSort = 1;
					FilterParameters.IssueFilterParameters.mLanguageSort = 0;
					FilterParameters.IssueFilterParameters.mDateSort = 0;
					FilterParameters.IssueFilterParameters.mAuthorSort = 0;					
				
					mDisplayHandler.displayIssues();
				}
				else if(position == 2) // date
				{
					FilterParameters.IssueFilterParameters.mTitleSort = 0;
					FilterParameters.IssueFilterParameters.mLanguageSort = 0;
					FilterParameters.IssueFilterParameters.mDateSort = 1;
					FilterParameters.IssueFilterParameters.mAuthorSort = 0;					
				
					mDisplayHandler.displayIssues();
				}
				else if(position == 3) // language
				{
					FilterParameters.IssueFilterParameters.mTitleSort = 0;
					FilterParameters.IssueFilterParameters.mLanguageSort = 1;
					FilterParameters.IssueFilterParameters.mDateSort = 0;
					FilterParameters.IssueFilterParameters.mAuthorSort = 0;					
					mDisplayHandler.displayIssues();
				}
				else if(position == 4) // author
				{
					FilterParameters.IssueFilterParameters.mTitleSort = 0;
					FilterParameters.IssueFilterParameters.mLanguageSort = 0;
					FilterParameters.IssueFilterParameters.mDateSort = 0;
					FilterParameters.IssueFilterParameters.mAuthorSort = 1;					
					mDisplayHandler.displayIssues();
				}
			}
		});
		
		//handle group filter item click
		groupFilterListView.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				Group group = (Group)parent.getItemAtPosition(position);
				
				// Toggles the group: one already in mGroupList is removed and any other is added,
				// so a second tap on the same row restores the earlier filter. The row's pressed
				// state mirrors membership, and the issues are redrawn in both cases.
				if(FilterParameters.IssueFilterParameters.mGroupList.contains(group))	//add or remove from the list
				{
					FilterParameters.IssueFilterParameters.removeFromGroupList(group);
					view.setPressed(false);
					
					mDisplayHandler.displayIssues();	//refresh list of cover
				}
				else
				{
					FilterParameters.IssueFilterParameters.addToGroupList(group);
					view.setPressed(true);
					
					mDisplayHandler.displayIssues();	//refresh list of cover
				}
				Log.d(getClass().getSimpleName(), "Group List size before display " + FilterParameters.IssueFilterParameters.mGroupList.size());
				// Notifies the adapter after the list changed so its rows are rebound.
				groupFilterListAdapter.notifyDataSetChanged();
			}
			
		});
		
		//handle language filter item click
				languageFilterListView.setOnItemClickListener(new ListView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						
						Languages language = (Languages)parent.getItemAtPosition(position);
						
						// Same toggle as for groups, against mLanguageList: languages already
						// present are removed, others are added, and the issues are redrawn either
						// way.
						if(FilterParameters.IssueFilterParameters.mLanguageList.contains(language))	//add or remove from the list
						{
							FilterParameters.IssueFilterParameters.removeFromLanguageList(language);
							view.setPressed(false);
							
							mDisplayHandler.displayIssues();	//refresh list of cover
						}
						else
						{
							FilterParameters.IssueFilterParameters.addToLanguageList(language);
							view.setPressed(true);
							
							mDisplayHandler.displayIssues();	//refresh list of cover
						}
						
						languageListAdapter.notifyDataSetChanged();
					}
					
				});
		
		//hide group filter view if the property is not set or if the group list is empty
		if(!"1".equals(mProps.getProperty("CST_HAS_GROUPFILTER")) || groupFilterListAdapter.getCount() == 0)
		{
			TextView groupFilterHeader = (TextView)contentView.findViewById(R.id.filter_group_header);
			View groupFilterLine = (View)contentView.findViewById(R.id.filter_group_line_view);
			groupFilterLine.setVisibility(View.GONE);
			groupFilterHeader.setVisibility(View.GONE);
			groupFilterListView.setVisibility(View.GONE);
		}
		
		//hide language filter view if the property is not set or if the language list is empty
		if(!"1".equals(mProps.getProperty("CST_HAS_LANGFILTER")) || languageListAdapter.getCount() == 0)
		{
			TextView languageFilterHeader = (TextView)contentView.findViewById(R.id.filter_language_header);
			View languageFilterLine = (View)contentView.findViewById(R.id.filter_language_line_view);
			languageFilterLine.setVisibility(View.GONE);
			languageFilterHeader.setVisibility(View.GONE);
			languageFilterListView.setVisibility(View.GONE);
		}
		
		Button cancelButton = (Button)contentView.findViewById(R.id.sort_filter_cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closes without reverting anything, since every tap already changed the shared
				// filter state.
				dismiss();
			}
		});
		
		// Runs only after each list's adapter is attached, so the items to size against are in
		// place.
		Utility.setListViewHeightBasedOnChildren(sortListView);	
		Utility.setListViewHeightBasedOnChildren(groupFilterListView);
		Utility.setListViewHeightBasedOnChildren(languageFilterListView);
		
		return dialog;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		Log.d( getClass().toString() ,"onDismiss");
		getActivity();
		super.onDismiss(dialog);
	}
}
