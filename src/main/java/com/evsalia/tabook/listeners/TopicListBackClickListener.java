/*
 * Steps the topic drawer back one level and refilters the issues. It takes the previous parent id
 * from the NavigationDrawer's stack and loads every topic with that parent from the database. Each
 * of those topics is added to the topic filter, together with its subtopics when
 * CST_MALL_LIBRARY_SHOW_ISSUES_IN_SUBTOPICS is "1". The new level is then saved as
 * filterTopicSelected, the drawer list is rebuilt, and the issues are redisplayed.
 */
package com.evsalia.tabook.listeners;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;

import com.evsalia.tabook.communications.networking.IssueDisplayHandler;
import com.evsalia.tabook.device.DeviceInfo;
import com.evsalia.tabook.persistence.DatabaseSelectStatementManager;
import com.evsalia.tabook.persistence.FilterParameters;
import com.evsalia.tabook.persistence.dbclasses.Topic;
import com.evsalia.tabook.ui.NavigationDrawer;

import java.util.List;
import java.util.Properties;

/** Listener class used in the back button inside any level of the Topic Lists */
public class TopicListBackClickListener implements View.OnClickListener {

    private Activity mActivity;
    private NavigationDrawer mNavDrawer;
    private Properties mProps;
    private SharedPreferences mSharedPrefs;

    public TopicListBackClickListener(Activity activity, NavigationDrawer navDrawer) {
        this.mNavDrawer = navDrawer;
        this.mActivity = activity;
        this.mProps = DeviceInfo.getProps();
        this.mSharedPrefs = this.mActivity.getSharedPreferences(mProps.getProperty("SHARED_PREFERENCES_FILE_NAME"), Activity.MODE_PRIVATE);
    }

    @Override
    public void onClick(View view) {
        // Cleared first so topics from the level being left do not stay in the filter alongside
        // the new ones.
        FilterParameters.IssueFilterParameters.mTopicList.clear();

        //The next parent id will be the next in the top of the stack
        int nextParentId = mNavDrawer.getPreviousParentId();

        //Populate the next list
        List<Topic> parentTopics = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getTopicByParentId(nextParentId);

        // With no topics under the parent, the filter stays empty after the clear above.
        for (Topic topic : parentTopics) {

            // "1" adds each topic together with its subtopics through the drawer; any other value
            // adds only the topic itself.
            if (mProps.get("CST_MALL_LIBRARY_SHOW_ISSUES_IN_SUBTOPICS").equals("1")) {
                mNavDrawer.addSubtopicsToFilter(topic);
            } else {
                FilterParameters.IssueFilterParameters.addToTopicList(topic);
            }
        }

        // Stores the parent id as the selected topic, so the saved selection moves up one level
        // along with the list.
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putInt("filterTopicSelected", nextParentId);
        editor.apply();
        // Rebuilds the drawer list for the level now shown, before the issues are redisplayed
        // below.
        mNavDrawer.populateTopicFilter(nextParentId);

        IssueDisplayHandler issueDisplayHandler = new IssueDisplayHandler(mActivity);
        issueDisplayHandler.displayIssues();

    }
}
