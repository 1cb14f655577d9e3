/*
 * Backs a sorting dialog list whose rows come from the sort_array_values string resource, each row
 * with a checkbox. Five boolean keys in a shared preferences file record which option is chosen,
 * and the file's name is read from DeviceInfo's properties. The constructor seeds the keys on
 * first use, getView reads them to tick each row, and setItemSelected rewrites all five so that
 * for positions 0 to 4 exactly one is true. Rows map to keys by position, in the order sortingAll,
 * sortingTitle, sortingDate, sortingLanguage, sortingAuthor, so the resource array must list its
 * options in that order.
 */
package com.evsalia.tabook.ui.listadapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evsalia.tabook.R;
import com.evsalia.tabook.device.DeviceInfo;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Properties;

public class SortingDialogSortingListAdapter extends BaseAdapter {

    private SharedPreferences mSharedPrefs;
    private Properties mProps;

    /**
     * Option labels in resource order; a row's index here is also the index that picks its
     * preference key.
     */
    private LinkedList <String> mSortingOptions;
    private Context mContext;

    public SortingDialogSortingListAdapter (Context context) {
        mContext = context;
        mProps = DeviceInfo.getProps();
        mSharedPrefs = mContext.getSharedPreferences(mProps.getProperty("SHARED_PREFERENCES_FILE_NAME"), Context.MODE_PRIVATE);
        mSortingOptions = new LinkedList<>();
        String[] sortOptions = mContext.getResources().getStringArray(R.array.sort_array_values);
        Collections.addAll(mSortingOptions, sortOptions);
        // Only sortingAll serves as the first-use marker. When it is absent, all five keys are
        // written with All selected, so the first row starts ticked; existing values are left
        // alone.
        if (!mSharedPrefs.contains("sortingAll")) {
            SharedPreferences.Editor sharedPreferencesEditor = mSharedPrefs.edit();
            sharedPreferencesEditor.putBoolean("sortingAll", true);
            sharedPreferencesEditor.putBoolean("sortingTitle", false);
            sharedPreferencesEditor.putBoolean("sortingDate", false);
            sharedPreferencesEditor.putBoolean("sortingLanguage", false);
            sharedPreferencesEditor.putBoolean("sortingAuthor", false);
            // apply() writes to disk in the background, but later reads through the preferences
            // see the new values at once.
            sharedPreferencesEditor.apply();
        }
    }
    @Override
    public int getCount() {
        // The count follows the resource array length, not the five known keys, so any row past
        // index 4 has no preference behind it.
        return mSortingOptions.size();
    }

    @Override
    public String getItem(int i) {
        return mSortingOptions.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    @SuppressLint("ViewHolder")
    public View getView(int i, View convertView, ViewGroup parent) {
        Log.d("SortingDialogSortingListAdapter", "getView");
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A fresh row is inflated on every call and convertView is ignored, hence the ViewHolder
        // lint suppression; a row never carries a checkbox state over from another position.
        View itemView = inflater.inflate(R.layout.sort_dialog_sorting_item, parent, false);

        CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
        TextView textView = (TextView) itemView.findViewById(R.id.title);

        textView.setText(mSortingOptions.get(i));

        mSharedPrefs = mContext.getSharedPreferences(mProps.getProperty("SHARED_PREFERENCES_FILE_NAME"), Context.MODE_PRIVATE);
        // getBoolean defaults to true, so a key missing from the file shows its row ticked. An
        // index above 4 matches no case, and its checkbox keeps whatever state the layout
        // declares.
        switch (i) {
            case 0:
                if (mSharedPrefs.getBoolean("sortingAll", true)) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }
                break;
            case 1:
                if (mSharedPrefs.getBoolean("sortingTitle", true)) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }

                break;
            case 2:
                if (mSharedPrefs.getBoolean("sortingDate", true)) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }
                break;
            case 3:
                if (mSharedPrefs.getBoolean("sortingLanguage", true)) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }
                break;
            case 4:
                if (mSharedPrefs.getBoolean("sortingAuthor", true)) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }
                break;
        }
        return itemView;
    }

    /**
     * Marks the option at position as the single choice by writing all five keys in one edit; for
     * example, position 2 stores sortingDate true and the other four false. A position outside 0
     * to 4 matches no case, so the applied edit changes nothing. Nothing is redrawn here; rows
     * show the new state the next time getView runs.
     */
    public void setItemSelected (int position) {
        mSharedPrefs = mContext.getSharedPreferences(mProps.getProperty("SHARED_PREFERENCES_FILE_NAME"), Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = mSharedPrefs.edit();

        switch (position) {
            case 0:
                sharedPreferencesEditor.putBoolean("sortingAll", true);
                sharedPreferencesEditor.putBoolean("sortingTitle", false);
                sharedPreferencesEditor.putBoolean("sortingDate", false);
                sharedPreferencesEditor.putBoolean("sortingLanguage", false);
                sharedPreferencesEditor.putBoolean("sortingAuthor", false);
                break;
            case 1:
                sharedPreferencesEditor.putBoolean("sortingAll", false);
                sharedPreferencesEditor.putBoolean("sortingTitle", true);
                sharedPreferencesEditor.putBoolean("sortingDate", false);
                sharedPreferencesEditor.putBoolean("sortingLanguage", false);
                sharedPreferencesEditor.putBoolean("sortingAuthor", false);
                break;
            case 2:
                sharedPreferencesEditor.putBoolean("sortingAll", false);
                sharedPreferencesEditor.putBoolean("sortingTitle", false);
                sharedPreferencesEditor.putBoolean("sortingDate", true);
                sharedPreferencesEditor.putBoolean("sortingLanguage", false);
                sharedPreferencesEditor.putBoolean("sortingAuthor", false);
                break;
            case 3:
                sharedPreferencesEditor.putBoolean("sortingAll", false);
                sharedPreferencesEditor.putBoolean("sortingTitle", false);
                sharedPreferencesEditor.putBoolean("sortingDate", false);
                sharedPreferencesEditor.putBoolean("sortingLanguage", true);
                sharedPreferencesEditor.putBoolean("sortingAuthor", false);
                break;
            case 4:
                sharedPreferencesEditor.putBoolean("sortingAll", false);
                sharedPreferencesEditor.putBoolean("sortingTitle", false);
                sharedPreferencesEditor.putBoolean("sortingDate", false);
                sharedPreferencesEditor.putBoolean("sortingLanguage", false);
                sharedPreferencesEditor.putBoolean("sortingAuthor", true);
                break;

        }

        // One apply after the switch commits the five writes together as a single edit.
        sharedPreferencesEditor.apply();
    }
}
