/*
 * Lists the distinct titles of one customer as checkbox rows in a filter dialog; the titles are
 * fetched through DatabaseSelectStatementManager using the customerId and isSubscription
 * arguments. A row is ticked when its title is in the static
 * FilterParameters.IssueFilterParameters.mTitleList, so the tick state comes from that shared list
 * rather than from this adapter.
 */
package com.evsalia.tabook.ui.listadapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evsalia.tabook.R;
import com.evsalia.tabook.persistence.DatabaseSelectStatementManager;
import com.evsalia.tabook.persistence.FilterParameters;
import com.evsalia.tabook.persistence.dbclasses.Title;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class TitleFilterDialogListAdapter extends BaseAdapter {

    private ArrayList<Title> mTitleList;
    private Context mContext;

    public TitleFilterDialogListAdapter(Context context, int customerId, boolean isSubscription) {
        mContext = context;
        // Duplicates are removed once, at construction; later database changes appear only in a
        // newly built adapter.
        mTitleList = removeDuplicates((ArrayList) DatabaseSelectStatementManager.getInstance(mContext).getTitleByCustomerId(customerId, isSubscription));
    }

    @Override
    public int getCount() {
        return mTitleList.size();
    }

    @Override
    public Title getItem(int i) {
        return mTitleList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    @SuppressLint("ViewHolder")
    public View getView(int i, View convertView, ViewGroup parent) {
        Log.d("TitleFilterDialogListAdapter", "getView");
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated on each call and convertView is ignored, so every checkbox is set
        // fresh from the filter list.
        View rowView = inflater.inflate(R.layout.sort_dialog_language_filter_item, parent, false);

        TextView title = (TextView) rowView.findViewById(R.id.title);
        Title languageItem = mTitleList.get(i);
        title.setText(languageItem.getName());

        CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.checkBox);

        // contains() compares with Title's equals, so an equal title in the filter list ticks the
        // row even if it is a different object.
        if (FilterParameters.IssueFilterParameters.mTitleList.contains(languageItem)) {
            checkBox.setChecked(true);
           } else {
               checkBox.setChecked(false);
           }
        return rowView;
    }

    /**
     * Later duplicates are dropped and the first occurrence of each title keeps its place; what
     * counts as a duplicate depends on Title's equals and hashCode.
     */
    public ArrayList<Title> removeDuplicates(ArrayList<Title> titleList) {

        // Create a new LinkedHashSet from the list, keeping the order
        Set<Title> set = new LinkedHashSet<>(titleList);

        // return the elements of set
        // with no duplicates as a new list
        return new ArrayList<Title>(set);

    }

}
