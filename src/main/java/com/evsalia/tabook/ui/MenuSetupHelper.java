/*
 * Builds and handles the main activity's action bar: navigation tabs chosen by "1" flags, overflow
 * entries switched on by configuration properties, and a search view whose query is written into
 * the shared issue filter before the issue handler redisplays. The constructor loads the
 * properties, a networking helper and the shared preferences that later steps read. addMenuButtons
 * must run before menuActions and the expand and collapse callbacks, because it stores the menu
 * and search view that they use. menuActions dispatches on the item id. Entries that need the
 * network first check for Wi-Fi or mobile data and otherwise show a no-connection error dialog.
 */
package com.evsalia.tabook.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.evsalia.tabook.FaqViewActivity;
import com.evsalia.tabook.MainActivity;
import com.evsalia.tabook.R;
import com.evsalia.tabook.WebViewActivity;
import com.evsalia.tabook.communications.networking.IssueDisplayHandler;
import com.evsalia.tabook.communications.networking.NetworkingHelper;
import com.evsalia.tabook.device.DeviceInfo;
import com.evsalia.tabook.device.DeviceUniqueId;
import com.evsalia.tabook.listeners.LoginDialogListener;
import com.evsalia.tabook.listeners.TabBarListener;
import com.evsalia.tabook.persistence.FilterParameters;
import com.evsalia.tabook.ui.dialogs.DisplayOptionsDialog;
import com.evsalia.tabook.ui.dialogs.GenericErrorDialog;
import com.evsalia.tabook.ui.dialogs.LoginDialog;
import com.evsalia.tabook.ui.dialogs.SortDialog;
import com.evsalia.tabook.ui.dialogs.TitleFilterDialog;
import com.evsalia.tabook.ui.dialogs.VoucherDialog;
import com.evsalia.tabook.ui.dialogs.WiFiDialog;
import com.evsalia.tabook.util.Utility;

import java.util.Properties;

public class MenuSetupHelper implements MenuItem.OnActionExpandListener
{
	/**
	 * Shared by every tab listener and by the search listeners, which call displayIssues on it
	 * after changing the filter.
	 */
	private IssueDisplayHandler mIssueDisplayHandler;
	private MainActivity mActivity;
	/**
	 * Stored by addMenuButtons; menuActions reads it to collapse the search item.
	 */
	private Menu mMenu;
	/**
	 * Null until addMenuButtons runs; onMenuItemActionExpand and onMenuItemActionCollapse use it
	 * without a null check.
	 */
	private SearchView mSearchView;
	private NetworkingHelper mNetHelper;
	private SharedPreferences mSharedPrefs;
	/**
	 * Configuration properties; getProperty returns null for a missing key, and the equals calls
	 * on flag keys below would then throw NullPointerException.
	 */
	private Properties mProps;
	
	/**
	 * Ids given to menu.add for runtime entries and compared against in menuActions; spaced by 20
	 * so no two are equal.
	 */
	private static final int LINK_ONE_MENU = 220;
	private static final int LINK_TWO_MENU = 240;
	private static final int WIFI_MENU = 260;
	private static final int FAQ_MENU = 280;
	private static final int VOUCHER_MENU = 300;
	private static final int RESTORE_PURCHASE_MENU = 320;
	private static final int SUPPORT_MENU = 340;
	private static final int VERSION = 360;
	
	public MenuSetupHelper(MainActivity activity, IssueDisplayHandler handler)
	{
		mIssueDisplayHandler = handler;
		mActivity = activity;
		mProps = DeviceInfo.getProps();
		mNetHelper = new NetworkingHelper(mActivity);
		// The preferences file name itself comes from the properties; the same file holds the
		// login flag read in menuActions.
		mSharedPrefs = mActivity.getSharedPreferences(mProps.getProperty("SHARED_PREFERENCES_FILE_NAME"), Context.MODE_PRIVATE);	
	}
	
