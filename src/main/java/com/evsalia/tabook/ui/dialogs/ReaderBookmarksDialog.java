/*
 * A dialog that lists the bookmarks of the current publication. Tapping a bookmark closes the
 * dialog and moves the reader to its page; a long press opens a confirmation dialog that deletes
 * the bookmark. setReaderViewControl must be called before the dialog is shown, because
 * onCreateDialog uses the reader control at once to get the publication's issue id and start
 * index.
 */
package com.evsalia.tabook.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.evsalia.tabook.R;
import com.evsalia.tabook.device.DeviceInfo;
import com.evsalia.tabook.pdftron.reader.ReaderViewControl;
import com.evsalia.tabook.persistence.DatabaseSelectStatementManager;
import com.evsalia.tabook.persistence.dbclasses.User;
import com.evsalia.tabook.ui.listadapter.ReaderBookmarkDialogListAdapter;

import java.util.Properties;

/**
*bookmark dialog
* 
*/
public class ReaderBookmarksDialog extends DialogFragment {

    private ReaderViewControl mReaderViewControl;
	/**
	 * Read once, when the fragment is constructed.
	 */
	private Properties mProps = DeviceInfo.getProps();

	public void setReaderViewControl(ReaderViewControl readerViewControl){
		mReaderViewControl=readerViewControl;
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        final View view = inflater.inflate(R.layout.reader_bookmarks_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);

        final Dialog dialog = builder.create();

        Button button = (Button) view.findViewById(R.id.reader_bookmarks_dialog_button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
		// If no customerId is stored, this yields 0, and that value is still used for the user
		// lookup and the adapter.
		int customerID = getActivity().getSharedPreferences(mProps.getProperty("SHARED_PREFERENCES_FILE_NAME"), Activity.MODE_PRIVATE).getInt("customerId", 0);
		
		User user = DatabaseSelectStatementManager.getInstance(getActivity().getBaseContext()).getUserByCustomerId(customerID);
		
		// isUser is true only when the database holds a user row for this customer id.
		boolean isUser = false;
		if (user != null)
			isUser = true;
		Log.d("ReaderBookmarksDialog", "showFavoritesDialog - isUser "+isUser);
		Log.d("ReaderBookmarksDialog", "showFavoritesDialog - mReaderViewControl.getPublication().getIndex_start() = "+mReaderViewControl.getPublication().getIndex_start());
		final ListView favoritesListView = (ListView) view.findViewById(R.id.reader_bookmarks_dialog_list_view);
		// The adapter receives the customer, the issue id, the user flag and the publication's
		// start index. It supplies both the rows and the page for each row.
		final ReaderBookmarkDialogListAdapter listAdapter = new ReaderBookmarkDialogListAdapter(getActivity().getBaseContext(), customerID, mReaderViewControl.getPublication().getIssue_id(), isUser, mReaderViewControl.getPublication().getIndex_start());
		favoritesListView.setAdapter(listAdapter);
		
		// position is captured as final so the delete handler removes the row that was pressed.
		// Returning true consumes the long press, so the item-click handler does not also fire and
		// jump to the page.
		favoritesListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				Log.d("ReaderBookmarksDialog", "onItemLongClick"); 
				
				LayoutInflater layoutInflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				View deleteRemoveLayout = layoutInflater.inflate(R.layout.reader_bookmarks_dialog_delete_bookmark, null);
		        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		        builder.setView(deleteRemoveLayout);
		        
		        final Dialog dialogRemove = builder.create();
		        
		        Button cancel = (Button) deleteRemoveLayout.findViewById(R.id.reader_bookmarks_dialog_delete_bookmark_cancel);
		        cancel.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		            	dialogRemove.dismiss();
		            }
		        });
		        
		        Button delete = (Button) deleteRemoveLayout.findViewById(R.id.reader_bookmarks_dialog_delete_bookmark_delete);
		        delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogRemove.dismiss();
				      	// The adapter is told its data changed so that the list redraws without
				      	// the removed row.
				      	listAdapter.remove(position);
				      	listAdapter.notifyDataSetChanged();
						
					}
		        });
		        
		        
				dialogRemove.show();
				return true;
			}
		});
		
		
		favoritesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		     public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	dialog.dismiss();
		        // The page comes from the adapter, so it reflects the list after any earlier
		        // deletions.
		        mReaderViewControl.setCurrentPage(listAdapter.getPage(position));
		     }
		});

        return dialog;
    }
}
