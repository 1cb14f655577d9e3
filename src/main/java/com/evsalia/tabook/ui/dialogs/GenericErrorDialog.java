/*
 * Shows an error dialog whose title and message come from its arguments, with a single button that
 * closes it. newInstance stores both strings in the argument bundle, and onCreateDialog reads them
 * back into the layout's text views, so instances must be made through newInstance for
 * getArguments() to be non-null.
 */
package com.evsalia.tabook.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.evsalia.tabook.R;

public class GenericErrorDialog extends DialogFragment {

	public static GenericErrorDialog newInstance(String errorTitle, String errorMessage) {
		GenericErrorDialog fragmentDialog = new GenericErrorDialog();
		Bundle bundle = new Bundle();
		bundle.putString("errorMessage", errorMessage);
		bundle.putString("errorTitle", errorTitle);
		// Arguments are kept when the framework recreates the fragment, so the texts survive
		// rotation.
		fragmentDialog.setArguments(bundle);
		return fragmentDialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(
				getActivity());
		final LayoutInflater inflater = getActivity().getLayoutInflater();
		final View errorDialogLayout = inflater.inflate(
				R.layout.generic_error_dialog, null);
		errorDialogBuilder.setView(errorDialogLayout);

		TextView errorTitle = (TextView) errorDialogLayout.findViewById(R.id.generic_error_title_textview);
		// These keys must match the ones written in newInstance. A missing key leaves the text
		// view empty.
		errorTitle.setText(getArguments().getString("errorTitle"));
		
		TextView errorMessage = (TextView) errorDialogLayout.findViewById(R.id.generic_error_textview);
		errorMessage.setText(getArguments().getString("errorMessage"));

		// Creating the Dialog
		final Dialog errorDialog = errorDialogBuilder.create();

		final Button closeDialogButton = (Button) errorDialogLayout
				.findViewById(R.id.reader_generic_error_dialog_cancel);
		closeDialogButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				errorDialog.dismiss();
			}
		});
		return errorDialog;
	}

}