	/**
	 * Each flag must be non-null since equals is called on it. Tabs go in the order featured, top
	 * seller, new arrivals, each at the next position, and the all tab is always added last and
	 * selected. Example: only has_featured is "1", so featured goes at 0 and all at 1, selected.
	 * If no flag is "1" no tabs are added, but the bar is still switched to tab mode.
	 */
	public void setUpNavigationTabs(Activity act, String has_featured, String has_top_seller, String has_new_arrivals)
	{
		if(has_featured.equals("1") || has_top_seller.equals("1") || has_new_arrivals.equals("1"))
		{ 
			Log.d(this.getClass().getSimpleName(), "Act = " + act + " actionBar " + act.getActionBar());
			
			// A single listener instance serves every tab added below.
			TabBarListener tabBarListener = new TabBarListener(act.getApplicationContext(), mIssueDisplayHandler);
			int pos = 0;
			
			if(has_featured.equals("1"))
			{
				String featured_string = act.getResources().getString(R.string.featuredString);
				act.getActionBar().addTab(act.getActionBar().newTab().setText(featured_string).setTabListener(tabBarListener), pos++);
			}
			if(has_top_seller.equals("1"))
			{
				String top_seller_string = act.getResources().getString(R.string.topsellerString);
				act.getActionBar().addTab(act.getActionBar().newTab().setText(top_seller_string).setTabListener(tabBarListener), pos++);
			}	
			if(has_new_arrivals.equals("1"))
			{
				String newArrivals_string = act.getResources().getString(R.string.arrivalsString);
				act.getActionBar().addTab(act.getActionBar().newTab().setText(newArrivals_string).setTabListener(tabBarListener), pos++);
			}

			String alles_string = act.getResources().getString(R.string.alleString);		
			// The third argument true makes this tab the selected one.
			act.getActionBar().addTab(act.getActionBar().newTab().setText(alles_string).setTabListener(tabBarListener), pos++, true);
			
		}
		
		// Runs whether or not any tab was added above.
		act.getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		act.getActionBar().setDisplayHomeAsUpEnabled(true);
		act.getActionBar().setHomeButtonEnabled(true);
		act.getActionBar().setDisplayShowTitleEnabled(true);
		act.getActionBar().setTitle(act.getResources().getString(R.string.app_name));
		Utility.setHasEmbeddedTabs(act.getActionBar(), false);
	}


