/*
 * Shows the synchronize dialog's annotation entries as rows with a title, a description and an
 * info button. The adapter keeps the list reference it was given and reads it on every getCount,
 * getItem and getView call. Every getView call inflates a fresh row and ignores convertView.
 * Tapping a row's button reports that row's position to the RevisionClickListener.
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
import com.evsalia.tabook.listeners.RevisionClickListener;
import com.evsalia.tabook.ui.dialogs.ReaderSynchronizeDialog.AnnotationListItem;
import com.evsalia.tabook.util.ImageHelper;

import java.util.LinkedList;

/**
 * list adapter for reader synchronize dialog
 */
public class ReaderSynchronizeDialogListAdapter extends BaseAdapter {

    private Context mContext;
    private LinkedList<AnnotationListItem> mAnnotations;
    private RevisionClickListener mRevisionClickListener;

    public ReaderSynchronizeDialogListAdapter(Context context, LinkedList<AnnotationListItem> annotations, RevisionClickListener revisionClickListener) {
        this.mContext = context;
        this.mAnnotations = annotations;
        this.mRevisionClickListener = revisionClickListener;
    }

    @Override
    public int getCount() {
        return mAnnotations.size();
    }

    @Override
    public AnnotationListItem getItem(int anPosition) {
        return mAnnotations.get(anPosition);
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
        AnnotationListItem annotation = mAnnotations.get(position);
        View view;

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, so no view state carries over between positions.
        view = inflater.inflate(R.layout.reader_synchronize_dialog_list_item, parent, false); // inflate the layout
        TextView mTitle = (TextView) view.findViewById(R.id.title);
        TextView mDescription = (TextView) view.findViewById(R.id.description);

        mTitle.setText(annotation.title);
        mDescription.setText(annotation.description);
        ImageButton imageButton = (ImageButton) view.findViewById(R.id.imageButton);
        // The button is always drawn enabled with the info icon; nothing in this adapter disables
        // it per item.
        ImageHelper.setImageButtonEnabled(mContext, true, imageButton, R.drawable.icon_synchronize_info);
        // A focusable child inside a ListView row stops the row itself from receiving item clicks,
        // so the button is made non-focusable to keep both the row and the button clickable.
        imageButton.setFocusable(false);
        imageButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View clickedView) {
                // The position is captured when the row is bound, and only the position is passed,
                // not the item. The listener must therefore index the same list this adapter
                // holds.
                mRevisionClickListener.onRemoteCallSucceed(position);
            }

        });
        return view;
    }

}
