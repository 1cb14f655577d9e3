/*
 * Lets the user type a voucher code and redeem it with the server. Redeem dismisses the dialog. An
 * empty code shows an error dialog; otherwise a voucher URL is built and passed to a
 * PurchaseDownloader, which is started with run(). On success a GenericErrorDialog shows the
 * success text. On failure the JSON "error" message is mapped to codes 0 to 4, and each code has
 * its own error dialog. Each follow-up dialog first removes any fragment tagged "dialog" and is
 * added to the back stack. The callbacks and helpers use the activity captured in onCreateDialog,
 * because they run after this dialog is gone.
 */
package com.evsalia.tabook.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.evsalia.tabook.R;
import com.evsalia.tabook.communications.bgtasks.PurchaseDownloader;
import com.evsalia.tabook.communications.networking.NetworkUrlBuilder;
import com.evsalia.tabook.device.DeviceInfo;
import com.evsalia.tabook.device.DeviceUniqueId;
import com.evsalia.tabook.listeners.PurchaseDownloaderListener;

import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class VoucherDialog extends DialogFragment
{
	/**
	 * Captured in onCreateDialog so callbacks and show helpers can reach the fragment manager and
	 * strings after this dialog is dismissed.
	 */
	private Activity mActivity;
	public VoucherDialogType mVoucherDialogType;
	private Properties mProps = DeviceInfo.getProps();
	private SharedPreferences mSharedPrefs;
	private EditText mEntryField;
	
	public enum VoucherDialogType
	{
		VOUCHER_DIALOG_MAIN_ACTIVITY,
		VOUCHER_DIALOG_PUBLICATION_DETAIL_ACTIVITY
	}
	
	public VoucherDialog()
	{
		
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		Log.d("VoucherDialog", "onCreateDialog");
		
		mSharedPrefs=getActivity().getSharedPreferences(mProps.getProperty("SHARED_PREFERENCES_FILE_NAME"), Context.MODE_PRIVATE);
		
		mActivity = getActivity();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Uses main_layout_id only for layout parameters and does not attach to it; if the
		// activity has no such view, the root is null.
		View layout = inflater.inflate(R.layout.voucher_dialog_layout, (ViewGroup)mActivity.findViewById(R.id.main_layout_id), false);
		builder.setView(layout);
		mEntryField = (EditText)layout.findViewById(R.id.voucher_dialog_input_field);
		builder.setView(layout);
		final Dialog dialog = builder.create();
		
		
		Button redeemButton = (Button)layout.findViewById(R.id.voucher_dialog_redeem_button);
		redeemButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{ 
				Log.d("VoucherDialog", "onClick");
				// Dismissed before any request is made, so every later dialog is shown through the
				// activity rather than from this one.
				dialog.dismiss();
				
				String code = mEntryField.getText().toString();
				// Empty input never reaches the server and instead shows the empty-string error
				// dialog.
				if(code != null && !code.isEmpty())
				{
					//build url
					final String url = new NetworkUrlBuilder().getVoucherUrl(mSharedPrefs.getString("publisherId", ""),
							   												 DeviceUniqueId.getUniqueDeviceId(getActivity().getApplicationContext()).getId(),
							   												 mSharedPrefs.getString("sessionId", ""), 
							   												 code);
					Log.d("VoucherDialog", "onClick - url built");
					try
					{
						// run() is called directly; any exception it throws is caught below and
						// only printed, so no dialog appears in that case.
						new PurchaseDownloader(url, new PurchaseDownloaderListener() 
						{
						
							@Override
							public void onRemoteCallSucceed(String response) 
							{
								Log.d("VoucherDialog", "onRemoteCallSucceed - response = " + response);
								
								FragmentTransaction fragmentTransaction = mActivity.getFragmentManager().beginTransaction();
								
								final String fragmentTag = "dialog";
								
								// Removing the fragment tagged "dialog" in the same transaction
								// keeps at most one follow-up dialog under that tag.
								Fragment dialogFragment = mActivity.getFragmentManager().findFragmentByTag(fragmentTag);
							      if (dialogFragment != null ) 
							    	  fragmentTransaction.remove(dialogFragment);
							      
							      fragmentTransaction.addToBackStack(null);
							    
							      DialogFragment newFragment = 
							    		  GenericErrorDialog.newInstance(mActivity.getString(R.string.voucher_success_title), 
							    				  						 mActivity.getString(R.string.voucher_success_message));
							      newFragment.show(fragmentTransaction, fragmentTag);
							      // Calls dismiss on this fragment again after the dialog was
							      // already dismissed before the request.
							      dismiss();
							}
							
							@Override
							public void onRemoteCallFailed(String response) 
							{
								Log.d("VoucherDialog", "onRemoteCallFailed - response = " + response);
								
								//check errorMessage
								JSONObject reader;
								try 
								{
									reader = new JSONObject(response);
									// A response that is not JSON or has no "error" key throws
									// JSONException; it is caught below, only the stack trace is
									// printed and no dialog is shown.
									String errorMessage = reader.getString("error");
									
									
									Log.d("VoucherDialog", "errorMessage = " + errorMessage);
									
									//check for error codes
									int returnCode = -1; 
									// The string switch uses exact, case-sensitive equals. Any
									// other message leaves -1 and falls to the default branch, so
									// "Invalid Code" still shows the invalid-code dialog.
									switch(errorMessage)
									{
										case "invalid code":
											returnCode = 0;
											break;
										
										case "volume code exhausted":
											returnCode = 1;
											break;
											
										case "invalid voucher type":
											returnCode = 2;
											break;
											
										case "invalid customer_id or no title":
											returnCode = 3;
											break;
									
										case "session does not exist":
											returnCode = 4;
											break;
									}
									
							    	  // Both the known "invalid code" (0) and any unknown message
							    	  // (-1) end up in showInvalidCodeDialog.
							    	  switch(returnCode)
							    	  {
							    	  	case 0:
							    	  		showInvalidCodeDialog();
							    	  		break;
							    	  	
							    	  	case 1:
							    	  		showCodeExhaustedDialog();
							    	  		break;
							    	  		
							    	  	case 2:
							    	  		showInvalidVoucherTypeDialog();
							    	  		break;
							    	  		
							    	  	case 3:
							    	  		showInvalidCustomerIdDialog();
							    	  		break;
							    	  		
							    	  	case 4:
							    	  		showLoginNeededDialog();
							    	  		break;
							    	  		
							    	  	default:
							    	  		showInvalidCodeDialog();
							    	  }
								} 
								catch (JSONException e) 
								{
									e.printStackTrace();
								}
							}
						}).run();
							
						}
						catch (Exception e) 
						{
							e.printStackTrace();
						}
				} 
				else
				{
					// This branch uses getActivity() instead of mActivity and this fragment's
					// getString, unlike the callbacks.
					FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();

					final String fragmentTag = "dialog";
				      Fragment lastDialog = getActivity().getFragmentManager().findFragmentByTag(fragmentTag);
				      if (lastDialog != null ) 
				    	  fragmentTransaction.remove(lastDialog);
				      
				      fragmentTransaction.addToBackStack(null);
				    
				      DialogFragment newFragment = 
				    		  GenericErrorDialog.newInstance(getString(R.string.voucher_error_title), 
				    				  						 getString(R.string.voucher_error_empty_string));
				      newFragment.show(fragmentTransaction, fragmentTag);
				}
			}
		});
		
		Button cancelButton = (Button)layout.findViewById(R.id.voucher_dialog_cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				dialog.dismiss();
			}
		});
		
		return dialog;
	}
	
	
	
	/**
	 * Each of the five show helpers repeats the same steps: remove any fragment tagged "dialog",
	 * add the transaction to the back stack, and show a GenericErrorDialog with the voucher error
	 * title and its own message.
	 */
	private void showInvalidCodeDialog()
	{
		  Log.d("VoucherDialog", "showInvalidCodeDialog");
		  
		  FragmentTransaction fragmentTransaction = mActivity.getFragmentManager().beginTransaction();
			
		  final String fragmentTag = "dialog";
			
		  Fragment dialogFragment = mActivity.getFragmentManager().findFragmentByTag(fragmentTag);
		     if (dialogFragment != null ) 
		    	 fragmentTransaction.remove(dialogFragment);
			      
		     fragmentTransaction.addToBackStack(null);
			    
		     DialogFragment newFragment = 
			    	    		  GenericErrorDialog.newInstance(mActivity.getString(R.string.voucher_error_title), 
			    	    				  						 mActivity.getString(R.string.voucher_error_invalid_code));
		     newFragment.show(fragmentTransaction, fragmentTag);
	}
	
	/**
	 * Shown for server code 3, the customer id or title error.
	 */
	private void showInvalidCustomerIdDialog()
	{
		Log.d("VoucherDialog", "showInvalidCustomerIdDialog");
		  
		FragmentTransaction fragmentTransaction = mActivity.getFragmentManager().beginTransaction();
			
		final String fragmentTag = "dialog";
		
		Fragment dialogFragment = mActivity.getFragmentManager().findFragmentByTag(fragmentTag);
		if (dialogFragment != null ) 
		   fragmentTransaction.remove(dialogFragment);
		      
		fragmentTransaction.addToBackStack(null);
			    
		DialogFragment newFragment = 
			    		  GenericErrorDialog.newInstance(mActivity.getString(R.string.voucher_error_title), 
			    				  						 mActivity.getString(R.string.voucher_error_invalid_customer));
		newFragment.show(fragmentTransaction, fragmentTag);
	}
	
	/**
	 * Shown for server code 2, the voucher type error.
	 */
	private void showInvalidVoucherTypeDialog()
	{
		Log.d("VoucherDialog", "showInvalidVoucherTypeDialog");
		FragmentTransaction fragmentTransaction = mActivity.getFragmentManager().beginTransaction();
		
		final String fragmentTag = "dialog";
		
		Fragment dialogFragment = mActivity.getFragmentManager().findFragmentByTag(fragmentTag);
		if (dialogFragment != null ) 
			fragmentTransaction.remove(dialogFragment);
			    
		fragmentTransaction.addToBackStack(null);
			    
		DialogFragment newFragment = 
			    		  GenericErrorDialog.newInstance(mActivity.getString(R.string.voucher_error_title), 
			    				  						 mActivity.getString(R.string.voucher_error_invalid_type));
		newFragment.show(fragmentTransaction, fragmentTag);
	}
	
	/**
	 * Shown for server code 1, when the volume code is exhausted.
	 */
	private void showCodeExhaustedDialog()
	{
		Log.d("VoucherDialog", "showCodeExhaustedDialog");
		FragmentTransaction fragmentTransaction = mActivity.getFragmentManager().beginTransaction();
		
		final String fragmentTag = "dialog";
		
		Fragment dialogFragment = mActivity.getFragmentManager().findFragmentByTag(fragmentTag);
		if (dialogFragment != null ) 
			fragmentTransaction.remove(dialogFragment);
			    
		fragmentTransaction.addToBackStack(null);
			    
		DialogFragment newFragment = 
			    		  GenericErrorDialog.newInstance(mActivity.getString(R.string.voucher_error_title), 
			    				  						 mActivity.getString(R.string.voucher_error_volume_exhausted));
		newFragment.show(fragmentTransaction, fragmentTag);
	}
	
	/**
	 * Shown for server code 4, when the session is missing on the server and a new login is
	 * needed.
	 */
	private void showLoginNeededDialog()
	{
		Log.d("VoucherDialog", "showLoginNeededDialog");
		FragmentTransaction fragmentTransaction = mActivity.getFragmentManager().beginTransaction();
		
		final String fragmentTag = "dialog";
		
		Fragment dialogFragment = mActivity.getFragmentManager().findFragmentByTag(fragmentTag);
		if (dialogFragment != null ) 
			fragmentTransaction.remove(dialogFragment);
			    
		fragmentTransaction.addToBackStack(null);
			    
		DialogFragment newFragment = 
			    		  GenericErrorDialog.newInstance(mActivity.getString(R.string.voucher_error_title), 
			    				  						 mActivity.getString(R.string.voucher_error_login_needed));
		newFragment.show(fragmentTransaction, fragmentTag);
	}
}
