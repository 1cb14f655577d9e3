/*
 * A dialog that asks for a bookmark name and saves a bookmark for the reader's current page. When
 * Save is clicked, it reads the stored customerId, checks whether a user row exists for it, and
 * writes the bookmark through DatabaseCreateStatementManager. setPublication and
 * setReaderViewControl must both be called before Save is clicked; the publication supplies the
 * issue id and the reader control supplies the page.
 */
package com.evsalia.tabook.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evsalia.tabook.R;
import com.evsalia.tabook.device.DeviceInfo;
import com.evsalia.tabook.pdftron.reader.Publication;
import com.evsalia.tabook.pdftron.reader.ReaderViewControl;
import com.evsalia.tabook.persistence.DatabaseCreateStatementManager;
import com.evsalia.tabook.persistence.DatabaseSelectStatementManager;
import com.evsalia.tabook.persistence.dbclasses.User;

import java.util.Properties;

/**
*bookmark new dialog
* 
*/
public class ReaderBookmarksNewBookmarkDialog extends DialogFragment {

	private Properties mProps = DeviceInfo.getProps();
	/**
	 * Assigned when Save is clicked, not when the dialog is created.
	 */
	private SharedPreferences mSharedPrefs;
    private Publication mPublication;
    private ReaderViewControl mReaderViewControl;
	
	public void setPublication(Publication publication){
		mPublication=publication;
	}
	
	public void setReaderViewControl(ReaderViewControl readerViewControl){
		mReaderViewControl=readerViewControl;
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        final View view = inflater.inflate(R.layout.reader_bookmarks_dialog_new_bookmark, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);

        final Dialog dialog = builder.create();

        Button cancel = (Button) view.findViewById(R.id.reader_bookmarks_dialog_new_bookmark_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        
        Button save = (Button) view.findViewById(R.id.reader_bookmarks_dialog_new_bookmark_save);
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog is dismissed first, but the captured view still holds the typed text
                // that is read next.
                dialog.dismiss();

    			EditText input = (EditText) view.findViewById(R.id.reader_bookmarks_dialog_new_bookmark_imput_text);
    			// Appending "" turns the Editable into a String. Only an empty entry gets the
    			// default label; a name of only spaces, such as "  ", is saved as typed.
    			String inputString = input.getText()+"";
    			if(inputString.equals(""))
    				inputString = getResources().getString(R.string.reader_bookmarks_dialog_new_bookmark_empty);
    			mSharedPrefs = getActivity().getSharedPreferences(mProps.getProperty("SHARED_PREFERENCES_FILE_NAME"), Activity.MODE_PRIVATE);
    			// The default is 0 when no customer id is stored.
    			int customerID = mSharedPrefs.getInt("customerId", 0);
    			User user = DatabaseSelectStatementManager.getInstance(getActivity().getApplicationContext()).getUserByCustomerId(customerID);
    			Log.d("ReaderNewBookmarkDialog", "add_bookmark - user "+user);
				boolean isUser = false;
    			if (user != null)
					isUser = true;
    			// The page is read when Save is clicked, so it is the page shown at that moment,
    			// not the one shown when the dialog opened.
    			DatabaseCreateStatementManager.getInstance(getActivity().getBaseContext()).saveBookmark(customerID, mPublication.getIssue_id(), mReaderViewControl.getCurrentPage(), inputString, isUser);
            }
        });

        return dialog;
    }
}
