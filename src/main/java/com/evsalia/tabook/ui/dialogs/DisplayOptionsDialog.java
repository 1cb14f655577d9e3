/*
 * Lets the user pick one of three issue display styles, saves the choice in shared preferences,
 * and redraws the issue list. On creation it reads three boolean flags to decide which row starts
 * selected, builds the rows from a string array resource and gives the adapter that index. A row
 * click writes all three flags in one editor batch with exactly one set true, asks the display
 * handler to redraw, and closes the dialog. The cancel button only closes it.
 */
package com.evsalia.tabook.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;

import com.evsalia.tabook.R;
import com.evsalia.tabook.communications.networking.IssueDisplayHandler;
import com.evsalia.tabook.device.DeviceInfo;
import com.evsalia.tabook.ui.listadapter.ListDisplayOptionsDialogListAdapter;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class DisplayOptionsDialog extends DialogFragment {
	
	/**
	 * Preference keys for the style flags. The click handler below always stores exactly one of
	 * them as true.
	 */
	public static final String IS_SMALL_LIST_ACTIVE = "isSmallListActive";
	public static final String IS_BIG_LIST_ACTIVE = "isBigListActive";
	public static final String IS_TILE_LIST_ACTIVE = "isTileListActive";
	
	private SharedPreferences mSharedPrefs;
	/**
	 * Supplies the name of the shared preferences file read in onCreateDialog.
	 */
	private Properties mProps = DeviceInfo.getProps();	
	private IssueDisplayHandler mDisplayHandler;

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		mDisplayHandler = new IssueDisplayHandler(getActivity());
		mSharedPrefs = getActivity().getSharedPreferences(mProps.getProperty("SHARED_PREFERENCES_FILE_NAME"), Context.MODE_PRIVATE);
		// Stays 0 when no flag is stored, as on a first run, so the first row is highlighted. The
		// checks run small, big, tile, so if several flags were true the earliest one wins.
		int index = 0;
		
		if(mSharedPrefs.getBoolean(IS_SMALL_LIST_ACTIVE, false)){
			index = 0;
			
		}else if(mSharedPrefs.getBoolean(IS_BIG_LIST_ACTIVE, false)){
			index = 1;
			
		}else if(mSharedPrefs.getBoolean(IS_TILE_LIST_ACTIVE, false)){
			index = 2;
		}

		LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogLayout = inflater.inflate(R.layout.display_options_dialog, null);
			
		// Use the Builder class for convenient dialog construction
	    AlertDialog.Builder displayOptionsDialogBuilder = new AlertDialog.Builder(getActivity());
	    
	    displayOptionsDialogBuilder.setView(dialogLayout);
	    
	    // The array order must match positions 0 small, 1 big, 2 tile, which the starting index
	    // above and the click listener both assume.
	    List<String> optionsList = Arrays.asList(getResources().getStringArray(R.array.list_view_values_array));
	    ListView listDisplayOptionsListView = (ListView) dialogLayout.findViewById(R.id.list_display_options_list_view);
	    
	    // The adapter gets the starting index so the stored style shows as selected when the
	    // dialog opens.
	    final ListDisplayOptionsDialogListAdapter optionListAdapter = new ListDisplayOptionsDialogListAdapter(getActivity().getBaseContext(), optionsList, index);
	    
	    listDisplayOptionsListView.setAdapter(optionListAdapter);
	    
		// The dialog is created before the listeners so they can capture it and dismiss it.
		final Dialog displayOptionsDialog = displayOptionsDialogBuilder.create();

		listDisplayOptionsListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Moves the highlight to the tapped row and redraws the list before the choice is
				// saved.
				optionListAdapter.setSelectedItem(position);
				optionListAdapter.notifyDataSetChanged();
				
				if (position == 0) {
					Editor editor = mSharedPrefs.edit();
			        editor.putBoolean(IS_SMALL_LIST_ACTIVE, true);
			        editor.putBoolean(IS_BIG_LIST_ACTIVE, false);
			        editor.putBoolean(IS_TILE_LIST_ACTIVE, false);
			        // apply() writes to disk in the background but changes the in-memory values at
			        // once, so a read later in the same process sees the new style.
			        editor.apply();
			        
			        mDisplayHandler.displayIssues();
			        displayOptionsDialog.dismiss();
			        
				// big listview is active
				} else if (position == 1) {
					Editor editor = mSharedPrefs.edit();
			        editor.putBoolean(IS_SMALL_LIST_ACTIVE, false);
			        editor.putBoolean(IS_BIG_LIST_ACTIVE, true);
			        editor.putBoolean(IS_TILE_LIST_ACTIVE, false);
			        editor.apply();
			        
			        mDisplayHandler.displayIssues();
			        displayOptionsDialog.dismiss();
			        
				// tile view is active
				} else if(position == 2){
					Editor editor = mSharedPrefs.edit();
			        editor.putBoolean(IS_SMALL_LIST_ACTIVE, false);
			        editor.putBoolean(IS_BIG_LIST_ACTIVE, false);
			        editor.putBoolean(IS_TILE_LIST_ACTIVE, true);
			        editor.apply();
			        
			        mDisplayHandler.displayIssues();
			        displayOptionsDialog.dismiss();
			        
				}else{
					// Any position past 2 falls back to the small list, the same as position 0.
					Editor editor = mSharedPrefs.edit();
			        editor.putBoolean(IS_SMALL_LIST_ACTIVE, true);
			        editor.putBoolean(IS_BIG_LIST_ACTIVE, false);
			        editor.putBoolean(IS_TILE_LIST_ACTIVE, false);
			        editor.apply();
			        
			        mDisplayHandler.displayIssues();
			        displayOptionsDialog.dismiss();
				}
			}  
		    
		});
		
		// Cancel closes the dialog without touching the stored flags.
		Button cancelOptionsDialogButton = (Button) dialogLayout.findViewById(R.id.list_display_options_dialog_button);
		cancelOptionsDialogButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				displayOptionsDialog.dismiss();		
			}
		});
	
	    return displayOptionsDialog;
	         
    }
	
	
}
