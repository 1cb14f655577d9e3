/*
 * Drives a library screen: it refreshes the session, starts a chain of downloaders, starts the
 * parsers once a set of completion flags allows, then renders the stored issues, titles or
 * personal documents into a placeholder frame as a tile grid, big list or small list.
 * startDownloads is the entry point and downloadData resets the flags and fires the downloaders.
 * continueDownloads checks those flags and starts each parser once its inputs are ready, so it has
 * to run again after a flag or response string changes. dataDownloadComplete re-renders, refreshes
 * banners and broadcasts an event. The handler is also the click, scroll and pull-to-refresh
 * listener for the views it builds, and it shares state with callers through public fields and the
 * shared preferences file.
 */
package com.evsalia.tabook.communications.networking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;

import com.evsalia.tabook.Interface.CustomerHasDocumentsInterface;
import com.evsalia.tabook.MainActivity;
import com.evsalia.tabook.PublicationDetailActivity;
import com.evsalia.tabook.R;
import com.evsalia.tabook.ReaderActivity;
import com.evsalia.tabook.communications.bgtasks.BannerDownloader;
import com.evsalia.tabook.communications.bgtasks.DeletionDownloader;
import com.evsalia.tabook.communications.bgtasks.GroupDownloader;
import com.evsalia.tabook.communications.bgtasks.LanguageDownloader;
import com.evsalia.tabook.communications.bgtasks.LibraryDownloader;
import com.evsalia.tabook.communications.bgtasks.LibraryParser;
import com.evsalia.tabook.communications.bgtasks.MyDocumentsDownloader;
import com.evsalia.tabook.communications.bgtasks.MyDocumentsParser;
import com.evsalia.tabook.communications.bgtasks.TitleDownloader;
import com.evsalia.tabook.communications.bgtasks.TopicDownloader;
import com.evsalia.tabook.communications.bgtasks.ZipDownloader;
import com.evsalia.tabook.device.DeviceInfo;
import com.evsalia.tabook.device.DeviceUniqueId;
import com.evsalia.tabook.listeners.AuthenticationHandlerListener;
import com.evsalia.tabook.persistence.DatabaseSelectStatementManager;
import com.evsalia.tabook.persistence.DownloadState;
import com.evsalia.tabook.persistence.dbclasses.Device;
import com.evsalia.tabook.persistence.dbclasses.User;
import com.evsalia.tabook.ui.dialogs.IssueActionDialog;
import com.evsalia.tabook.ui.listadapter.IssueBigListAdapter;
import com.evsalia.tabook.ui.listadapter.IssueSmallListAdapter;
import com.evsalia.tabook.ui.listadapter.IssueTileListAdapter;
import com.evsalia.tabook.ui.listadapter.TitleBigListAdapter;
import com.evsalia.tabook.ui.listadapter.TitleListElement;
import com.evsalia.tabook.ui.listadapter.TitleSmallListAdapter;
import com.evsalia.tabook.ui.listadapter.TitleTileListAdapter;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

