/*
 * Builds and updates an activity's side navigation drawer, which holds an upper account/navigation
 * list and a lower list of topics used to filter issues. setUpNavDrawer wires a drawer toggle to
 * the action bar, and populateNavDrawerList builds the upper list. updateLoginStatus rebuilds that
 * list and then retitles and reselects its rows from the shared-preference login state and
 * property flags. populateTopicFilter fills the lower list with the children of one topic,
 * optionally keeping only topics whose subtree holds an issue of the current user or device. A
 * stack of parent ids lets callers step back up the topic tree: getPreviousParentId pops it and
 * falls back to 0, the root level.
 */
package com.evsalia.tabook.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.evsalia.tabook.Interface.CustomerHasDocumentsInterface;
import com.evsalia.tabook.R;
import com.evsalia.tabook.device.DeviceInfo;
import com.evsalia.tabook.listeners.NavigationDrawerListener;
import com.evsalia.tabook.listeners.TopicItemClickListener;
import com.evsalia.tabook.listeners.TopicListBackClickListener;
import com.evsalia.tabook.persistence.DatabaseSelectStatementManager;
import com.evsalia.tabook.persistence.FilterParameters;
import com.evsalia.tabook.persistence.dbclasses.Device;
import com.evsalia.tabook.persistence.dbclasses.Issue;
import com.evsalia.tabook.persistence.dbclasses.Topic;
import com.evsalia.tabook.persistence.dbclasses.User;
import com.evsalia.tabook.ui.listadapter.NavigationDrawerListViewAdapter;
import com.evsalia.tabook.ui.listadapter.NavigationDrawerListViewItemModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Stack;

public class NavigationDrawer{
	
	/**
	 * Private preferences file named by SHARED_PREFERENCES_FILE_NAME; the keys read here are
	 * customerId, isUserLoggedIn, filterTopicSelected, loginUsername and isMyDocuments.
	 */
	private SharedPreferences mSharedPrefs;
	private Activity mActivity;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private ListView mDrawerUpperListView;
    private ListView mDrawerLowerListView;
    private LinearLayout mDrawerRelativeLayoutWrapper;
    private View mTopicsFooterView;
    /**
     * Configuration flags compared against "0" or "1"; each flag read here must be present,
     * because its value is dereferenced directly.
     */
    private Properties mProps;
    /**
     * Topic ids of earlier levels, with the most recently pushed on top.
     */
    private Stack<Integer> mParentIdHistory;
    /**
     * Scratch list that every getTopicByParentId call overwrites with a fresh, parentId-sorted
     * copy of all topics.
     */
    private List<Topic> mTopicList;
    /**
     * Both adapters are recreated by populateNavDrawerList, so the topic adapter must exist before
     * populateTopicFilter adds rows to it.
     */
    private NavigationDrawerListViewAdapter mAdapterAccountList;
    private NavigationDrawerListViewAdapter mAdapterTopicList;
    /**
     * Documents of the current customer, recomputed by each populateTopicFilter call;
     * getIssuesByTopic needs it to be non-null.
     */
    private List<CustomerHasDocumentsInterface> mCustomerDocList = null;
	
	/**
	 * Loads the properties and preferences once; views are looked up later, so the drawer methods
	 * must run after the activity's layout holds the drawer views.
	 */
	public NavigationDrawer(Activity activity) {
		mActivity = activity;
        mProps = DeviceInfo.getProps();
		mSharedPrefs = mActivity.getSharedPreferences(mProps.getProperty("SHARED_PREFERENCES_FILE_NAME"), Context.MODE_PRIVATE);
        mParentIdHistory = new Stack<Integer>();
	}
	
