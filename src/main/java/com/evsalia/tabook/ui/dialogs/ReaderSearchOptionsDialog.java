/*
 * Lets the user set three reader search options and saves each one the moment it is toggled.
 * onCreateDialog reads the current values from a named SharedPreferences file and shows them as a
 * checked list. Every toggle writes its key straight back with apply(), and the OK button only
 * closes the dialog. KEYS, DEFAULTS and the shown labels are parallel arrays, so an index means
 * the same option in all three.
 */
package com.evsalia.tabook.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.evsalia.tabook.pdftron.reader.ReaderViewControl;

/**
 * Search options of the reader's search bar: case sensitive, whole word, regular expression,
 * kept in the preferences the search bar reads.
 */
public class ReaderSearchOptionsDialog extends DialogFragment {

    /**
     * The search bar reads from this file, so the name must match for changes to take effect.
     */
    private static final String PREFS_FILE = "com_pdftron_pdfnet_pdfviewctrl_prefs_file";
    private static final String[] KEYS = {"text_search_case_sensitive", "text_search_whole_word", "text_search_use_regs"};
    /**
     * Used when a key has never been saved: a fresh install shows only "Case sensitive" checked.
     */
    private static final boolean[] DEFAULTS = {true, false, false};

    private ReaderViewControl mReaderViewControl;

    public void setReaderViewControl(ReaderViewControl readerViewControl) {
        mReaderViewControl = readerViewControl;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Mode 0 is Context.MODE_PRIVATE.
        final SharedPreferences settings = getActivity().getSharedPreferences(PREFS_FILE, 0);
        // Sized from KEYS, so a new option needs a key, a default and a label at the same index.
        boolean[] checked = new boolean[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) {
            checked[i] = settings.getBoolean(KEYS[i], DEFAULTS[i]);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle("Search options")
                .setMultiChoiceItems(new String[] {"Case sensitive", "Whole word", "Regular expression"}, checked,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                // which is the row index and picks the key. Each tap is saved at
                                // once, so closing the dialog any way undoes nothing.
                                settings.edit().putBoolean(KEYS[which], isChecked).apply();
                            }
                        })
                .setPositiveButton("OK", null)
                .create();
    }
}
