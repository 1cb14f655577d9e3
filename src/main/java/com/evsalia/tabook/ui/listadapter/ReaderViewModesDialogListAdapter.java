/*
 * Lists view-mode names as radio-style rows, with the row at the stored index drawn as selected.
 * setSelectedItem only changes that index. Rows already on screen keep their old radio image until
 * the list redraws them, so the caller has to trigger the refresh.
 */
package com.evsalia.tabook.ui.listadapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsalia.tabook.R;

import java.util.List;

/**
 * list adapter for reader view modes dialog
 */
public class ReaderViewModesDialogListAdapter extends BaseAdapter {

    private Context mContext;
    private List<String> mItemsList;
    /**
     * Position of the selected row; a value outside 0..count-1, such as -1, leaves every row
     * unselected.
     */
    private int mSelected;

    public ReaderViewModesDialogListAdapter(Context context, List<String> itemsList, int selectedItem) {
        this.mContext = context;
        this.mItemsList = itemsList;
        this.mSelected = selectedItem;
    }

    @Override
    public int getCount() {
        return mItemsList.size();
    }

    @Override
    public String getItem(int anPosition) {
        return mItemsList.get(anPosition);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d("ReaderViewModesDialogListAdapter", "getView");
        View view;

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and convertView is ignored.
        view = inflater.inflate(R.layout.display_options_dialog_list_item, parent, false); // inflate the layout
        TextView title = (TextView) view.findViewById(R.id.title);
        ImageView image = (ImageView) view.findViewById(R.id.image);

        title.setText(getItem(position));
        // Only the exact matching position gets the selected drawable; every other row is
        // explicitly reset, so no stale state can show.
        if (mSelected == position) {
            image.setBackgroundResource(R.drawable.list_item_radio_button_state_selected);
        } else {
            image.setBackgroundResource(R.drawable.list_item_radio_button_state_not_selected);
        }
        return view;
    }

    public void setSelectedItem(int selectedItem) {
        this.mSelected = selectedItem;
    }
}
