/*
 * Builds the reader's index as a DialogFragment. It inflates a layout with a close button and a
 * list, and fills the list through ReaderIndexDialogListAdapter from the publication's articles
 * and rubrics, the reader's page count and the publication's index start. Choosing a row closes
 * the dialog and moves the reader to the page the adapter maps that row to. setPublication and
 * setReaderViewControl must both be called before the dialog is shown, since onCreateDialog uses
 * both.
 */
package com.evsalia.tabook.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.evsalia.tabook.R;
import com.evsalia.tabook.pdftron.reader.Publication;
import com.evsalia.tabook.pdftron.reader.ReaderViewControl;
import com.evsalia.tabook.ui.listadapter.ReaderIndexDialogListAdapter;

/**
 * The index of the open issue: its rubrics and articles (or its pages when it has none). A tap
 * goes to the row's page.
 */
public class ReaderIndexDialog extends DialogFragment {

    private Publication mPublication;
    private ReaderViewControl mReaderViewControl;

    public void setPublication(Publication publication) {
        mPublication = publication;
    }

    public void setReaderViewControl(ReaderViewControl readerViewControl) {
        mReaderViewControl = readerViewControl;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The inflater comes from the application context; the layout is inflated without a parent
        // because the AlertDialog below takes it as its whole view.
        LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.reader_index_dialog, null);
        final Dialog dialog = new AlertDialog.Builder(getActivity()).setView(view).create();

        // The button only dismisses; the page stays as it was.
        Button button = (Button) view.findViewById(R.id.reader_index_dialog_button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Throws NullPointerException if either setter was skipped, because both objects are used
        // here.
        final ReaderIndexDialogListAdapter listAdapter = new ReaderIndexDialogListAdapter(getActivity().getBaseContext(),
                mPublication.getArticles(), mPublication.getRubrics(), mReaderViewControl.getPageCount(), mPublication.getIndex_start());
        ListView listView = (ListView) view.findViewById(R.id.reader_index_dialog_list_view);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismisses first and then sets the page, so the reader changes page while the
                // index is closing; getPage turns the list position into a page number.
                dialog.dismiss();
                mReaderViewControl.setCurrentPage(listAdapter.getPage(position));
            }
        });
        return dialog;
    }
}
