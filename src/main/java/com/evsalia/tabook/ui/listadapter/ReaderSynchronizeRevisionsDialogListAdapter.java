/*
 * Shows the revisions dialog's version entries, each as a title and description. It uses the same
 * row layout as the synchronize dialog but hides that layout's button, so rows carry no per-item
 * action. Every getView call inflates a fresh row and ignores convertView.
 */
package com.evsalia.tabook.ui.listadapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evsalia.tabook.R;
import com.evsalia.tabook.ui.dialogs.ReaderSynchronizeRevisionsDialog.VersionListItem;

import java.util.LinkedList;

/**
 * list adapter for reader synchronize revisions dialog
 */
public class ReaderSynchronizeRevisionsDialogListAdapter extends BaseAdapter {

    private Context mContext;
    private LinkedList<VersionListItem> mRevisions;

    /**
     * Keeps the caller's list reference; getCount and getItem read it directly each time.
     */
    public ReaderSynchronizeRevisionsDialogListAdapter(Context context, LinkedList<VersionListItem> revisions) {
        this.mContext = context;
        this.mRevisions = revisions;
    }

    @Override
    public int getCount() {
        return mRevisions.size();
    }

    @Override
    public VersionListItem getItem(int anPosition) {
        return mRevisions.get(anPosition);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @SuppressLint("ViewHolder")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Log.d("ReaderIndexDialogListAdapter", "getView");
        VersionListItem revision = getItem(position);
        View view;

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // This layout includes an image button meant for the synchronize dialog; it is removed
        // below for this list.
        view = inflater.inflate(R.layout.reader_synchronize_dialog_list_item, parent, false); // inflate the layout
        TextView mTitle = (TextView) view.findViewById(R.id.title);
        TextView mDescription = (TextView) view.findViewById(R.id.description);

        mTitle.setText(revision.title);
        mDescription.setText(revision.description);
        ImageButton imageButton = (ImageButton) view.findViewById(R.id.imageButton);

        // GONE rather than INVISIBLE, so the button takes no space in the row and cannot be
        // tapped.
        imageButton.setVisibility(View.GONE);

        return view;
    }

}
