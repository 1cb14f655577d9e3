/*
 * Shows a subscription picker backed by in-app billing. onCreateDialog reads product identifiers
 * from the "subscriptions" argument and starts IabHelper setup with a license key from the device
 * properties. Setup then triggers an asynchronous inventory query. mQueryFinishedListener passes
 * the returned SkuDetails to createRadioButton, which fills the frame layout with one radio button
 * per requested product. Buy reports the checked button's product id to the
 * SubscriptionDialogListener. mPurchaseFinishedListener sends a finished purchase to a credits URL
 * and then a subscription URL, sets a preference that asks MainActivity to refresh data, and shows
 * a toast.
 */
package com.evsalia.tabook.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.evsalia.tabook.MainActivity;
import com.evsalia.tabook.R;
import com.evsalia.tabook.communications.bgtasks.PurchaseDownloader;
import com.evsalia.tabook.communications.networking.NetworkUrlBuilder;
import com.evsalia.tabook.device.DeviceInfo;
import com.evsalia.tabook.device.DeviceUniqueId;
import com.evsalia.tabook.listeners.PurchaseDownloaderListener;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;
import com.evsalia.tabook.util.IabHelper;
import com.evsalia.tabook.util.IabResult;
import com.evsalia.tabook.util.Inventory;
import com.evsalia.tabook.util.Purchase;
import com.evsalia.tabook.util.SkuDetails;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class SubscriptionDialog extends DialogFragment 
{
	private static final String TAG = SubscriptionDialog.class.getSimpleName();
	
	/**
	 * Product ids from the arguments. They are sent as the inventory query, filter which
	 * SkuDetails get a button, and are indexed by mSelectedId in the purchase listener.
	 */
	private String[] mAppstoreIdentifierArray;
	
	/**
	 * Created on every onCreateDialog; only the cancel button disposes and clears it.
	 */
	private IabHelper mHelper;
	private FrameLayout mFrameLayout;
	/**
	 * Stays null until a successful inventory query reaches createRadioButton, so Buy pressed
	 * before that reports nothing.
	 */
	private RadioGroup mRadioGroup;
	
	private SharedPreferences mSharedPrefs;
	
	/**
	 * Index into mAppstoreIdentifierArray that the purchase listener compares the bought sku
	 * against and sends in the subscription URL.
	 */
	private int mSelectedId;
	
	private SubscriptionDialogListener mSubscriptionDialogListener;
	
	public SubscriptionDialog(){}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		Properties props = DeviceInfo.getProps();
		
		// The same preferences file supplies publisherId and sessionId to the purchase listener
		// and receives the ExecuteOnStart flag.
		mSharedPrefs=getActivity().getSharedPreferences(props.getProperty("SHARED_PREFERENCES_FILE_NAME"), Context.MODE_PRIVATE);
        
		// The dialog must be shown with an arguments Bundle holding a "subscriptions" string
		// array; the loop and the query both dereference it.
		mAppstoreIdentifierArray = getArguments().getStringArray("subscriptions");
		for (String appstoreIdentifier : mAppstoreIdentifierArray) 
		{
			Log.d(TAG, "onCreateDialog - appstoreIdentifierArray = " + appstoreIdentifier);
		}
		
		String key = props.getProperty("CST_INAPPBILLING_LICENSE_KEY");
		mHelper = new IabHelper(getActivity(), key);
		// Setup finishes asynchronously, so the inventory and the radio buttons arrive after this
		// method has returned the dialog.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener(){
		
			public void onIabSetupFinished(IabResult result) 
			{
				// A failure is only logged; control still continues to the inventory query below.
				if (!result.isSuccess()) 
				{
				    // Oh noes, there was a problem.
		            Log.d(TAG, "Problem setting up In-app Billing: " + result);
			    }
		        Log.d(TAG, "success at Shop Setup!");
		        // true asks for product details, limited to the requested ids; the result goes to
		        // mQueryFinishedListener.
		        mHelper.queryInventoryAsync(true, Arrays.asList(mAppstoreIdentifierArray), mQueryFinishedListener);
		    }
		
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		final View layout = inflater.inflate(R.layout.subscription_dialog_layout, null);
		mFrameLayout = (FrameLayout)layout.findViewById(R.id.subscription_frame_layout);
		builder.setView(layout);
		builder.setView(layout);
		final Dialog dialog = builder.create();
		
		Button buyButton = (Button)layout.findViewById(R.id.subscription_dialog_buy_button);
		buyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// The radio group outlives the dismissed dialog, so the selection can still be
				// read after dismissing.
				dialog.dismiss();
				if(mRadioGroup != null)
				{
					int id = mRadioGroup.getCheckedRadioButtonId();
					// With nothing checked the id is -1 (NO_ID), findViewById returns null and no
					// listener call is made.
					View radioButton = mRadioGroup.findViewById(id);
					if(radioButton != null)
					{
						// The tag is the sku that createRadioButton stored, so the listener gets a
						// product id rather than display text. A listener must have been set
						// through setmSubscriptionDialogListener first.
						mSubscriptionDialogListener.onSubscriptionSelected(radioButton.getTag().toString());
					}
				}
			}
		});
		
		Button cancelButton = (Button)layout.findViewById(R.id.subscription_dialog_cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// Disposing here ends the helper's billing connection; the buy path leaves the
				// helper in place.
				if(mHelper != null)
				{
					mHelper.dispose();
				}
				mHelper = null;
				dialog.dismiss();
			}
		});
		
		return dialog;
	}
	

	/**
	 * Matches each returned sku against every requested id, so array slot i lines up with
	 * skuDetails index i. For example, skus [a, b] with ids [b] give one button for b and leave
	 * slot 0 null. An id listed twice gives the same sku two buttons, and the slot keeps only the
	 * last one.
	 */
	private void createRadioButton(List<SkuDetails> skuDetails)
	{
		final RadioButton radioButton[] = new RadioButton[skuDetails.size()];
		mRadioGroup = new RadioGroup(getActivity());
		mRadioGroup.setOrientation(LinearLayout.VERTICAL);
		
		for (int i=0; i< skuDetails.size(); i++)
	    {
			for (String appstoreIdentifier : mAppstoreIdentifierArray) 
			{
				if(skuDetails.get(i).getSku().equals(appstoreIdentifier))
				{	
					radioButton[i]  = new RadioButton(getActivity());
					// Shown as a leading space, the title, four spaces, then the store's formatted
					// price.
					radioButton[i].setText(" " + skuDetails.get(i).getTitle() + "    " + skuDetails.get(i).getPrice());
					radioButton[i].setTag(skuDetails.get(i).getSku());
					radioButton[i].setTextColor(getResources().getColor(R.color.dialog_subscription_item_text_color));
					radioButton[i].setButtonDrawable(getResources().getDrawable(R.drawable.list_item_radio_button));
					radioButton[i].setPadding(20, 10, 5, 10);
					mRadioGroup.addView(radioButton[i]);
				}
			}
	    }
		// Every call builds a fresh group and appends it, so a repeated query result would add a
		// second group beside the first.
		mFrameLayout.addView(mRadioGroup);
	}
	
	public void setmSubscriptionDialogListener(SubscriptionDialogListener dialogListener) 
	{
		this.mSubscriptionDialogListener = dialogListener;
	}
	
	/**
	 * On failure it returns without building buttons, which leaves mRadioGroup null and the frame
	 * empty.
	 */
	IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() 
	{
	    public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
	    {
	         // Handle failure here 
	        if (result.isFailure()) 
	        {
	        	Log.d(getClass().getSimpleName(), "Subscription Query Failiure!");
	            return;   
	        }
	        else 
	        {
	        	List<SkuDetails> skuDetails = inventory.getSkuList();
		
	            Log.d(TAG, "Inventory Returned = " + skuDetails.size());
	        
	            createRadioButton(skuDetails);
	        }
	    }
	};
	
	/**
	 * Runs two server calls in sequence: the purchase receipt goes to the credits URL, and only
	 * when that succeeds is the subscription URL called. A failed result, a different sku, or a
	 * failed call at either step ends the chain silently.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
	{
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
	    {
	        Log.d(TAG, "onIabPurchaseFinished result = " + result + " Purchase = " + purchase);
	         
	        if (result.isFailure()) 
	        {
	            Log.d(TAG, "Error purchasing: " + result);
	            return;
	        }  
	        if (purchase.getSku().equals(mAppstoreIdentifierArray[mSelectedId])){
	        	// Sends the raw purchase JSON, its signature and its sku with the publisher,
	        	// device and session identifiers. Missing preferences fall back to empty strings.
	        	final String creditsUrl = new NetworkUrlBuilder().getCreditsUrl(mSharedPrefs.getString("publisherId", ""),
  			   																	DeviceUniqueId.getUniqueDeviceId(getActivity().getApplicationContext()).getId(),
  			   																	mSharedPrefs.getString("sessionId", ""), 
  			    	   												 				purchase.getOriginalJson(), 
  			    	   												 				purchase.getSignature(),
  			    	   												 				purchase.getSku());
	        	Log.d(getClass().getSimpleName(), "setCreditsUrl Url built");
	        
	        	new PurchaseDownloader(creditsUrl, new PurchaseDownloaderListener() 
	        	{
	        		
	        		@Override
	        		public void onRemoteCallSucceed(String response) 
	        		{
	        			//subscripe user to subscription specified in mSelectedId
	        			final String url = new NetworkUrlBuilder().getPurchaseSubscription(mSharedPrefs.getString("publisherId", ""),
																	   						DeviceUniqueId.getUniqueDeviceId(getActivity().getApplicationContext()).toString(),
																	   						mSharedPrefs.getString("sessionId", ""), 
	        			   												 					mAppstoreIdentifierArray[mSelectedId]);
	        			Log.d(getClass().getSimpleName(), "purchase url built");
	        			new PurchaseDownloader(url, new PurchaseDownloaderListener() 
	        			{
	        	
	        				@Override
	        				public void onRemoteCallSucceed(String subscriptionResponse) 
	        				{
	        					SharedPreferences.Editor editor = mSharedPrefs.edit();
	        					// Stores the enum constant's name; apply() writes the preference
	        					// asynchronously, so the flag is not guaranteed to be on disk when
	        					// the toast appears.
	        					editor.putString("ExecuteOnStart", MainActivity.ExecuteOnStart.REFRESH_DATABASE_DATA.toString());
	        					editor.apply();
	               	//Show a toast after succeed of buying subscription
                   	getActivity().runOnUiThread(new Runnable() 
                   	{
       			
            			@Override
            			public void run() 
            			{
            				// Shown for 3500 ms with a popup animation.
            				SuperToast purchaseSuccessToast = SuperToast.create(getActivity(),
            					    						    getActivity().getApplicationContext().getResources().
            					    						    getString(R.string.subscription_succed), 
            					    						    3500, 
            					    						    Style.getStyle(8, SuperToast.Animations.POPUP));
            				purchaseSuccessToast.show();
            			}
    	           	});
	        			}
        			
	        			@Override
	        			public void onRemoteCallFailed(String subscriptionResponse){}
	        			});
	        		}

	        		@Override
	        		public void onRemoteCallFailed(String response) {}
	        		});
	        }
	    }
	};
	
	/**
	 * Implemented by the host to receive the product id picked with Buy.
	 */
	public interface SubscriptionDialogListener
	{
		public void onSubscriptionSelected(String appstoreIdentifier);
	}
}
