/*
 * Lists a customer's languages as checkbox rows for the sort dialog's language filter. The
 * language list is loaded from the database once, when the adapter is built, and logged. Each
 * getView call checks a row's box only if that language is in the static
 * FilterParameters.IssueFilterParameters.mLanguageList. The adapter attaches no listener to the
 * checkbox, so the filter list is changed elsewhere and rows reflect it only when they are drawn
 * again.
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
import com.evsalia.tabook.persistence.dbclasses.Languages;

import java.util.ArrayList;

/**
 * list adapter for the language filter of the sort issue dialog
 */
@SuppressLint("ViewHolder")
public class SortingDialogLanguageFilterListAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<Languages> mLangList;

    public SortingDialogLanguageFilterListAdapter(Context context, int customerId, boolean withDeleted) {
        this.mContext = context;
        DatabaseSelectStatementManager selectStatementManager = DatabaseSelectStatementManager.getInstance(mContext);
        // The cast requires the manager to return an ArrayList; any other List type throws
        // ClassCastException. withDeleted goes straight to the query, so it decides whether
        // deleted languages are offered.
        mLangList = (ArrayList<Languages>) selectStatementManager.getLanguagesByCustomerId(customerId, withDeleted);
        Log.d("SortingDialogLanguageFilterListAdapter", "SortingDialogLanguageFilterListAdapter - list = " + mLangList);

    }

    @Override
    public int getCount() {
        return mLangList.size();
    }

    @Override
    public Languages getItem(int anPosition) {
        return mLangList.get(anPosition);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d("SortingDialogLanguageFilterListAdapter", "getView");
        View view;

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is ignored, so the check state
        // always comes fresh from the filter list.
        view = inflater.inflate(R.layout.sort_dialog_language_filter_item, parent, false); // inflate the layout
        TextView title = (TextView) view.findViewById(R.id.title);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);

        Languages language = mLangList.get(position);

        title.setText(language.getName());

        // contains relies on Languages.equals, so a language appears checked only if the filter
        // list holds an object equal to this database-loaded one.
        if (FilterParameters.IssueFilterParameters.mLanguageList.contains(language)) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }
        return view;
    }

}