	/**
	 * The first four branches return true at once; the rest set handled, which stays false for the
	 * version id, when the search view is closed, and when the network checks fail.
	 */
	public boolean menuActions(MenuItem item, final Activity act, final NavigationDrawer navigationDrawer)
	{
		boolean handled = false;
		if (item.getItemId() == R.id.title_filter_menu)
		{
			TitleFilterDialog titleFilterDialog = new TitleFilterDialog();
			titleFilterDialog.show(act.getFragmentManager(), "titleFilterDialog");

			return true;
		}
		if (item.getItemId() == R.id.sort_menu)
		{
			SortDialog sortDialog = new SortDialog();
			sortDialog.show(act.getFragmentManager(), "SortDialog");

			return true;
		}
		if (item.getItemId() == R.id.display_options)
		{
			DisplayOptionsDialog sortDialog = new DisplayOptionsDialog();
			sortDialog.show(act.getFragmentManager(), "DisplayDialog");

			return true;
		}
		if (item.getItemId() == R.id.search_action)
		{
			// JELLY_BEAN_MR2 is API 18; the back-arrow icon set here is replaced by the launcher
			// icon in onMenuItemActionCollapse.
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
				act.getActionBar().setIcon(R.drawable.ic_arrow_back);

			return true;
		}
		if (item.getItemId() == LINK_ONE_MENU)
		{
			// Either Wi-Fi or mobile data counts as connected.
			if( mNetHelper.isWifiConnected() || mNetHelper.isMobileConnected())
			{
				Intent intent = new Intent(act, WebViewActivity.class);
				// The page address is passed under the key "url" from the first website property.
				intent.putExtra("url", mProps.getProperty("CITRIX_WEBSITE"));
				act.startActivity(intent);
				handled = true;
			}
			else
				showNoInternetConnectionDialog();
		}
		else if (item.getItemId() == LINK_TWO_MENU)
		{
			if( mNetHelper.isWifiConnected() || mNetHelper.isMobileConnected())
			{
				Intent intent = new Intent(act, WebViewActivity.class);
				intent.putExtra("url", mProps.getProperty("UNILI_WEBSITE"));
				act.startActivity(intent);	
				handled = true;	
			}
			else
				showNoInternetConnectionDialog();
		}	
		else if (item.getItemId() == WIFI_MENU)
		{
		    WiFiDialog wifiDialog = new WiFiDialog();
		    wifiDialog.show(act.getFragmentManager(), "Wifi");
		    handled = true;
		}
		else if (item.getItemId() == FAQ_MENU)
		{	
			Intent i = new Intent(act, FaqViewActivity.class);
			act.startActivity(i);
			handled = true;
		}
		else if (item.getItemId() == VOUCHER_MENU)
		{	
			Log.d(this.getClass().getSimpleName(), "VOUCHER_MENU");
			
			if( mNetHelper.isWifiConnected() || mNetHelper.isMobileConnected())
			{					
				Log.d(this.getClass().getSimpleName(), "There is internet");
				
				// Login is demanded only when both properties are "1"; either key missing would
				// throw here.
				if(mProps.getProperty("CST_HAS_LOGIN_WHEN_REDEEM").equals("1") && mProps.getProperty("CST_HAS_LOGIN").equals("1"))
				{
					// An absent key reads as false, so a user with no stored state takes the login
					// path.
					boolean isLoggedIn = mSharedPrefs.getBoolean("isUserLoggedIn", false);
					if(!isLoggedIn)
					{
						LoginDialog loginDialog = new LoginDialog();
						// Logging in as a user opens the voucher dialog and then starts downloads;
						// logging in as a device only starts downloads.
						loginDialog.setDialogListener(new LoginDialogListener() {
							@Override
							public void onDialogLoginUser() {
								VoucherDialog voucherDialog = new VoucherDialog();
								voucherDialog.mVoucherDialogType = VoucherDialog.VoucherDialogType.VOUCHER_DIALOG_MAIN_ACTIVITY;
								voucherDialog.show(act.getFragmentManager(), "redeemVoucher");
								
								/* After the voucher dialog is displayed we want to populate the main issue screen as well */
								IssueDisplayHandler issueDisplayHandler = new IssueDisplayHandler(mActivity);
								issueDisplayHandler.startDownloads(mProps.getProperty("CST_MALL_LIBRARY_HIDE_BANNER"), false);
							}
							
							@Override
							public void onDialogLoginDevice() {
								/* Populate the main issue screen after the login */
								IssueDisplayHandler issueDisplayHandler = new IssueDisplayHandler(mActivity);
								issueDisplayHandler.startDownloads(mProps.getProperty("CST_MALL_LIBRARY_HIDE_BANNER"), false);
							}
						});
						
						// Without overlay permission the login dialog is not shown. The method
						// still returns true, so the voucher dialog below is not reached for a
						// logged-out user.
						boolean canDrawOverlays = Utility.isDrawOverlayPermission(mActivity);
						
						if (canDrawOverlays)
							loginDialog.show(mActivity.getFragmentManager(), LoginDialog.class.getSimpleName());
	
						return true;					
					}
				}
	
				// Reached when login is not required or the user is already logged in.
				VoucherDialog voucherDialog = new VoucherDialog();
				voucherDialog.mVoucherDialogType = VoucherDialog.VoucherDialogType.VOUCHER_DIALOG_MAIN_ACTIVITY;
				voucherDialog.show(act.getFragmentManager(), "redeemVoucher");
				handled = true;
			}
			else
				showNoInternetConnectionDialog();
		}
		else if (item.getItemId() == RESTORE_PURCHASE_MENU)
		{	
			if( mNetHelper.isMobileConnected() || mNetHelper.isWifiConnected())
			{
				handled = true;
				// Restoring is delegated to the activity; handled is set first.
				mActivity.onRestorePurchases();
			}
			else
				showNoInternetConnectionDialog();
		}		
		else if (item.getItemId() == SUPPORT_MENU)
		{	
			if( mNetHelper.isWifiConnected() || mNetHelper.isMobileConnected())
			{
				sendSupportEmail(act);
				handled = true;
			}
			else
				showNoInternetConnectionDialog();
		}
		
		else if (item.getItemId() == VERSION)
		{	
			// do nothing
		}
		else
		{
			// Catches every id not matched above, such as the home button.
			Log.d(this.getClass().getSimpleName(), "menuActions - else");

			/* This handles going back if needed */
			if((mSearchView != null) && (mSearchView.getVisibility() == 0))
			{
				Log.d(this.getClass().getSimpleName(), "menuActions - Close SearchView");
				// Collapsing fires onMenuItemActionCollapse, which hides the view and restores the
				// icon. Clearing a non-empty query without submitting reaches onQueryTextChange
				// with an empty string, which resets the filter. handled stays false so the event
				// is not consumed.
				mMenu.findItem(R.id.search_action).collapseActionView();
				mSearchView.setQuery("", false);
				handled = false;
			}
			else if (navigationDrawer.getmDrawerLayout() != null)
			{
				Log.d(this.getClass().getSimpleName(), "menuActions - ToggleDrawer");

				navigationDrawer.updateLoginStatus(false);
				// handled becomes true only if the drawer toggle consumes the item.
				if(navigationDrawer.getmDrawerToggle().onOptionsItemSelected(item))
					handled = true;
			}

		}
		return handled;
	}
	