@SuppressLint("ResourceAsColor") public class IssueDisplayHandler implements 
														AdapterView.OnItemClickListener,
														AbsListView.OnScrollListener,
														SwipeRefreshLayout.OnRefreshListener
														{
	
	/**
	 * Each render rebuilds only one of mGridView and mListView, and neither is cleared. After a
	 * view-mode switch both can be non-null, and onScroll then updates the swipe state from each
	 * of them.
	 */
	private GridView mGridView;
	private ListView mListView;
	/**
	 * Host activity whose current layout must contain issues_list_placeholder, swipe_container and
	 * main_layout_id, because every render and the swipe binding look those views up by id.
	 */
	public  Activity mActivity;
	private NetworkingHelper mNetworkingHelper;
	private SharedPreferences mSharedPrefs;
    private int mCustomerId;
    /**
     * Set by displayIssuesForIssueId and used once by setAdapterView, which selects the row for
     * mIssueToScroll and clears the flag; displayIssues clears it without scrolling.
     */
    private Boolean mShouldScrollToIssue;
    private int mIssueToScroll;
    /**
     * Completion flags read by continueDownloads. They are public, so code holding this handler
     * can mark a step finished before calling continueDownloads; inside this class they are only
     * reset or preset in downloadData and restartFailedDownload.
     */
    public boolean mHasFinishedTopicDownloader;
    public boolean mHasFinishedTitleDownloader;
    public boolean mHasFinishedLanguageDownloader;
    public boolean mHasFinishedGroupDownloader;
    public boolean mHasFinishedLibraryDownloader;
    /**
     * Ensures continueDownloads starts the library parser at most once per downloadData run;
     * downloadData clears it at the start of every run.
     */
    private boolean mHasStartedLibraryParser;
    /**
     * Raw library response passed to LibraryParser. continueDownloads needs it to be non-null in
     * addition to mHasFinishedLibraryDownloader being true.
     */
    public String mLibraryResponseString;
    public boolean mHasFinishedLibraryParser;
    public boolean mHasFinishedMyDocumentsDownloader;
    public String mMyDocumentsResponseString;
    
	private SwipeRefreshLayout mSwipeLayout;
	
    /**
     * Documents behind the current issue or my-documents view. This same list object is passed to
     * the adapter, and onItemClick and getItemPositionWithIssueId index into it by position.
     */
    private LinkedList<CustomerHasDocumentsInterface> mCustomerDocList;
    /**
     * Titles for the grouped view, filled by showTitles. A non-null value is one condition for
     * onItemClick's title branch, and it is not cleared when the screen switches back to issues.
     */
    private List<TitleListElement> mTitleList;
    
    /* Properties */
    private Properties mProps;
    
    /**
     * Task ids for restartFailedDownload, which uses them to pick the downloader to run again.
     * Deletions have no id, so they are only fetched during a full download.
     */
    public static final int DOWNLOAD_GROUPS = 0;
    public static final int DOWNLOAD_TOPICS = 1;
    public static final int DOWNLOAD_TITLES = 2;
    public static final int DOWNLOAD_LANGUAGES = 3;
    public static final int DOWNLOAD_LIBRARY = 4;
    public static final int DOWNLOAD_MYDOCUMENTS = 5;
    public static final int DOWNLOAD_BANNERS = 6;
    
    /**
     * Reads the properties and opens the private preferences file named by
     * SHARED_PREFERENCES_FILE_NAME. The swipe layout is not bound here; initializeSwipeLayout
     * binds it the first time a method finds mSwipeLayout null.
     */
    public IssueDisplayHandler(Activity activity){
    	this.mActivity = activity;
    	this.mShouldScrollToIssue = false;
    	mNetworkingHelper = new NetworkingHelper(this.mActivity);

		// get Properties
		this.mProps = DeviceInfo.getProps();
    	
		// open shared preferences file
		mSharedPrefs = this.mActivity.getSharedPreferences(
				this.mProps.getProperty("SHARED_PREFERENCES_FILE_NAME"),
				Context.MODE_PRIVATE);
    }

	/**
	 * hideBanners is later compared with "0", so "0" means banners are fetched. refreshAllData
	 * forces the full download even after the first launch. When online, the session is refreshed
	 * first and downloads start only if that succeeds. When offline, the spinner is stopped, or
	 * the swipe layout is bound disabled, and whatever is already stored is shown.
	 */
	public void startDownloads(final String hideBanners, final Boolean refreshAllData) {
		/* get session variables */
		this.mCustomerId = this.mSharedPrefs.getInt("customerId",0);

		Log.d(getClass().getSimpleName(),	"startDownloads - mCustomerId = " + this.mCustomerId);

		if (isNetworkAvailable()) {
			/* try to refresh the sessionId */
			new AuthenticationHandler(this.mActivity,new AuthenticationHandlerListener(){
				// Nothing happens on failure: the refresh indicator keeps its state and no stored
				// data is re-rendered.
				@Override public void onAuthenticationFailed() {}
				@Override public void onAuthenticationSucceed() {
					downloadData(hideBanners,refreshAllData);
				}}).refreshSessionId(this.mCustomerId);
		} else {
			if (this.mSwipeLayout != null) {
				this.mSwipeLayout.setRefreshing(false);
			} else {
				initializeSwipeLayout(false,false);
			}
			
			/* display downloaded issues */
			displayIssues();
		}
	}
    
    /**
     * On the first launch or a forced refresh, it clears every flag and response string and
     * fetches banners, deletions, topics, titles, languages, groups, library and my documents.
     * Otherwise it fetches only the library and my documents.
     */
    private void downloadData(final String hideBanners,final Boolean refreshAllData){
    	Log.d(getClass().getSimpleName(), "downloadData");
    	
        /* get context variables */
        final String publisherId = this.mSharedPrefs.getString("publisherId","");
        final String titleId     = this.mSharedPrefs.getString("titleId","");
        final String deviceId    = DeviceUniqueId.getUniqueDeviceId(this.mActivity.getApplicationContext()).toString();
        final String sessionId   = this.mSharedPrefs.getString("sessionId","");
        final String language    = Locale.getDefault().getLanguage();

        // Stored so that continueDownloads and restartFailedDownload, which run later, construct
        // their parsers and downloaders with this same customer id.
        this.mCustomerId   = this.mSharedPrefs.getInt("customerId",0);
        
		// Shows the spinner. If the layout is not bound yet, initializeSwipeLayout binds it with
		// swipe enabled and refreshing set to true.
		if (this.mSwipeLayout != null) {
			this.mSwipeLayout.setRefreshing(true);
		} else {
			initializeSwipeLayout(true,true);
		}

        /* reset downloader variables */
        this.mHasStartedLibraryParser = false;

        // my_first_time defaults to true, so a fresh install takes this branch. The flag is set to
        // false after the try block, even when a downloader throws.
        if (this.mSharedPrefs.getBoolean("my_first_time",true) || refreshAllData){
            Log.d(getClass().getSimpleName(), "my_first_time - true");
            // Nulling both response strings stops continueDownloads from handing the previous
            // load's responses to the parsers before the new ones arrive.
            this.mLibraryResponseString = null;
            this.mMyDocumentsResponseString = null;
            this.mHasFinishedTopicDownloader = false;
            this.mHasFinishedTitleDownloader = false;
            this.mHasFinishedLanguageDownloader = false;
            this.mHasFinishedGroupDownloader = false;
            this.mHasFinishedLibraryDownloader = false;
            this.mHasFinishedLibraryParser = false;
            this.mHasFinishedMyDocumentsDownloader = false;
        	
            /* download all data */
            try {
            	
            	/* download banners */
            	if(hideBanners.equals("0")){
					// Banners are fetched only when hideBanners is exactly "0"; any other value
					// skips them.
					new BannerDownloader(this, new NetworkUrlBuilder()
							.getBannerUrl(publisherId,
									deviceId,
									sessionId,
									language)).run();
            	}
            	
                /* download issue deletions */
                new DeletionDownloader(this,
                        new NetworkUrlBuilder().getIssueDeletionUrl(publisherId,
                                deviceId,
                                sessionId),
                        this.mCustomerId,
                        this.mSharedPrefs.getBoolean("isUserLoggedIn", false)).run();
            	
				/* download all topics */
				new TopicDownloader(this, new NetworkUrlBuilder()
						.getTopicUrl(publisherId, deviceId, sessionId, language),
						this.mCustomerId).run();

				/* download all titles */
				new TitleDownloader(this, new NetworkUrlBuilder().getTitleUrl(
						publisherId, deviceId, sessionId), this.mCustomerId)
						.run();

				/* download all languages */
				new LanguageDownloader(this, new NetworkUrlBuilder()
						.getLanguagesUrl(publisherId, deviceId, sessionId,
								language), this.mCustomerId).run();

				/* download all groups */
				new GroupDownloader(this, new NetworkUrlBuilder().getGroupUrl(
						publisherId, deviceId, sessionId), this.mCustomerId)
						.run();

                /* download library */
                new LibraryDownloader(this,
                        new NetworkUrlBuilder().getLibraryUrl(
                                publisherId,
                                deviceId,
                                sessionId,
                                titleId,
                                language)).run();

                /* download my documents */
                new MyDocumentsDownloader(this,
                        new NetworkUrlBuilder().getMyDocumentsUrl(
                                publisherId,
                                deviceId,
                                sessionId,
                                titleId)).run();

            } catch (Exception e) {
                // Every downloader above shares this one try block. An exception from any
                // constructor or run call skips all later downloaders and is only printed, and the
                // flags for the skipped steps stay false unless something else sets them.
                e.printStackTrace();
            }
            
            /* as this is the first launch, set this boolean to false */
            this.mSharedPrefs.edit().putBoolean("my_first_time",false).apply();

        } else {
            Log.d(getClass().getSimpleName(), "my_first_time - false");
        	
            /**
             * If this is not the first launch, don't download:
             * - topics
             * - titles
             * - languages
             * - groups
             */
            this.mHasFinishedTopicDownloader = true;
            this.mHasFinishedTitleDownloader = true;
            this.mHasFinishedLanguageDownloader = true;
            this.mHasFinishedGroupDownloader = true;
            // These three flags are the only ones left false, so continueDownloads waits for the
            // library download, the library parse and the my-documents download.
            this.mHasFinishedLibraryDownloader = false;
            this.mHasFinishedLibraryParser = false;
            this.mHasFinishedMyDocumentsDownloader = false;

            try {

                /* download library */
                new LibraryDownloader(this,
                        new NetworkUrlBuilder().getLibraryUrl(
                                publisherId,
                                deviceId,
                                sessionId,
                                titleId,
                                language)).run();

                /* download my documents */
                new MyDocumentsDownloader(this,
                        new NetworkUrlBuilder().getMyDocumentsUrl(
                                publisherId,
                                deviceId,
                                sessionId,
                                titleId)).run();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
    
    /**
     * Can be called any number of times. Each call starts whichever parser has its inputs, and
     * nothing starts until all four metadata flags are true. Example: if topics, titles, languages
     * and groups are done, the library download is finished and mLibraryResponseString is set, the
     * first call starts LibraryParser. Later calls do nothing more until
     * mHasFinishedLibraryParser, mHasFinishedMyDocumentsDownloader and mMyDocumentsResponseString
     * are all set.
     */
    public void continueDownloads(){
    	Log.d(getClass().getSimpleName(), "continueDownloads");
        /* continue with download steps */
        try {

            /* start library processing if all downloads finished */
            if(this.mHasFinishedTopicDownloader && this.mHasFinishedTitleDownloader && this.mHasFinishedLanguageDownloader &&
                    this.mHasFinishedGroupDownloader){

                if(this.mHasFinishedLibraryDownloader && !this.mHasStartedLibraryParser && this.mLibraryResponseString != null){
                    // Set before execution, so another call made while the parse is still running
                    // does not start a second LibraryParser.
                    this.mHasStartedLibraryParser = true;
                    // Uses the shared thread pool instead of AsyncTask's default serial executor,
                    // so this parse does not queue behind other AsyncTasks.
                    new LibraryParser(this.mActivity,this,this.mCustomerId).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR,
                            this.mLibraryResponseString);
                }

                /* start my documents processing */
                if (this.mHasFinishedMyDocumentsDownloader && this.mHasFinishedLibraryParser && this.mMyDocumentsResponseString != null){
                    // No started flag is kept for this parser, so each call that finds all three
                    // conditions true starts another MyDocumentsParser.
                    new MyDocumentsParser(this.mActivity,this,this.mCustomerId).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR,
                            this.mMyDocumentsResponseString);
                }

            }

        } catch(ClassCastException cce) {
        	cce.printStackTrace();
        }
    }

    /**
     * Runs one downloader again, chosen by a DOWNLOAD_* id; an id outside the switch does nothing.
     * It uses mCustomerId as last stored by startDownloads or downloadData, not the current
     * preferences value. When offline it only stops the spinner.
     */
    public void restartFailedDownload(final int failedTaskId) {
    	Log.d(getClass().getSimpleName(),	"restartFailedDownload = " + failedTaskId);
    	if (isNetworkAvailable()) {

			/* get context variables */
			final String publisherId = this.mSharedPrefs.getString("publisherId", "");
			final String titleId = this.mSharedPrefs.getString("titleId", "");
			final String deviceId = DeviceUniqueId.getUniqueDeviceId(this.mActivity.getApplicationContext()).toString();
			final String sessionId = this.mSharedPrefs.getString("sessionId","");
			final String language = Locale.getDefault().getLanguage();

			switch (failedTaskId) {
			case DOWNLOAD_BANNERS:
				try {
					new BannerDownloader(this, new NetworkUrlBuilder()
							.getBannerUrl(publisherId, deviceId, sessionId,
									language)).run();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case DOWNLOAD_GROUPS:
				try {
					new GroupDownloader(this, new NetworkUrlBuilder().getGroupUrl(
							publisherId, deviceId, sessionId), this.mCustomerId)
							.run();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case DOWNLOAD_TOPICS:
				try {
					new TopicDownloader(this, new NetworkUrlBuilder().getTopicUrl(
							publisherId, deviceId, sessionId, language),
							this.mCustomerId).run();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case DOWNLOAD_TITLES:
				try {
					new TitleDownloader(this, new NetworkUrlBuilder().getTitleUrl(
							publisherId, deviceId, sessionId), this.mCustomerId)
							.run();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case DOWNLOAD_LANGUAGES:
				try {
					new LanguageDownloader(this,
							new NetworkUrlBuilder().getLanguagesUrl(publisherId,
									deviceId, sessionId, language),
							this.mCustomerId).run();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			// Flags are left untouched here. If the library parser has already started during this
			// load, mHasStartedLibraryParser stays true and continueDownloads will not start it
			// again for this response.
			case DOWNLOAD_LIBRARY:
				try {

					new LibraryDownloader(this,
							new NetworkUrlBuilder().getLibraryUrl(publisherId,
									deviceId, sessionId, titleId, language))
							.run();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case DOWNLOAD_MYDOCUMENTS:
				try {
					// Marks every earlier step as done, so continueDownloads waits only for this
					// download. Its my-documents condition does not check mLibraryResponseString,
					// so that parser can start even without a library response.
					this.mHasFinishedTopicDownloader = true;
					this.mHasFinishedTitleDownloader = true;
					this.mHasFinishedLanguageDownloader = true;
					this.mHasFinishedGroupDownloader = true;
					this.mHasFinishedLibraryDownloader = true;
					this.mHasFinishedLibraryParser = true;
					this.mHasFinishedMyDocumentsDownloader = false;

					new MyDocumentsDownloader(this,
							new NetworkUrlBuilder().getMyDocumentsUrl(
									publisherId, deviceId, sessionId, titleId))
							.run();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}	
    	} else {
			if (this.mSwipeLayout != null) {
				this.mSwipeLayout.setRefreshing(false);
			} else {
				initializeSwipeLayout(false,false);
			}
    	}
    }
	
	/**
	 * Renders like displayIssues but first records issueId so that setAdapterView selects its row.
	 * showTitles ignores the request, so in the grouped title view it stays pending until the next
	 * issue or my-documents render.
	 */
	public void displayIssuesForIssueId(final int issueId) {
		this.mShouldScrollToIssue = true;
		this.mIssueToScroll = issueId;

        if (this.mSharedPrefs.getBoolean("isMyDocuments", false)) {
            showMyDocuments();
        } else {
			// The property must be present: Properties.get returns null for a missing key, and
			// calling equals on that null would throw.
			if (this.mProps.get("CST_MALL_LIBRARY_SHOW_ISSUES_GROUPED").equals(
					"1")) {
				showTitles();
			} else {
				showIssues();
			}
		}

    }
	
	/**
	 * My documents take priority. Next come grouped titles when
	 * CST_MALL_LIBRARY_SHOW_ISSUES_GROUPED is "1", and the flat issue list otherwise. Any pending
	 * scroll request is dropped first.
	 */
	public void displayIssues() {
		 Log.d(getClass().getSimpleName(), "displayIssues");
		 this.mShouldScrollToIssue = false;
		
		 if (this.mSharedPrefs.getBoolean("isMyDocuments", false)) {
            showMyDocuments();
		 } else {
			if (this.mProps.get("CST_MALL_LIBRARY_SHOW_ISSUES_GROUPED").equals(
					"1")) {
				showTitles();
			} else {
				showIssues();
			}
		 }
	}

    /**
     * Marks the end of a load. It stops the spinner and re-renders from stored data using the same
     * choice as displayIssues, but keeps any pending scroll request. It then asks MainActivity to
     * refresh its banner slider and sends a local broadcast.
     */
    public void dataDownloadComplete(){
    	Log.d(getClass().getSimpleName(), "dataDownloadComplete");
    	
		 if (this.mSwipeLayout != null) this.mSwipeLayout.setRefreshing(false);
		 
		 if (this.mSharedPrefs.getBoolean("isMyDocuments", false)) {
			 showMyDocuments();
		 } else {
			if (this.mProps.get("CST_MALL_LIBRARY_SHOW_ISSUES_GROUPED").equals("1")) {
				showTitles();
			} else {
				showIssues();
			}
		 }
		
		onAddBannersToLayout();
		
		// sending broadcast to activity
		Intent intent = new Intent("custom-event-name");
		// LocalBroadcastManager delivers only within this process, to receivers registered for the
		// "custom-event-name" action.
		LocalBroadcastManager.getInstance(this.mActivity).sendBroadcast(intent);
    }

    /*
     * GridView OnItemClickListener methods
     */

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// The item id, cast to int, is used as the list index instead of pos, so the adapters'
		// item ids must equal their positions. A grouped title opens the detail page for the issue
		// attached to that title element. Otherwise, the tapped document decides between the
		// update dialog, the reader and the detail page.
		if (this.mTitleList != null && this.mProps.get("CST_MALL_LIBRARY_SHOW_ISSUES_GROUPED").equals("1")
				&& !this.mSharedPrefs.getBoolean("isMyDocuments", false)) {
			/* show publication detail page with issues grouped by title */
			Intent gotoPublicationDetailPageIntent = new Intent(	(MainActivity) this.mActivity,PublicationDetailActivity.class);
					
					// The Intent is built with a cast to MainActivity, so this branch throws
					// ClassCastException under any other host activity.
					gotoPublicationDetailPageIntent.putExtra("issue_id",	this.mTitleList.get((int) id).getmIssue().getIssueId());
					gotoPublicationDetailPageIntent.putExtra("customer_id",this.mSharedPrefs.getInt("customerId", 0));
					
			this.mActivity.startActivity(gotoPublicationDetailPageIntent);
		} else {
			
			final CustomerHasDocumentsInterface doc = this.mCustomerDocList.get((int) id);

			// Opening directly requires a downloaded state and getHideSingleButton() equal to 1;
			// every other combination falls through to the else branch below.
			if (doc.getDownloadState().equals(DownloadState.DOWNLOADED)
					&& doc.getHideSingleButton() == 1) {

				// If an update is available, IssueActionDialog is shown instead of the reader. Any
				// fragment tagged "dialog" is removed first so only one dialog exists, and the
				// transaction is added to the back stack.
				if (doc.isHasUpdate()) {
					FragmentTransaction ft = this.mActivity.getFragmentManager().beginTransaction();
					Fragment prev = this.mActivity.getFragmentManager().findFragmentByTag("dialog");
					if (prev != null) ft.remove(prev);
					ft.addToBackStack(null);
					
					Bundle args = new Bundle();
					args.putInt("issueId", doc.getIssue().getIssueId());
					args.putInt("titleId", doc.getIssue().getTitleId());
					args.putSerializable("zipDownloaderTask",ZipDownloader.ZipDownloaderTask.BIG_LIST_ADAPTER);
					
					IssueActionDialog dialog = new IssueActionDialog();
					dialog.setArguments(args);
					dialog.show(ft, "dialog");

				} else {
					Intent gotoReaderActivityIntent = new Intent(this.mActivity,ReaderActivity.class);
					gotoReaderActivityIntent.putExtra("issue_id",doc.getIssue().getIssueId());
					gotoReaderActivityIntent.putExtra("title_id",doc.getIssue().getTitleId());
					this.mActivity.startActivity(gotoReaderActivityIntent);
				}
			} else {
				// If CST_MALL_LIBRARY_SHOW_ISSUES_GROUPED is not "0" and the my-documents flag is
				// off, tapping an undownloaded document does nothing. In grouped mode this happens
				// only when mTitleList is null.
				if (this.mProps.get("CST_MALL_LIBRARY_SHOW_ISSUES_GROUPED").equals("0")
						|| this.mSharedPrefs.getBoolean("isMyDocuments", false)) {

					// show publication detail page
					Intent gotoPublicationDetailPageIntent = new Intent(this.mActivity,PublicationDetailActivity.class);
					gotoPublicationDetailPageIntent.putExtra("issue_id",doc.getIssue().getIssueId());
					gotoPublicationDetailPageIntent.putExtra("customer_id",this.mSharedPrefs.getInt("customerId", 0));
					this.mActivity.startActivity(gotoPublicationDetailPageIntent);
				}
			}
		}
	}

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}

    /**
     * Pull-to-refresh is enabled only while the view is scrolled to the very top, so a downward
     * swipe in mid-list scrolls instead. The grid test reads the view passed in, but the list test
     * always reads mListView. When both views exist, the list result is applied last and wins.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		Log.d(this.getClass().getSimpleName(),"onScroll");
        
        boolean enable = false;
        
        if(this.mGridView != null){
            if (this.mGridView.getChildCount() > 0) {
                // check if the first item of the list is visible
                boolean firstItemVisible = (view.getFirstVisiblePosition() == 0);
            	
                View childView = view.getChildAt(0);
                
                if(childView != null){
                    // check if the top of the first item is visible
                    boolean atTopOfFirstItem = (childView.getY() >= 10);
                    
                    if (firstItemVisible && atTopOfFirstItem) {
                        // for grid view
                    	enable = true; 
                    }
                }
            } 

			// This binds the swipe layout on demand when no earlier call has bound it.
			if (this.mSwipeLayout != null) {
				this.mSwipeLayout.setEnabled(enable);
			} else {
				initializeSwipeLayout(enable,false);
			}
        }
        
        if(this.mListView != null){
            // If the list has no children, enable keeps the value computed for the grid, or false
            // when there is no grid.
            if (this.mListView.getChildCount() > 0) {
                // check if the first item of the list is visible
                boolean firstItemVisible = (this.mListView.getFirstVisiblePosition() == 0);
                // check if the top of the first item is visible
                boolean atTopOfFirstItem = (this.mListView.getChildAt(0).getTop() == 0);
                
                // for list view
                enable = firstItemVisible && atTopOfFirstItem;
            }

			if (this.mSwipeLayout != null) {
				this.mSwipeLayout.setEnabled(enable);
			} else {
				initializeSwipeLayout(enable,false);
			}
        }
    }
    
    public void onAddBannersToLayout() {
    	Log.d(getClass().getSimpleName(), "onAddBannersToLayout");

    	// Only a MainActivity host has the banner slider; for any other host the call is skipped
    	// without notice.
    	if (this.mActivity instanceof MainActivity) {
            ((MainActivity) this.mActivity).addImagesToBannerSlider(true);
        }
    }

    /*
     * SwipeRefreshLayout methods
     */
    @Override
    public void onRefresh() {
    	Log.d(this.getClass().getSimpleName(),"onRefresh");
        // A pull always forces the full download, with refreshAllData true, while the
        // CST_MALL_LIBRARY_HIDE_BANNER property decides whether banners are fetched.
        this.startDownloads(
        		this.mProps.getProperty("CST_MALL_LIBRARY_HIDE_BANNER"),true);
    }

    /*
     * Private methods
     */
    
    private boolean isNetworkAvailable(){
        // The device counts as online when either the Wi-Fi check or the mobile check of
        // NetworkingHelper passes.
        return (this.mNetworkingHelper.isWifiConnected() || this.mNetworkingHelper.isMobileConnected());
    }

	/**
	 * Loads the filtered issues for the logged-in user, or otherwise for the device record of the
	 * stored customer id, then builds the view. With customer id 0 nothing is rendered. If the
	 * user or device row is missing, mCustomerDocList keeps its previous contents and that list is
	 * shown again.
	 */
	private void showIssues(){
		 Log.d(getClass().getSimpleName(), "showIssues");
		
		 FrameLayout frame = (FrameLayout)this.mActivity.findViewById(R.id.issues_list_placeholder);
		 
		 int customerId = this.mSharedPrefs.getInt("customerId",0);
		
		 if(customerId != 0){
			 
	         if(this.mSharedPrefs.getBoolean("isUserLoggedIn",false)){
	        	 
				/* display issues for user */
				User user = DatabaseSelectStatementManager.getInstance(
						this.mActivity.getApplicationContext())
						.getUserByCustomerId(customerId);
				if (user != null) {
					// new LinkedList copies the query result, so the adapter and later index
					// lookups work on this copy rather than on the returned list.
					this.mCustomerDocList = new LinkedList<>(DatabaseSelectStatementManager
							.getInstance(
									this.mActivity.getApplicationContext())
							.getFilteredUserIssues(user));
				}
	        	 
	         } else {
	        	 
				/* display issues for device */
				Device device = DatabaseSelectStatementManager.getInstance(
						this.mActivity.getApplicationContext())
						.getDeviceByCustomerId(customerId);
				if (device != null) {
					this.mCustomerDocList = new LinkedList<>(DatabaseSelectStatementManager
							.getInstance(
									this.mActivity.getApplicationContext())
							.getFilteredDeviceIssues(device));
				}
	         }
	         
			setAdapterView(frame);

		 }
		 
	     if (this.mSwipeLayout != null) this.mSwipeLayout.setRefreshing(false);
	}
	
	/**
	 * Builds the grouped title view in the mode chosen by isTileListActive and isBigListActive,
	 * with the small list as the default. The user or device row goes to the title query exactly
	 * as returned. This path neither applies the first-run view mode nor uses the pending scroll
	 * request.
	 */
	private void showTitles(){
		Log.d(getClass().getSimpleName(), "showTitles");
		
		FrameLayout frame = (FrameLayout)this.mActivity.findViewById(R.id.issues_list_placeholder);
		
        int customerId = this.mSharedPrefs.getInt("customerId",0);
        
        if (customerId !=0) {
        	
        	 if (this.mSharedPrefs.getBoolean("isUserLoggedIn", false)) {
	        	 User user = DatabaseSelectStatementManager.getInstance(this.mActivity.getApplicationContext()).getUserByCustomerId(customerId);
	        	 this.mTitleList = DatabaseSelectStatementManager.getInstance(	this.mActivity.getApplicationContext()).getFilteredUserTitles(user);
        	 } else {
		         Device device = DatabaseSelectStatementManager.getInstance(this.mActivity.getApplicationContext()).getDeviceByCustomerId(customerId);
		         this.mTitleList = DatabaseSelectStatementManager.getInstance(this.mActivity.getApplicationContext()).getFilteredDeviceTitles(device);
        	 }
			
			frame.removeAllViews();
            if(this.mSharedPrefs.getBoolean("isTileListActive",false)){
            	TitleTileListAdapter adapter = new TitleTileListAdapter(this.mActivity,this.mTitleList);
            	
            	LayoutInflater inflater = this.mActivity.getLayoutInflater();
            	// The tile layout is inflated with main_layout_id only as the source of layout
            	// params, since attach is false. Only the grid found inside it is then added to
            	// the frame.
            	View customView = inflater.inflate(R.layout.issue_list_layout_tile_list,	(ViewGroup)this.mActivity.findViewById(R.id.main_layout_id), false);
            	this.mGridView = (GridView) customView.findViewById(R.id.tile_list_grid_view);
            	
            	frame.addView(this.mGridView);
            	
            	this.mGridView.setOnItemClickListener(this);
            	this.mGridView.setOnScrollListener(this);
            	this.mGridView.setAdapter(adapter);
            } else if (this.mSharedPrefs.getBoolean("isBigListActive", false)) {
				TitleBigListAdapter adapter = new TitleBigListAdapter(this.mActivity, this.mTitleList);
				
				// Lists are built in code with the application context and a one-pixel separator
				// drawable, filling the frame's width.
				this.mListView = new ListView(this.mActivity.getApplicationContext());
				this.mListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				this.mListView.setDivider(this.mActivity.getResources().getDrawable(R.drawable.mall_list_horizontal_separator_line_color));
				this.mListView.setDividerHeight(1);
				
				frame.addView(this.mListView);
				            	
            	this.mListView.setOnItemClickListener(this);
            	this.mListView.setOnScrollListener(this);
            	this.mListView.setAdapter(adapter);
            } else {
				TitleSmallListAdapter adapter = new TitleSmallListAdapter(this.mActivity, this.mTitleList);
				this.mListView = new ListView(this.mActivity.getApplicationContext());
				this.mListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				this.mListView.setDivider(this.mActivity.getResources().getDrawable(R.drawable.mall_list_horizontal_separator_line_color));
				this.mListView.setDividerHeight(1);
				
				frame.addView(this.mListView);
            	
            	this.mListView.setOnItemClickListener(this);
            	this.mListView.setOnScrollListener(this);
            	this.mListView.setAdapter(adapter);
            }
        }
        
        if (this.mSwipeLayout != null) this.mSwipeLayout.setRefreshing(false);
		
	}

	/**
	 * Follows the same flow as showIssues, but queries the filtered my-documents for the user or
	 * device. Customer id 0 skips rendering, and a missing row leaves the previous list in place.
	 */
	private void showMyDocuments(){
		Log.d(getClass().getSimpleName(), "showMyDocuments");

		FrameLayout frame = (FrameLayout) this.mActivity.findViewById(R.id.issues_list_placeholder);

		int customerId = this.mSharedPrefs.getInt("customerId", 0);

		Log.d(getClass().getSimpleName(), "showMyDocuments - customerId = " + customerId);

		if (customerId != 0) {

			if (this.mSharedPrefs.getBoolean("isUserLoggedIn", false)) {
				/* display my documents for user */
				User user = DatabaseSelectStatementManager.getInstance(
						this.mActivity.getApplicationContext())
						.getUserByCustomerId(customerId);
				if (user != null) {
					this.mCustomerDocList = new LinkedList<>(DatabaseSelectStatementManager
							.getInstance(this.mActivity.getApplicationContext())
							.getFilteredUserMyDocuments(user));
				}
			} else {
				/* display my documents for device */
				Device device = DatabaseSelectStatementManager.getInstance(
						this.mActivity.getApplicationContext())
						.getDeviceByCustomerId(customerId);
				if (device != null) {
					this.mCustomerDocList = new LinkedList<>(DatabaseSelectStatementManager
							.getInstance(this.mActivity.getApplicationContext())
							.getFilteredDeviceMyDocuments(device));
				}
			}
			Log.d(getClass().getSimpleName(), "showMyDocuments - mCustomerDocList = " + this.mCustomerDocList);
		
			setAdapterView(frame);
		}

		if (this.mSwipeLayout != null) this.mSwipeLayout.setRefreshing(false);
	}
	
	/**
	 * On the very first render it turns CST_MALL_LIBRARY_HAS_DEFAULT_VIEW_MODE into the three
	 * view-mode flags. It then rebuilds the frame with a tile grid, big list or small list over
	 * mCustomerDocList. The small list is used whenever neither the tile flag nor the big flag is
	 * set.
	 */
	private void setAdapterView(FrameLayout layout){
		Log.d(getClass().getSimpleName(), "setAdapterView");
		
		String defaultView = this.mProps.getProperty("CST_MALL_LIBRARY_HAS_DEFAULT_VIEW_MODE");
		
		boolean isFirstRun = this.mSharedPrefs.getBoolean("isFirstRun",true);

		/* set view mode if this is app first run */
		if(isFirstRun){
			Log.d(getClass().getSimpleName(), "setAdapterView - isFirstRun");
        	
            // A value other than the three cases leaves the flags unchanged, which usually means
            // the small list is rendered. The property must not be null, because switching on a
            // null String throws NullPointerException. isFirstRun is cleared in every case that
            // gets past the switch.
            switch(defaultView){
            
            case "SMALL_LIST":
            	SharedPreferences.Editor sharedPrefsEditorSmall = this.mSharedPrefs.edit();
            	sharedPrefsEditorSmall.putBoolean("isSmallListActive",true);
            	sharedPrefsEditorSmall.putBoolean("isBigListActive",false);
            	sharedPrefsEditorSmall.putBoolean("isTileListActive",false);
            	sharedPrefsEditorSmall.apply();
            	break;
            
            case "BIG_LIST":
            	SharedPreferences.Editor sharedPrefsEditorBig = this.mSharedPrefs.edit();
            	sharedPrefsEditorBig.putBoolean("isSmallListActive",false);
            	sharedPrefsEditorBig.putBoolean("isBigListActive",true);
            	sharedPrefsEditorBig.putBoolean("isTileListActive",false);
            	sharedPrefsEditorBig.apply();
            	break;
            
            case "TILE_LIST":
            	SharedPreferences.Editor sharedPrefsEditorTile = this.mSharedPrefs.edit();
            	sharedPrefsEditorTile.putBoolean("isSmallListActive",false);
            	sharedPrefsEditorTile.putBoolean("isBigListActive",false);
            	sharedPrefsEditorTile.putBoolean("isTileListActive",true);
            	sharedPrefsEditorTile.apply();
            	break;
            }            
            
            /* update isFirstRun value */
            SharedPreferences.Editor sharedPrefsEditor = this.mSharedPrefs.edit();
            sharedPrefsEditor.putBoolean("isFirstRun",false);
            sharedPrefsEditor.apply();
        }
        
		// Clearing the frame first ensures it holds only the newly built adapter view.
		layout.removeAllViews();
        if(this.mSharedPrefs.getBoolean("isTileListActive",false)){
        	IssueTileListAdapter adapter = new IssueTileListAdapter(this.mActivity,this.mCustomerDocList);
        	
        	LayoutInflater inflater = this.mActivity.getLayoutInflater();
        	View customView = inflater.inflate(R.layout.issue_list_layout_tile_list,	(ViewGroup)this.mActivity.findViewById(R.id.main_layout_id), false);
        	this.mGridView = (GridView) customView.findViewById(R.id.tile_list_grid_view);
        	 
        	layout.addView(this.mGridView);
					    	
        	this.mGridView.setOnItemClickListener(this);
        	this.mGridView.setAdapter(adapter);
        	if(this.mShouldScrollToIssue){
        		// The selection is set after the adapter, so the rows exist to select. The
        		// one-time request is then cleared so later renders start at the top.
        		this.mGridView.setSelection(getItemPositionWithIssueId(this.mIssueToScroll));
        		this.mShouldScrollToIssue = false;
        	}
        	this.mGridView.setOnScrollListener(this);
        } else if(this.mSharedPrefs.getBoolean("isBigListActive",false)){
        	IssueBigListAdapter adapter = new IssueBigListAdapter(this.mActivity,this.mCustomerDocList);
        	
			this.mListView = new ListView(this.mActivity.getApplicationContext());
			this.mListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			this.mListView.setDivider(this.mActivity.getResources().getDrawable(R.drawable.mall_list_horizontal_separator_line_color));
			this.mListView.setDividerHeight(1);
			
			layout.addView(this.mListView);
        	
        	this.mListView.setOnItemClickListener(this);
        	this.mListView.setAdapter(adapter);
        	if(this.mShouldScrollToIssue){
        		this.mListView.setSelection(getItemPositionWithIssueId(this.mIssueToScroll));
        		this.mShouldScrollToIssue = false;
        	}
        	this.mListView.setOnScrollListener(this);
        } else {
			/* is small list active */

        	IssueSmallListAdapter adapter = new IssueSmallListAdapter( this.mActivity,	this.mCustomerDocList,	R.layout.issue_list_layout_small_list_item);
			
			this.mListView = new ListView(this.mActivity.getApplicationContext());
			this.mListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			this.mListView.setDivider(this.mActivity.getResources().getDrawable(R.drawable.mall_list_horizontal_separator_line_color));
			this.mListView.setDividerHeight(1);
			
			layout.addView(this.mListView);

			this.mListView.setOnItemClickListener(this);
			this.mListView.setAdapter(adapter);
            if(this.mShouldScrollToIssue){
                this.mListView.setSelection(getItemPositionWithIssueId(this.mIssueToScroll));
                this.mShouldScrollToIssue = false;
            }
            this.mListView.setOnScrollListener(this);
        }
	}
	
	/**
	 * A linear scan that returns the index of the last document with this issue id, or 0 when none
	 * matches, which selects the first row. For issue ids [7, 9, 7], asking for 7 returns 2 and
	 * asking for 5 returns 0.
	 */
	private int getItemPositionWithIssueId(final int pIssueId){
		Log.d(this.getClass().getSimpleName(), "getItemPositionWithIssueId - issueId = " + pIssueId);
		
		int index = 0;
		for (int i = 0; i < this.mCustomerDocList.size(); i++) {
			if(this.mCustomerDocList.get(i).getIssue().getIssueId() == pIssueId){
				index = i;
			}
		}
		
		return index;
	}
	
    /**
     * Binds swipe_container from the activity, registers this handler for pull-to-refresh, uses
     * the same resource for all four progress colours and applies the given enabled and refreshing
     * states. Every caller invokes it only while mSwipeLayout is null, so it binds once per
     * handler.
     */
    private void initializeSwipeLayout(Boolean enableSwipe,Boolean refreshing){
		Log.d(getClass().getSimpleName(), "initializeSwipeLayout");
        this.mSwipeLayout = (SwipeRefreshLayout) this.mActivity.findViewById(R.id.swipe_container);
        this.mSwipeLayout.setOnRefreshListener(this);
        this.mSwipeLayout.setColorSchemeResources(
        		R.drawable.mall_loading_pull_to_refresh_icon_color, 
        		R.drawable.mall_loading_pull_to_refresh_icon_color, 
        		R.drawable.mall_loading_pull_to_refresh_icon_color, 
        		R.drawable.mall_loading_pull_to_refresh_icon_color);
        
        this.mSwipeLayout.setProgressBackgroundColor(R.drawable.mall_loading_pull_to_refresh_background_color);
        
        // Returning false passes every touch on to the layout's own handling, so this listener
        // adds no behaviour.
        this.mSwipeLayout.setOnTouchListener(new View.OnTouchListener() {
        	@SuppressLint("ClickableViewAccessibility") @Override public boolean onTouch(View v, MotionEvent event) {
        	return false;
        	
        	}
        });
        
        this.mSwipeLayout.setRefreshing(refreshing);
        this.mSwipeLayout.setEnabled(enableSwipe);
    }
}