	public void setUpNavDrawer(){
        Log.d(getClass().getSimpleName(), "setUpNavDrawer");
		mDrawerLayout = (DrawerLayout) mActivity.findViewById(R.id.main_drawer_layout);
        // Without the drawer layout nothing is set up, and mDrawerToggle keeps its previous value.
        if (mDrawerLayout != null){
            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
            mDrawerToggle = new ActionBarDrawerToggle(mActivity, mDrawerLayout, R.drawable.ic_drawer, R.string.app_name, R.string.login_button){
            	
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    mActivity.getActionBar().setTitle(mActivity.getResources().getString(R.string.app_name));
                    mActivity.invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                    // Disabling focus, clicks and the enabled state on close, and enabling them on
                    // open, ties the layout's interactivity to whether the drawer is showing.
                    mDrawerLayout.setFocusable(false);
                    mDrawerLayout.setClickable(false);
                    mDrawerLayout.setEnabled(false);
                }
                
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    mActivity.getActionBar().setTitle(mActivity.getResources().getString(R.string.app_name));
                    mActivity.invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                    mDrawerLayout.setFocusable(true);
                    mDrawerLayout.setClickable(true);
                    mDrawerLayout.setEnabled(true);
                }
            };
            // The toggle only receives its open and close callbacks once it is registered as the
            // drawer listener.
            mDrawerLayout.setDrawerListener(mDrawerToggle);
            // populateNavDrawerList turns home-as-up off, so whichever of the two methods runs
            // last decides; updateLoginStatus calls this one second, which leaves it on.
            mActivity.getActionBar().setDisplayHomeAsUpEnabled(true);
            mActivity.getActionBar().setHomeButtonEnabled(true);
        }
	}
	
	public void populateNavDrawerList(){
        Log.d(getClass().getSimpleName(), "populateNavDrawerList");
        // Fresh adapters on every call drop any rows that updateLoginStatus appended earlier, and
        // the topic list stays empty until populateTopicFilter runs.
        mAdapterTopicList = new NavigationDrawerListViewAdapter(mActivity);
        mAdapterAccountList = new NavigationDrawerListViewAdapter(mActivity);
        mAdapterAccountList.addHeader("Account");

        String[] listItems = mActivity.getResources().getStringArray(R.array.nav_drawer_top_list);
        // Icons are matched to the string array by index, so array entry i takes listImages.get(i)
        // and the array may hold at most four entries.
        List<Integer> listImages = new LinkedList<Integer>();

        listImages.add(R.drawable.navdrawer_anmelden_icon);
        listImages.add(R.drawable.navdrawer_mydocuments_icon);
        listImages.add(R.drawable.navdrawer_myupdates_icon);
        listImages.add(R.drawable.navdrawer_home_icon);
        for (int i = 0; i < listItems.length; i++) {
            // Entry 0 is skipped when CST_HAS_LOGIN is "0"; with four entries that adds three
            // rows, entries 1 to 3.
            if (i != 0 || !mProps.getProperty("CST_HAS_LOGIN").equals("0")){
                NavigationDrawerListViewItemModel item = new NavigationDrawerListViewItemModel(listItems[i],listImages.get(i));
                mAdapterAccountList.addItem(item);
            }
        }
        mDrawerRelativeLayoutWrapper = (LinearLayout) mActivity.findViewById(R.id.drawer_linear_layout);
        mDrawerUpperListView = (ListView) mActivity.findViewById(R.id.drawer_upper_list);
        mDrawerUpperListView.setAdapter(mAdapterAccountList);
        mDrawerUpperListView.setOnItemClickListener(new NavigationDrawerListener(mActivity,this));
        mActivity.getActionBar().setDisplayHomeAsUpEnabled(false);
        mActivity.getActionBar().setHomeButtonEnabled(true);
	}	
    
    /**
     * topicParentID 0 is the root level, which gets the generic header and no back footer.
     */
    public void populateTopicFilter(int topicParentID){
    	Log.d(getClass().getSimpleName(), "populateTopicFilter - topicParentId = " + topicParentID);
    	long startCount = System.currentTimeMillis();
    	
    	// When the topic filter flag is not "1", only the elapsed-time log runs.
    	if (mProps.getProperty("CST_HAS_TOPICFILTER").equals("1")){
	    	if (mAdapterTopicList != null){
	    		mAdapterTopicList.clear();
	    		// Root shows a fixed header and deeper levels show the parent topic's name; an
	    		// unknown parent id leaves the list without a header.
	    		if (topicParentID == 0){
	    			mAdapterTopicList.addHeader(mActivity.getResources().getString(R.string.nav_drawer_topic_header_string));
	    		}
	    		else{
	    			Topic parentTopic = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getTopicByTopicId(topicParentID);
	    			if (parentTopic != null)
	    				mAdapterTopicList.addHeader(parentTopic.getName());
	    		}
	    	}
	    	
	    	// With customerId 0, or with no matching user or device, mCustomerDocList stays null, so
	    	// no earlier customer's documents filter the topics.
	    	mCustomerDocList = null;
	    	int customerId = mSharedPrefs.getInt("customerId", 0);
	    	if (customerId != 0){
	    		// A logged-in customer is matched to a user and a logged-out one to a device, both
	    		// through the same customerId.
	    		if (mSharedPrefs.getBoolean("isUserLoggedIn", false)){
	    			User user = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getUserByCustomerId(customerId);
	    			if (user != null)
	    				mCustomerDocList = new ArrayList<CustomerHasDocumentsInterface>(DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getUserIssues(user));
	    		}
	    		else{
	    			Device device = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getDeviceByCustomerId(customerId);
	    			if (device != null)
	    				mCustomerDocList = new ArrayList<CustomerHasDocumentsInterface>(DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getDeviceIssues(device));
	    		}
	    	}
	    	Log.d(getClass().getSimpleName(), "populateTopicFilter - mCustomerDocList = " + mCustomerDocList);
	    	
	    	List<Topic> displayingTopicList = new ArrayList<Topic>();
	    	Log.d(getClass().getSimpleName(), "populateTopicFilter - Starting Adding Topics");
	    	
	    	// With "0", a child topic is listed only if its subtree holds one of the customer's
	    	// issues, and with no customer documents no topics are listed at all. Any other value
	    	// lists every child.
	    	if (mProps.get("CST_MALL_LIBRARY_HAS_ALL_THE_TOPICS").equals("0")){
	    		if (mCustomerDocList != null){
	    			List<Topic> topicListByParentId = getTopicByParentId(topicParentID);
	    			Log.d(getClass().getSimpleName(), "populateTopicFilter - topicListByParentId = " + topicListByParentId);
	    			if (topicListByParentId != null){
	    				for (Topic topic : topicListByParentId){
		    				// topicHasChildIssues walks the topic's whole subtree and reloads the
		    				// topic table once per visited topic, so this filter is the costly
		    				// part of the method.
		    				if (topicHasChildIssues(topic)){
				    			NavigationDrawerListViewItemModel item = new NavigationDrawerListViewItemModel(topic.getName(), -1);
				    			mAdapterTopicList.addItem(item);
				    			// displayingTopicList is kept in the same order as the adapter
				    			// rows, so TopicItemClickListener can map a clicked row back to
				    			// its topic.
				    			displayingTopicList.add(topic);
				    		}
		    			}
	    			}
		    	}
	    	}
	    	else{
	    		List<Topic> topicListByParentId = getTopicByParentId(topicParentID);
    			Log.d(getClass().getSimpleName(), "populateTopicFilter - topicListByParentId = " + topicListByParentId);
    			for (Topic topic : topicListByParentId){
	    			NavigationDrawerListViewItemModel item = new NavigationDrawerListViewItemModel(topic.getName(), -1);
	    			mAdapterTopicList.addItem(item);
	    			displayingTopicList.add(topic);
	    		}
	    	}
	    	
	    	Log.d(getClass().getSimpleName(), "populateTopicFilter - displayingTopicList = " + displayingTopicList);
	    	mDrawerLowerListView = (ListView) mActivity.findViewById(R.id.drawer_lower_list);
	    	// The footer inflated by the previous call is detached first; otherwise each call
	    	// would leave an extra back row in place.
	    	mDrawerLowerListView.removeFooterView(mTopicsFooterView);
	    	
	    	LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	mTopicsFooterView = inflater.inflate(R.layout.navigation_drawer_list_footer, null, true);
	    	Button backTopicButton = (Button) mTopicsFooterView.findViewById(R.id.topic_list_back_button);
	    	// The back button is bound to this drawer, which holds the parent-id stack it can pop.
	    	backTopicButton.setOnClickListener(new TopicListBackClickListener(mActivity, this));
	    	
	    	// Below root the new footer is attached, and the count check keeps it to a single
	    	// footer. At root the new footer is never attached, so no back row appears.
	    	if (topicParentID != 0){
	    		backTopicButton.setVisibility(View.VISIBLE);
	    		if (mDrawerLowerListView.getFooterViewsCount() == 0)
	    			mDrawerLowerListView.addFooterView(mTopicsFooterView);
	    	}
	    	else{
	    		backTopicButton.setVisibility(View.GONE);
	    	}
	    	
	        // Setting the adapter after addFooterView matters on older Android versions, where
	        // footers could only be added before setAdapter.
	        mDrawerLowerListView.setAdapter(mAdapterTopicList);
	        mDrawerLowerListView.setOnItemClickListener(new TopicItemClickListener(mActivity,this,displayingTopicList));
    	}
        
    	long stopCount = System.currentTimeMillis();
    	stopCount = stopCount - startCount;
    	Log.d(getClass().getSimpleName(), "populateTopicFilter - Finished = " + stopCount);
    }
    
    /**
     * populateNavDrawerList runs before setUpNavDrawer, so the rows are rebuilt from scratch and
     * home-as-up ends up enabled. The topic filter is restored from filterTopicSelected, where 0
     * means root, only when the argument is true.
     */
    public void updateLoginStatus(boolean isUserLoggedIn) {
        Log.d(getClass().getSimpleName(), "updateLoginStatus");
        populateNavDrawerList();
        setUpNavDrawer();
        
        if (isUserLoggedIn)
            populateTopicFilter(mSharedPrefs.getInt("filterTopicSelected", 0));

        String[] mListItems = mActivity.getResources().getStringArray(R.array.nav_drawer_top_list);

        if (mAdapterAccountList != null) {
        	// There are three layouts: login enabled and logged in, login enabled and logged out,
        	// and login disabled. Each one retitles fixed positions of the freshly built list.
        	if (mProps.getProperty("CST_HAS_LOGIN").equals("1")) {
        		if (mSharedPrefs.getBoolean("isUserLoggedIn", false)){
        			Log.d(getClass().getSimpleName(), "updateLoginStatus - loginName");
            		// Position 0 shows the stored user name, or an empty title if none is stored.
            		mAdapterAccountList.getItem(0).setTitle(mSharedPrefs.getString("loginUsername", ""));
            	
            		NavigationDrawerListViewItemModel item = mAdapterAccountList.getItem(1);
            		item.setTitle(mActivity.getResources().getString(R.string.nav_drawer_account_string));
            		item.setIconId(R.drawable.navdrawer_anmelden_icon);
            		
            		item = mAdapterAccountList.getItem(2);
            		item.setTitle(mActivity.getResources().getString(R.string.nav_drawer_logout_string));
            		item.setIconId(R.drawable.navdrawer_anmelden_icon);

                    item = mAdapterAccountList.getItem(3);
                    item.setTitle(mListItems[1]);
                    item.setIconId(R.drawable.navdrawer_mydocuments_icon);
            		
            		// The logged-in layout appends one more row, using array entry 2 with the home
            		// icon.
            		item = new NavigationDrawerListViewItemModel(mListItems[2],R.drawable.navdrawer_home_icon);
            		mAdapterAccountList.addItem(item);
            		
            		// Positions 3 and 4 form the my-documents/library pair. Both the ListView
            		// checked state and each row's own selected flag are set so that they agree.
            		if (mSharedPrefs.getBoolean("isMyDocuments", false)){
            			Log.d(getClass().getSimpleName(), "updateLoginStatus - isMyDocuments");
            			ListView nav = getmDrawerUpperListView();
                    	nav.setItemChecked(3, true);
                    	nav.setItemChecked(4, false);
                    	getmAdapterAccountList().getItem(3).setmIsSelected(true);
                    	getmAdapterAccountList().getItem(4).setmIsSelected(false);
            			getmAdapterAccountList().setNotifyOnChange(true);
            		}
            		else{
            			Log.d(getClass().getSimpleName(), "updateLoginStatus - isLibrary");
            			ListView nav = getmDrawerUpperListView();
                    	nav.setItemChecked(3, false);
                    	nav.setItemChecked(4, true);
                    	getmAdapterAccountList().getItem(3).setmIsSelected(false);
                    	getmAdapterAccountList().getItem(4).setmIsSelected(true);
            			getmAdapterAccountList().setNotifyOnChange(true);
            		}
            		
            		// Without a my-account entry, the account row at position 1 is removed, but
            		// only when the list has more than four rows.
            		if (mProps.getProperty("CST_HAS_MY_ACCOUNT").equals("0")){
            			Log.d(getClass().getSimpleName(), "updateLoginStatus - CST_HAS_MY_ACCOUNT = 0");
            			if (mAdapterAccountList.getCount() > 4){
            				Log.d(getClass().getSimpleName(), "updateLoginStatus - CST_HAS_MY_ACCOUNT - Removing");
            				item = mAdapterAccountList.getItem(1);
            				mAdapterAccountList.remove(item);
            			}
            		}
            	}
            	else{
            		Log.d(getClass().getSimpleName(), "updateLoginStatus - device");
            		// When logged out and the list has more than four rows, the row at position 2
            		// is removed first, which shifts the later rows up before they are retitled.
            		if (mAdapterAccountList.getCount() > 4){
            			NavigationDrawerListViewItemModel item = mAdapterAccountList.getItem(2);
            			mAdapterAccountList.remove(item);
            		}
            		mAdapterAccountList.getItem(0).setTitle(mActivity.getResources().getString(R.string.nav_drawer_account_string));

            		NavigationDrawerListViewItemModel item = mAdapterAccountList.getItem(1);
            		item.setTitle(mActivity.getResources().getString(R.string.nav_drawer_login_string));
            		item.setIconId(R.drawable.navdrawer_anmelden_icon);

                    item = mAdapterAccountList.getItem(2);
                    item.setTitle(mListItems[1]);
                    item.setIconId(R.drawable.navdrawer_mydocuments_icon);
                    // Here positions 2 and 3 form the my-documents/library pair.
                    if (mSharedPrefs.getBoolean("isMyDocuments", false)){
                    	ListView nav = getmDrawerUpperListView();
                		nav.setItemChecked(2, true);
                		nav.setItemChecked(3, false);
                    	getmAdapterAccountList().getItem(2).setmIsSelected(true);
                    	getmAdapterAccountList().getItem(3).setmIsSelected(false);
            			getmAdapterAccountList().setNotifyOnChange(true);
            		}
            		else{
            			ListView nav = getmDrawerUpperListView();
                		nav.setItemChecked(2, false);
                		nav.setItemChecked(3, true);
                    	getmAdapterAccountList().getItem(2).setmIsSelected(false);
                    	getmAdapterAccountList().getItem(3).setmIsSelected(true);
            			getmAdapterAccountList().setNotifyOnChange(true);
            		}
            	}
        	}
        	else{
        		// With login disabled, array entry 0 was never added, so positions 1 and 2 form
        		// the my-documents/home pair.
        		Log.d(getClass().getSimpleName(), "updateLoginStatus - device");
                mAdapterAccountList.getItem(0).setTitle(mActivity.getResources().getString(R.string.nav_drawer_account_string));
                
        		if (mSharedPrefs.getBoolean("isMyDocuments", false)){
        			Log.d(getClass().getSimpleName(), "updateLoginStatus - MyDocuments");
        			ListView nav = getmDrawerUpperListView();
            		nav.setItemChecked(1, true);
            		nav.setItemChecked(2, false);
                    getmAdapterAccountList().getItem(1).setmIsSelected(true);
                    getmAdapterAccountList().getItem(2).setmIsSelected(false);
        			getmAdapterAccountList().setNotifyOnChange(true);
        		}
        		else{
        			Log.d(getClass().getSimpleName(), "updateLoginStatus - Home");
        			ListView nav = getmDrawerUpperListView();
            		nav.setItemChecked(1, false);
            		nav.setItemChecked(2, true);
                    getmAdapterAccountList().getItem(1).setmIsSelected(false);
                    getmAdapterAccountList().getItem(2).setmIsSelected(true);
        			getmAdapterAccountList().setNotifyOnChange(true);
        		}
        	}
        }
    }
    
    public void pushParentIdToStack(int parentId){
    	Log.d(getClass().getSimpleName(), "pushParentIdToStack - parentId = " + parentId);
    	mParentIdHistory.push(parentId);
    }
    
    /**
     * Pops the most recent parent id. An empty stack gives 0, so extra back steps land on the root
     * level.
     */
    public int getPreviousParentId(){
    	Log.d(getClass().getSimpleName(), "getPreviousParentId");
    	if (!mParentIdHistory.empty()){
    		return mParentIdHistory.pop();
    	}
    	return 0;
    }
    
    /**
     * Adds the topic and then recurses through its children, so the whole subtree enters the
     * filter with parents before children. A leaf returns false, and a call returns true only when
     * a child does, so the loop never stops early.
     */
    public boolean addSubtopicsToFilter(Topic topic){
    	Log.d(getClass().getSimpleName(), "addSubtopicsToFilter =  " + topic.getName());
    	FilterParameters.IssueFilterParameters.addToTopicList(topic);
    	List<Topic> subtopicList = getTopicByParentId(topic.getTopicId());
    	if ((subtopicList == null) || subtopicList.isEmpty()){
    		return false;
    	}
    	else{
    		for (Topic subtopic : subtopicList){
    			if (addSubtopicsToFilter(subtopic))
    				return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Linear scan that keeps issues whose topic id equals the given topic's id and skips documents
     * without an issue. It is only reached through topicHasChildIssues, under the branch where
     * mCustomerDocList is non-null.
     */
    private List<Issue> getIssuesByTopic(Topic topic){
    	List<Issue> topicIssueList = new ArrayList<Issue>();
    	Log.d(getClass().getSimpleName(), "topic.getTopicId() = " + topic.getTopicId());
    	for (int i=0; i<mCustomerDocList.size(); i++){
    		CustomerHasDocumentsInterface documentsElement = mCustomerDocList.get(i);
    		Issue issue = documentsElement.getIssue();
    		if (issue != null)
    			if (issue.getIssueTopicId() == topic.getTopicId())
    				topicIssueList.add(documentsElement.getIssue());
    	}
    	return topicIssueList;
    }
    
    /**
     * Queries and sorts the full topic list on every call, and returns a new list that is empty,
     * never null, when no topic has this parent.
     */
    private List<Topic> getTopicByParentId(int parentId){
    	List<Topic> topicList = new ArrayList<Topic>();
    	mTopicList = new ArrayList<Topic>(DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getTopicsList());
    	Collections.sort(mTopicList, new Comparator<Topic>() {
    		@Override
    		public int compare(Topic o1, Topic o2) {
    			return (o1.getParentId()-o2.getParentId());
    		}
	    });
    	Log.d(getClass().getSimpleName(), "populateTopicFilter - mTopicList = " + mTopicList);
    	//the list is sorted by parentId, so a parentId above the last one cannot have any children and is skipped.
    	if (mTopicList != null){
	    	if (mTopicList.size() >= 1){
	    		if (parentId <= mTopicList.get(mTopicList.size()-1).getParentId()){
	    	    	Topic topic = mTopicList.get(0);
			    	// The condition tests the topic from the previous pass, so the scan ends one
			    	// row after it passes parentId. For example, with parent ids [0,2,5,7] and
			    	// parentId 2, the topic with parent 2 is added, the one with parent 5 is
			    	// checked, and the loop then stops before 7.
			    	for (int i=0; i<mTopicList.size() && parentId>=topic.getParentId(); i++){
			        	topic = mTopicList.get(i);
			        	if (topic.getParentId() == parentId){
			        		topicList.add(topic);
			        	}
			        }
	    		}
	    	}
    	}
    	return topicList;
    }
    
    /**
     * Depth-first search that returns true at the first topic in the subtree with one of the
     * customer's issues, checking the topic's own issues before its subtopics.
     */
    private boolean topicHasChildIssues(Topic topic){
    	List<Issue> issueList = getIssuesByTopic(topic);
    	if ((issueList != null) && !issueList.isEmpty()){
    		return true;
    	}
    	else{
    		List<Topic> subtopicList = getTopicByParentId(topic.getTopicId());
    		for (Topic subtopic : subtopicList){
    			if (topicHasChildIssues(subtopic))
    				return true;
    		}
    	}
    	return false;
    }
	

	/**
	 * Unlike the other getters, this one looks the layout up again and refreshes the field, so it
	 * works even when setUpNavDrawer found no layout earlier.
	 */
	public DrawerLayout getmDrawerLayout() {
		mDrawerLayout = (DrawerLayout) mActivity.findViewById(R.id.main_drawer_layout);
		return mDrawerLayout;
	}

	public ActionBarDrawerToggle getmDrawerToggle() {
		return mDrawerToggle;
	}

	public ListView getmDrawerUpperListView() {
		return mDrawerUpperListView;
	}

	public LinearLayout getmDrawerRelativeLayoutWrapper() {
		return mDrawerRelativeLayoutWrapper;
	}
	
	public void setmDrawerRelativeLayoutWrapper(
			LinearLayout mDrawerRelativeLayoutWrapper) {
		this.mDrawerRelativeLayoutWrapper = mDrawerRelativeLayoutWrapper;
	}

	public NavigationDrawerListViewAdapter getmAdapterTopicList() {
		return mAdapterTopicList;
	}

	public void setmAdapterTopicList(
			NavigationDrawerListViewAdapter mAdapterTopicList) {
		this.mAdapterTopicList = mAdapterTopicList;
	}

	public NavigationDrawerListViewAdapter getmAdapterAccountList() {
		return mAdapterAccountList;
	}

	public void setmAdapterAccountList(
			NavigationDrawerListViewAdapter mAdapterAccountList) {
		this.mAdapterAccountList = mAdapterAccountList;
	}
}