	/**
	 * Below API 23 (M) the permission needs no runtime grant, so it returns true. Otherwise, if
	 * not granted, it opens the system settings screen and returns false at once; the user's
	 * choice is not reflected, so callers must check again later.
	 */
	public boolean checkDrawOverlayPermission() {
		/* check if we already have permission to draw over other apps */
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
	    return true;
		}
	
		if (!Settings.canDrawOverlays(mActivity)) {
	    // The package: URI scopes the settings screen to this app.
	    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + mActivity.getPackageName()));
	    mActivity.startActivity(intent);
	    return false;
		}
	
		return true;
	}
	
	/**
	 * Lint API-level warnings are suppressed for this method. The menu must already contain an
	 * item with id search_action, or findItem returns null and the listener call throws. The two
	 * website entries are null-checked, but every flag key must exist because equals is called on
	 * it.
	 */
	@SuppressLint("NewApi")
	public void addMenuButtons(SharedPreferences sharedPref, Menu menu, Activity act)
	{
		mMenu = menu;
		
		/* add web site As hyperlinks */
		if(mProps.getProperty("CITRIX_WEBSITE") != null && !mProps.get("CITRIX_WEBSITE").toString().isEmpty())
			menu.add(Menu.NONE, LINK_ONE_MENU, Menu.NONE, act.getResources().getString(R.string.dropdown_menu_link_one));
		if(mProps.getProperty("UNILI_WEBSITE") != null && !mProps.get("UNILI_WEBSITE").toString().isEmpty())
			menu.add(Menu.NONE, LINK_TWO_MENU, Menu.NONE, act.getResources().getString(R.string.dropdown_menu_link_two));

		/* add wi-fi settings */
		if(mProps.getProperty("CST_SETTINGS_HAS_WIFI_DOWNLOAD").equals("1"))
			menu.add(Menu.NONE, WIFI_MENU, Menu.NONE, act.getResources().getString(R.string.dropdown_menu_wifi_settings));
		
		if(mProps.getProperty("CST_SETTINGS_HAS_FAQ").equals("1"))
		{
			/* add questions And Answers dialog */
			menu.add(Menu.NONE, FAQ_MENU, Menu.NONE, act.getResources().getString(R.string.dropdown_menu_FAQ));
		}

		if(mProps.getProperty("CST_SETTINGS_HAS_VOUCHER_CODE").equals("1"))
		{
			/* add voucher code dialog */
			menu.add(Menu.NONE, VOUCHER_MENU, Menu.NONE, act.getResources().getString(R.string.dropdown_menu_voucher_code));
		}

		if(mProps.getProperty("CST_SETTINGS_HAS_RESTORE_PURCHASE").equals("1"))
		{
			/* restore purchase dialog */
			menu.add(Menu.NONE, RESTORE_PURCHASE_MENU, Menu.NONE, act.getResources().getString(R.string.dropdown_menu_restore_purchase));
		}
		
		if(mProps.getProperty("CST_SETTINGS_HAS_REQUEST_SUPPORT").equals("1"))
		{
			menu.add(Menu.NONE, SUPPORT_MENU, Menu.NONE, act.getResources().getString(R.string.dropdown_menu_support));
		}

		/* Set up search view */
		MenuItem shareItem = menu.findItem(R.id.search_action);
		// Registering this class lets expand and collapse toggle the search view's visibility.
		shareItem.setOnActionExpandListener(this);

		SearchManager searchManager = (SearchManager) act.getSystemService(Context.SEARCH_SERVICE);
		mSearchView = (SearchView) menu.findItem(R.id.search_action).getActionView();
		if(mSearchView != null)
		{
			// Binds the search view to the searchable configuration of the activity's own
			// component.
			mSearchView.setSearchableInfo(searchManager.getSearchableInfo(act.getComponentName()));
			// Kept hidden until the item expands; menuActions tests this visibility to decide
			// whether to close search.
			mSearchView.setVisibility(View.INVISIBLE);
	
			// getIdentifier looks up a platform view id by name and returns 0 if none exists;
			// findViewById then gives null, hence the check.
			int id = mSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
			TextView textView = (TextView) mSearchView.findViewById(id);
			if(textView != null)
				textView.setTextColor(mActivity.getResources().getColor(R.color.mall_action_bar_search_bar_text_color));
	
			// Replaces the default underline of the searchview
			id = mSearchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
			View searchPlate = (View) mSearchView.findViewById(id);
			if ((searchPlate != null)){
			    searchPlate.setBackgroundResource(R.drawable.action_bar_search_widget_bottom_line);
			}
	
			mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
	
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
	
				}
			});
	
			mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
	
				@Override
				public boolean onQueryTextSubmit(String query) {
					boolean isMyDocs = mSharedPrefs.getBoolean("isMyDocuments", false);
					Log.d(this.getClass().getSimpleName(), "setOnQueryTextListener - query = " + query);
					// The query goes into a static field, so it affects every later displayIssues
					// call until cleared.
					FilterParameters.IssueFilterParameters.mSearchString = query;
					mIssueDisplayHandler.displayIssues();
					return true;
				}
	
				@Override
				public boolean onQueryTextChange(String query) {
					// Only an empty query acts here: typing "abc" does nothing until submit, while
					// deleting back to "" clears the filter and redisplays.
					if(query == null || query.isEmpty())
					{
						FilterParameters.IssueFilterParameters.mSearchString = "";
						mIssueDisplayHandler.displayIssues();
					}
					return true;
				}
			});
		}
	}
	
	@Override
	public boolean onMenuItemActionExpand(MenuItem item) 
	{
		Log.d(this.getClass().getSimpleName(), "onMenuItemActionExpand");
	    mSearchView.setVisibility(View.VISIBLE);
	    // MATCH_PARENT width lets the expanded field fill the action bar.
	    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    mSearchView.setLayoutParams(lp);
	    // Returning true lets the expansion go ahead.
	    return true;
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) 
	{
		Log.d(this.getClass().getSimpleName(), "onMenuItemActionCollapse");
	    // Undoes the back arrow set in menuActions; returning true lets the collapse go ahead.
	    mActivity.getActionBar().setIcon(R.drawable.ic_launcher);
	    mSearchView.setVisibility(View.INVISIBLE);
	    return true;
	}
	
	
	/**
	 * The message/rfc822 type with ACTION_SEND limits targets to email apps, and the chooser lets
	 * the user pick one. Html.fromHtml turns the br tags in the body into line breaks.
	 */
	private void sendSupportEmail(Activity act){
		String supportEmail = mProps.getProperty("SETTINGS_REQUEST_SUPPORT_ADDRESS");
		String emailSubject = act.getResources().getString(R.string.support_email_subject);
		
		String emailBody = createSupportEmailBody(act);
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmail});
		i.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
		i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailBody));
		act.startActivity(Intent.createChooser(i, act.getString(R.string.reader_share_options_dialog_send_mail_intent)	));
	}
	
	/**
	 * Appends the resource text, four breaks, then the device id, SDK level and version code, each
	 * on its own line. Example: on API 23 the line reads "Android Version:23", with no space after
	 * the colon.
	 */
	private String createSupportEmailBody(Activity act){
	    String emailBody = "";
	    
	    emailBody += act.getResources().getString(R.string.support_email_bodytext);
	    emailBody += "<br><br><br><br>Device ID: ";
	    emailBody += DeviceUniqueId.getUniqueDeviceId(act.getApplicationContext()).getId();
	    emailBody += "<br>Android Version:";
	    emailBody += Integer.toString(Build.VERSION.SDK_INT);
	    emailBody += "<br>App Version: ";
	    
	    emailBody += getAppVersion(act);
	    emailBody += "<br>";
	    
	    return emailBody;
	}
	
	
	/**
	 * Returns the integer versionCode as text, or an empty string if the package lookup fails.
	 */
	private String getAppVersion(Activity act){
		String versionNumberString = "";
		try {
			PackageManager manager = act.getApplicationContext().getPackageManager();
		    PackageInfo info = manager.getPackageInfo(
		            act.getApplicationContext().getPackageName(), 0);
		    versionNumberString = Integer.toString(info.versionCode);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionNumberString;
	}
	
	
	private void showNoInternetConnectionDialog(){
		// Any fragment tagged "dialog" is removed in the same transaction that shows the error
		// dialog.
		FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
		Fragment prev = mActivity.getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		// Adding to the back stack lets Back reverse the transaction.
		ft.addToBackStack(null);
		
		String title = mActivity.getResources().getString(R.string.no_internet_connection_title);
		String message = mActivity.getResources().getString(R.string.no_internet_connection_message);

		GenericErrorDialog genericErrorDialog = GenericErrorDialog.newInstance(title, message);
		// show with a transaction adds the dialog under the tag "errorDialog" and commits the
		// transaction.
		genericErrorDialog.show(ft, "errorDialog");
	}
}
