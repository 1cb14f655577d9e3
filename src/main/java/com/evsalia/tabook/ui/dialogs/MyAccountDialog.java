/*
 * An account dialog built on the generic error layout: it shows a title and message taken from its
 * arguments, plus a cancel button and a second button that opens the account page. That second
 * button reads publisherId and restrictedSessionId from shared preferences when it is clicked,
 * builds the account URL with the default locale, and shows it in a WebViewDialog. onCreateDialog
 * reads getArguments() directly, so create the dialog through newInstance or set the same keys
 * yourself.
 */
package com.evsalia.tabook.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evsalia.tabook.R;
import com.evsalia.tabook.communications.networking.NetworkUrlBuilder;
import com.evsalia.tabook.device.DeviceInfo;

import java.util.Locale;
import java.util.Properties;

/**
 * User Account Settings Dialog
 * 
 */ 
public class MyAccountDialog extends DialogFragment {

    /**
     * Stays null until the account button is clicked, because it is only assigned inside that
     * handler.
     */
    public SharedPreferences mSharedPrefs;

    /**
     * The title is stored under "errorTitle" and the message under "errorMessage", the same keys
     * onCreateDialog reads.
     */
    public static MyAccountDialog newInstance(String title, String errorMessage) {
        MyAccountDialog frag = new MyAccountDialog();
        Bundle args = new Bundle();
        args.putString("errorMessage", errorMessage);
        args.putString("errorTitle", title);
        frag.setArguments(args);
        return frag;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater=getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.generic_error_dialog, null);
        builder.setView(layout);
        
        TextView titleView = (TextView) layout.findViewById(R.id.generic_error_title_textview);
        titleView.setText(getArguments().getString("errorTitle"));
        TextView textView = (TextView) layout.findViewById(R.id.generic_error_textview);
        textView.setText(getArguments().getString("errorMessage"));
        
        // The dialog is created before the button listeners so that their closures can dismiss it.
        // The buttons belong to the inflated layout, not to the AlertDialog's own button bar.
        final Dialog dialog = builder.create();
        
        Button cancel = (Button) layout.findViewById(R.id.reader_generic_error_dialog_cancel);
        cancel.setVisibility(View.VISIBLE);
        cancel.setText(getResources().getString(R.string.device_deactivated_cancel));
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        
        View line = (View) layout.findViewById(R.id.reader_generic_error_dialog_button_line);
        line.setVisibility(View.VISIBLE);
        
        Button clearFavorites = (Button) layout.findViewById(R.id.reader_generic_error_dialog_ok);
        clearFavorites.setVisibility(View.VISIBLE);
        clearFavorites.setText(getResources().getString(R.string.device_deactivated_account));
        clearFavorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
            	dialog.dismiss();
                //showMyAccountPage
            	//MyAccount
                Properties props = DeviceInfo.getProps();
                // The preferences are read at click time, so the latest session id is used. Any
                // missing key becomes the empty string.
                mSharedPrefs = getActivity().getSharedPreferences(props.getProperty("SHARED_PREFERENCES_FILE_NAME"), Activity.MODE_PRIVATE);

                NetworkUrlBuilder networkUrlBuilder = new NetworkUrlBuilder();
               	String publisherId = mSharedPrefs.getString("publisherId","");
               	String language = Locale.getDefault().toString();
                String restrictedSessionId = mSharedPrefs.getString("restrictedSessionId","");
               	
           		String myAccountUrl = networkUrlBuilder.getShowMyAccountUrl(publisherId, language, restrictedSessionId);

                // The URL carries the session id, so it stays out of the log.
                Log.d(getClass().getSimpleName(), "MyAccount Url built");

                WebViewDialog webViewDialog = new WebViewDialog();

                Bundle args = new Bundle();
                args.putString("url", myAccountUrl);
                
                webViewDialog.setArguments(args);
                // The tag differs from the "createAccount" tag used by LoginDialog.
                webViewDialog.show(getFragmentManager(), "showAccount");
            }
        });
        
        return dialog;
    }
}
