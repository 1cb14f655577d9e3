package com.evsalia.tabook.listeners;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import com.evsalia.tabook.communications.networking.IssueDisplayHandler;
import com.evsalia.tabook.device.DeviceInfo;
import com.evsalia.tabook.persistence.FilterParameters;
import com.evsalia.tabook.persistence.dbclasses.Topic;
import com.evsalia.tabook.ui.NavigationDrawer;

import java.util.List;
import java.util.Properties;

/** Listener class used in the list view that contains the Topic names */
public class TopicItemClickListener implements AdapterView.OnItemClickListener {

    private NavigationDrawer mNavDrawer;
    private Activity mActivity;
    private List<Topic> mTopicList;
    private Properties mProps;
    private SharedPreferences mSharedPrefs;

    public TopicItemClickListener(Activity act, NavigationDrawer navDrawer, List<Topic> topicList) {
        this.mTopicList = topicList;
        this.mNavDrawer = navDrawer;
        this.mActivity = act;
        this.mProps = DeviceInfo.getProps();
        this.mSharedPrefs = this.mActivity.getSharedPreferences(mProps.getProperty("SHARED_PREFERENCES_FILE_NAME"), Activity.MODE_PRIVATE);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //Need to clear the filtering list as we're again using the filtering list inside the filter class
        FilterParameters.IssueFilterParameters.mTopicList.clear();
        // Row 0 is not a topic, so row n maps to list index n - 1; a click on row 0 would give
        // index -1 and throw.
        Topic topic = mTopicList.get(position - 1);

        // The flag must be defined, or get() returns null and equals() throws. Properties.get
        // returns an Object, and the comparison relies on it being the String "1".
        if (mProps.get("CST_MALL_LIBRARY_SHOW_ISSUES_IN_SUBTOPICS").equals("1")) {
            //Need to add all the children ids to the filtering list.
            //If there is no one, only the actual parent will be added.
            mNavDrawer.addSubtopicsToFilter(topic);
        } else {
            //Only add the id of the selected topic. No other subtopics will be queried.
            FilterParameters.IssueFilterParameters.addToTopicList(topic);
        }

        SharedPreferences.Editor editor = mSharedPrefs.edit();
        // The selected topic id is kept so the chosen filter survives beyond this click.
        editor.putInt("filterTopicSelected", topic.getTopicId());
        editor.apply();

        // Store the parent id of this topic
        mNavDrawer.pushParentIdToStack(topic.getParentId());
        mNavDrawer.populateTopicFilter(topic.getTopicId());
        IssueDisplayHandler issueDisplayHandler = new IssueDisplayHandler(mActivity);
        issueDisplayHandler.displayIssues();

    }

}
