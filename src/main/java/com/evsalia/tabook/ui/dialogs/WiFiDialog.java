/*
 * Edits one boolean preference, "wifiOnlyDownload", in the preferences file named by the
 * DeviceInfo properties. The switch starts at the stored value, or false if none is stored, and
 * each toggle changes only currentState in memory. Save writes currentState and closes the dialog.
 * Cancel closes it without writing, so the stored value stays as it was.
 */
package com.evsalia.tabook.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.evsalia.tabook.R;
import com.evsalia.tabook.device.DeviceInfo;

import java.util.Properties;

public class WiFiDialog extends DialogFragment {
    /**
     * These properties are read when the fragment object is created and supply the preferences
     * file name.
     */
    private Properties mProps = DeviceInfo.getProps();
    private boolean currentState;
    private SharedPreferences sharedPrefs;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        sharedPrefs = getActivity().getSharedPreferences(mProps.getProperty("SHARED_PREFERENCES_FILE_NAME"), Context.MODE_PRIVATE);
        // This value is read each time the dialog is built, so a reopened dialog shows the last
        // saved choice.
        currentState = sharedPrefs.getBoolean("wifiOnlyDownload", false);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View view = getActivity().getLayoutInflater().inflate(R.layout.wi_fi_download_dialog, null);
        builder.setView(view);

        final Switch wiFiSwitch = (Switch) view.findViewById(R.id.wi_fi_download_switch);
        wiFiSwitch.setChecked(currentState);
        wiFiSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Flipping instead of storing isChecked stays in step with the switch only because both
                // start from the same value.
                currentState = !currentState;
            }
        });

        // The dialog is created before the button listeners are set so they can dismiss it. The
        // layout's own buttons stand in for AlertDialog buttons.
        final Dialog dialog = builder.create();

        Button saveButton = (Button) view.findViewById(R.id.wi_fi_download_dialog_save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putBoolean("wifiOnlyDownload", currentState);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background.
                editor.apply();
                dialog.dismiss();
            }
        });

        Button cancelButton = (Button) view.findViewById(R.id.wi_fi_download_dialog_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }

        });
        return dialog;
    }
}
