/*
 * Parses JSON server responses and stores them as database rows for topics, titles, groups,
 * languages, library issues and the customer's own documents. Each method parses its string inside
 * a DAO's callBatchTasks and hands every entity to DatabaseCreateStatementManager. The library and
 * my-documents methods read the same string in several passes. A first pass stores issues or
 * collects their ids, a second reloads the stored issues by id, and a third links them to the
 * logged-in user or else to the device, chosen by a SharedPreferences flag. On failure, most
 * branches reread the string as one JSON object, pass it to AuthenticationHandler.checkSession
 * with the customer id, and ask IssueDisplayHandler to restart the download with a value specific
 * to each method.
 */
package com.evsalia.tabook.persistence.jsonparser;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.evsalia.tabook.communications.networking.AuthenticationHandler;
import com.evsalia.tabook.communications.networking.IssueDisplayHandler;
import com.evsalia.tabook.device.DeviceInfo;
import com.evsalia.tabook.persistence.DatabaseCreateStatementManager;
import com.evsalia.tabook.persistence.DatabaseDeleteStatementManager;
import com.evsalia.tabook.persistence.DatabaseSelectStatementManager;
import com.evsalia.tabook.persistence.DatabaseUpdateStatementManager;
import com.evsalia.tabook.persistence.dbclasses.Device;
import com.evsalia.tabook.persistence.dbclasses.DeviceHasDocuments;
import com.evsalia.tabook.persistence.dbclasses.Group;
import com.evsalia.tabook.persistence.dbclasses.Issue;
import com.evsalia.tabook.persistence.dbclasses.Languages;
import com.evsalia.tabook.persistence.dbclasses.Subscription;
import com.evsalia.tabook.persistence.dbclasses.Title;
import com.evsalia.tabook.persistence.dbclasses.Topic;
import com.evsalia.tabook.persistence.dbclasses.User;
import com.evsalia.tabook.persistence.dbclasses.UserHasDocuments;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no parsed data between calls: every parse method works only from its jsonString argument
 * plus the database and SharedPreferences, so the methods can be called in any order.
 */
public class Parser {

    /**
     * Supplies the application context passed to every statement manager, and the
     * SharedPreferences lookup in the constructor.
     */
    private Activity mActivity;
    private AuthenticationHandler mAuthHandler;
    private IssueDisplayHandler mDisplayHandler;
    /**
     * Read by the library and my-documents methods for the "isUserLoggedIn" flag; the library
     * method also reads "customerId" from it.
     */
    private SharedPreferences mSharedPrefs;

    /**
     * Private, so instances come only from getInstance; the handlers built here are used only in
     * the failure branches of the parse methods.
     */
    private Parser(Activity activity){
        mActivity = activity;
        // The preferences file name comes from the DeviceInfo properties, so this must be the same
        // file in which the login flag and customer id are stored.
        mSharedPrefs = mActivity.getSharedPreferences(DeviceInfo.getProps().getProperty("SHARED_PREFERENCES_FILE_NAME"), Context.MODE_PRIVATE);
        mAuthHandler = new AuthenticationHandler(mActivity, null);
        mDisplayHandler = new IssueDisplayHandler(mActivity);
    }

    /**
     * Builds a new Parser on every call instead of caching one, so each caller gets fresh handlers
     * bound to the activity it passes in.
     */
    public static Parser getInstance(Activity activity){
        return new Parser(activity);
    }

    /**
     * Expects a JSON array of topic objects; each element becomes one Topic row.
     */
    public void parseAndPersistTopic(final String jsonString, final int customerId){
        Log.d(this.getClass().getSimpleName(), "parseAndPersistTopic - JsonString = " + jsonString);
        try {

            // The whole loop runs inside one callBatchTasks call on the topic DAO, so all inserts
            // for this response are grouped together.
            DatabaseCreateStatementManager.getInstance(mActivity.getApplicationContext())
                    .getDbHelper().getTopicDao().callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    Topic topic;
                    JSONObject jsonObject;
                    // If the response is an object rather than an array, this throws, and control
                    // reaches the generic handler below, which runs the session check.
                    JSONArray jsonArray = new JSONArray(jsonString);

                    for(int i = 0; i < jsonArray.length(); i++){
                        jsonObject = jsonArray.getJSONObject(i);
                        // Each element needs id, parent_id and sort as ints plus name and selected
                        // as strings; any missing key throws JSONException and stops the loop,
                        // leaving earlier elements already handed to createNewTopic.
                        topic = new Topic(jsonObject.getInt("id"), jsonObject.getString("name"),
                                jsonObject.getString("selected"), jsonObject.getInt("parent_id"),
                                jsonObject.getInt("sort"));
                        DatabaseCreateStatementManager.getInstance(mActivity.getApplicationContext())
                                .createNewTopic(topic);
                    }
                    return null;
                }
            });
        }catch (SQLException e) {
            e.printStackTrace();
        }catch (Exception e) {
            // Unlike the title, group and languages methods, here any non-SQL exception, not just
            // JSONException, leads to the session check and restart.
            e.printStackTrace();
            JSONObject responseJson = null;
            try{
                // The string is reread as a single object, which succeeds when the server sent an
                // object instead of the array parsed above; if it fails, responseJson stays null
                // and checkSession receives null.
                responseJson = new JSONObject(jsonString);
            }catch (JSONException e1){
                Log.d(this.getClass().getSimpleName(), "Strange Json behaviour!");
                e1.printStackTrace();
            }
            mAuthHandler.checkSession(responseJson, customerId);
            // Runs after checkSession whether or not the reread succeeded; the methods pass
            // different values here: topics 0, titles 1, languages 2, groups 3, my documents 5,
            // library 6.
            mDisplayHandler.restartFailedDownload(0);
        }
    }

    /**
     * Expects a JSON array of title objects, stored the same way as topics but through the title
     * DAO.
     */
    public void parseAndPersistTitle(final String jsonString, final int customerId){
        Log.d(this.getClass().getSimpleName(), "parseAndPersistTitle - JsonString = " + jsonString);
        JSONObject responseJson = null;
        try {
            DatabaseCreateStatementManager.getInstance(mActivity.getApplicationContext())
                    .getDbHelper().getTitleDao().callBatchTasks(new Callable<Void>() {

                @Override
                public Void call() throws Exception {
                    Title title;
                    JSONObject jsonObject;
                    JSONArray jsonArray = new JSONArray(jsonString);

                    for(int i = 0; i < jsonArray.length(); i++){
                        jsonObject = jsonArray.getJSONObject(i);
                        // Keys are prefixed with title_, e.g.
                        // {"title_id":3,"title_name":"n","title_description":"d","title_sort":1}
                        // becomes new Title(3, "n", "d", 1).
                        title = new Title(jsonObject.getInt("title_id"),
                                jsonObject.getString("title_name"),
                                jsonObject.getString("title_description"),
                                jsonObject.getInt("title_sort"));

                        DatabaseCreateStatementManager.getInstance(mActivity.getApplicationContext())
                                .createNewTitle(title);
                    }
                    return null;
                }
            });

        }catch (JSONException e) {
            // Only this JSONException branch triggers the session check and restart; SQL and other
            // exceptions below are just printed.
            try{
                responseJson = new JSONObject(jsonString);
            }catch (JSONException e1){
                Log.d(this.getClass().getSimpleName(), "Strange Json behaviour!");
                e1.printStackTrace();
            }
            mAuthHandler.checkSession(responseJson, customerId);
            mDisplayHandler.restartFailedDownload(1);
        }catch (SQLException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects a JSON array of group objects; error handling matches parseAndPersistTitle.
     */
    public void parseAndPersistGroup(final String jsonString, final int customerId){
        Log.d(this.getClass().getSimpleName(), "parseAndPersistGroup - JsonString = " + jsonString);
        JSONObject responseJson = null;
        try{
            DatabaseCreateStatementManager.getInstance(mActivity.getApplicationContext())
                    .getDbHelper().getGroupDao().callBatchTasks(new Callable<Void>() {

                @Override
                public Void call() throws Exception {
                    Group group;
                    JSONObject jsonObject;
                    JSONArray jsonArray = new JSONArray(jsonString);

                    for(int i = 0; i < jsonArray.length(); i++){
                        jsonObject = jsonArray.getJSONObject(i);
                        // The constructor takes parent_id before name, e.g.
                        // {"id":7,"parent_id":0,"name":"x"} becomes new Group(7, 0, "x").
                        group = new Group(jsonObject.getInt("id"),
                                jsonObject.getInt("parent_id"),
                                jsonObject.getString("name"));

                        DatabaseCreateStatementManager.getInstance(mActivity.getApplicationContext())
                                .createNewGroup(group);
                    }
                    return null;
                }
            });

        }catch (JSONException e) {
            try{
                responseJson = new JSONObject(jsonString);
            }catch (JSONException e1){
                Log.d(this.getClass().getSimpleName(), "Strange Json behaviour!");
                e1.printStackTrace();
            }
            mAuthHandler.checkSession(responseJson, customerId);
            mDisplayHandler.restartFailedDownload(3);
        }catch (SQLException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects a single JSON object, not an array: each key and its string value become one
     * Languages row.
     */
    public void parseAndPersistLanguages(final String jsonString, final int customerId){
        Log.d(this.getClass().getSimpleName(), "parseAndPersistLanguages - JsonString = " + jsonString);
        JSONObject responseJson = null;
        try{

            DatabaseCreateStatementManager.getInstance(mActivity.getApplicationContext())
                    .getDbHelper().getLanguagesDao().callBatchTasks(new Callable<Void>() {

                @Override
                public Void call() throws Exception {
                    Languages languages;
                    JSONArray jsonArray;
                    JSONObject jsonObject = new JSONObject(jsonString);
                    // names() lists the object's keys; JSONObject gives no guaranteed key order,
                    // so rows may be created in any order.
                    jsonArray = jsonObject.names();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        // For {"k1":"v1","k2":"v2"} this creates Languages("k1","v1") and
                        // Languages("k2","v2"); a non-string value is converted by getString
                        // rather than rejected.
                        languages = new Languages(jsonArray.getString(i), jsonObject.getString(jsonArray.getString(i)));

                        DatabaseCreateStatementManager.getInstance(mActivity.getApplicationContext())
                                .createNewLanguage(languages);
                    }

                    return null;
                }
            });

        }catch (JSONException e) {
            try{
                responseJson = new JSONObject(jsonString);
            }catch (JSONException e1){
                Log.d(this.getClass().getSimpleName(), "Strange Json behaviour!");
                e1.printStackTrace();
            }
            mAuthHandler.checkSession(responseJson, customerId);
            mDisplayHandler.restartFailedDownload(2);
        }catch (SQLException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a JSON array of issue objects and makes five passes over it: store issues, reload them
     * by id, link them to the user or device with price data, pass the id list to the delete step,
     * then create group and subscription links.
     */
    public void parseAndPersistLibrary(final String jsonString, final int customerId){
        Log.d(this.getClass().getSimpleName(), "parseAndPersistLibrary - JsonString = " + jsonString);
        // Issue ids in the order of the JSON array, filled by the first pass and later given to
        // the relationship delete call.
        final List<Integer> issueListId = new ArrayList<Integer>();
        // Stored Issue objects in the same order as issueListId, so index i here matches element i
        // of the JSON array in the relation passes.
        final List<Issue> issueList = new ArrayList<Issue>();
        try{
            DatabaseCreateStatementManager.getInstance(mActivity.getApplicationContext())
                    .getDbHelper().getIssueDao().callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    Issue issue;
                    JSONObject jsonObject;
                    JSONArray jsonArray = new JSONArray(jsonString);
                    for(int i = 0; i < jsonArray.length(); i++){

                        jsonObject = jsonArray.getJSONObject(i);
                        Log.d(getClass().getSimpleName(), "parseAndPersistLibrary - issue_id = " + jsonObject.getString("issue_number"));
                        // Every listed key is required; a missing key or a non-numeric value for
                        // an int field throws and moves control to the generic handler, which
                        // triggers the session check.
                        issue = new Issue(jsonObject.getInt("title_id"),
                                jsonObject.getString("issue_description"),
                                jsonObject.getString("issue_number"),
                                jsonObject.getString("issue_name"),
                                jsonObject.getString("author"),
                                jsonObject.getString("issue_teaser"),
                                jsonObject.getInt("issue_id"),
                                jsonObject.getString("appstore_identifier"),
                                jsonObject.getInt("issue_sort"),
                                jsonObject.getInt("title_sort"),
                                jsonObject.getString("publisher"),
                                jsonObject.getInt("issue_topic"),
                                jsonObject.getString("start_date"),
                                jsonObject.getInt("end_ts"),
                                jsonObject.getInt("update_ts"),
                                jsonObject.getString("issue_timezone"),
                                jsonObject.getInt("issue_year"),
                                jsonObject.getString("language"),
                                jsonObject.getInt("issue_featured"),
                                jsonObject.getInt("issue_topseller"),
                                jsonObject.getInt("issue_arrivals"),
                                jsonObject.getInt("pages"),
                                jsonObject.getString("cover"),
                                jsonObject.getString("cover_orientation"),
                                jsonObject.getInt("cover_width"),
                                jsonObject.getInt("cover_height"),
                                jsonObject.getString("tag"),
                                jsonObject.getString("issue_isbn"),
                                jsonObject.getInt("hidden_from_library"));

                        DatabaseCreateStatementManager.getInstance(mActivity.getApplicationContext())
                                .createNewIssue(issue);
                        // Added only after createNewIssue returns, so an element whose creation
                        // throws leaves no id behind.
                        issueListId.add(jsonObject.getInt("issue_id"));
                    }
                    return null;
                }
            });


            // Reloads each issue by its issue_id so the relation rows below refer to the stored
            // Issue objects rather than the ones built from JSON.
            DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext())
                    .getDbHelper().getIssueDao().callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (int issue_id : issueListId) {
                        Issue issue = DatabaseSelectStatementManager
                                .getInstance(mActivity.getApplicationContext())
                                .getIssueByIssueId(issue_id);
                        issueList.add(issue);
                    }
                    return null;
                }
            });

            // The login flag decides whether the price and button flags are attached to the user
            // or to the device; the same flag is read again for the delete step.
            if(mSharedPrefs.getBoolean("isUserLoggedIn", false)) {
                // The user is looked up by the customer id kept in SharedPreferences, default 0,
                // not by the customerId parameter, which this method only passes to checkSession.
                final User user = DatabaseSelectStatementManager.getInstance(mActivity
                        .getApplicationContext())
                        .getUserByCustomerId(mSharedPrefs.getInt("customerId", 0));
                DatabaseCreateStatementManager.getInstance(mActivity.getApplicationContext()).getDbHelper()
                        .getUserHasDocumentsDao().callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        JSONObject jsonObject;
                        JSONArray jsonArray = new JSONArray(jsonString);
                        for(int i = 0; i < jsonArray.length(); i++){

                            jsonObject = jsonArray.getJSONObject(i);
                            Log.d("parseAndPersistLibrary", "JSONObject - " + jsonObject);
                            // Relies on issueList being in JSON order: for ids 11, 12, 13, element
                            // 1's price and hide flags are attached to issue 12.
                            Issue issue = issueList.get(i);

                            DatabaseCreateStatementManager.getInstance(mActivity.getApplicationContext())
                                    .createNewUserToIssueRelation(user, issue,
                                            jsonObject.getDouble("price"),
                                            jsonObject.getInt("hide_abo_button"),
                                            jsonObject.getInt("hide_single_button"));
                        }
                        return null;
                    }
                });
            }
            else{
                // Same per-element pairing as the user branch, but through the device DAO and the
                // device found for the stored customer id.
                final Device device = DatabaseSelectStatementManager.getInstance(mActivity
                        .getApplicationContext())
                        .getDeviceByCustomerId(mSharedPrefs.getInt("customerId", 0));
                DatabaseCreateStatementManager.getInstance(mActivity.getApplicationContext())
                        .getDbHelper().getDeviceHasDocumentsDao().callBatchTasks(
                        new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        JSONObject jsonObject;
                        JSONArray jsonArray = new JSONArray(jsonString);
                        for(int i = 0; i < jsonArray.length(); i++){
                            jsonObject = jsonArray.getJSONObject(i);
                            Issue issue = issueList.get(i);
                            DatabaseCreateStatementManager.getInstance(mActivity.getApplicationContext())
                                    .createNewDeviceToIssueRelation(device, issue,
                                            jsonObject.getDouble("price"),
                                            jsonObject.getInt("hide_abo_button"),
                                            jsonObject.getInt("hide_single_button"));
                        }
                        return null;
                    }
                });
            }
            if(mSharedPrefs.getBoolean("isUserLoggedIn", false)) {
                User user = DatabaseSelectStatementManager.getInstance(mActivity
                        .getApplicationContext())
                        .getUserByCustomerId(mSharedPrefs.getInt("customerId", 0));
                // Runs after the relations above are written and receives every issue id from this
                // response for the same user.
                DatabaseDeleteStatementManager.getInstance(mActivity.getApplicationContext())
                        .deleteUserIssueRelationships(user, issueListId);
            }
            else{
                Device device = DatabaseSelectStatementManager.getInstance(mActivity
                        .getApplicationContext())
                        .getDeviceByCustomerId(mSharedPrefs.getInt("customerId", 0));
                // The device counterpart of the delete above, with the same id list.
                DatabaseDeleteStatementManager.getInstance(mActivity.getApplicationContext())
                        .deleteDeviceIssueRelationships(device, issueListId);
            }


            // Each element's "permission" array holds int group ids; every one is linked to that
            // element's issue_id, so an empty array links the issue to no group.
            DatabaseCreateStatementManager.getInstance(mActivity.getApplicationContext())
                    .getDbHelper().getGroupDao().callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    JSONObject jsonObject;
                    JSONArray jsonArray = new JSONArray(jsonString);
                    for(int i=0; i < jsonArray.length(); i++){
                        jsonObject = jsonArray.getJSONObject(i);
                        JSONArray permissionArray = jsonObject.getJSONArray("permission");

                        for(int j = 0; j < permissionArray.length(); j++){
                            DatabaseCreateStatementManager.getInstance(mActivity
                                    .getApplicationContext())
                                    .createNewIssueToGroupRelation(permissionArray.getInt(j),
                                            jsonObject.getInt("issue_id"));
                        }
                    }
                    return null;
                }
            });
            // For every issue, each object in its "subscription" array is stored as a Subscription
            // and then linked to the issue.
            DatabaseCreateStatementManager.getInstance(mActivity.getApplicationContext())
                    .getDbHelper().getSubscriptionDao().callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    JSONArray jsonArray = new JSONArray(jsonString);
                    for(int i=0; i < jsonArray.length(); i++){
                        // Declared final, like subscriptionSubObject, so the nested Callable below
                        // can read both.
                        final JSONObject jsonObject = jsonArray.getJSONObject(i);
                        JSONArray subscriptionArray = jsonObject.getJSONArray("subscription");

                        for(int j = 0; j < subscriptionArray.length(); j++){
                            final JSONObject subscriptionSubObject = subscriptionArray.getJSONObject(j);


                            // The subscription id is read as a string, unlike the int ids
                            // elsewhere, and price as a double.
                            Subscription subscription = new Subscription(
                                    subscriptionSubObject.getString("id"),
                                    subscriptionSubObject.getString("name"),
                                    subscriptionSubObject.getDouble("price"),
                                    subscriptionSubObject.getString("appstore_identifier"));

                            DatabaseCreateStatementManager.getInstance(mActivity
                                    .getApplicationContext())
                                    .createNewSubscription(subscription);

                            // Opens a separate callBatchTasks on the issue-subscription DAO for
                            // each (issue, subscription) pair, nested inside the subscription
                            // batch.
                            DatabaseCreateStatementManager.getInstance(mActivity
                                    .getApplicationContext())
                                    .getDbHelper().getIssueHasSubscriptionDao()
                                    .callBatchTasks(new Callable<Void>() {

                                @Override
                                public Void call() throws Exception {

                                    // The link is keyed by the subscription's appstore_identifier
                                    // and the issue's int id, not by the subscription id.
                                    DatabaseCreateStatementManager.getInstance(
                                            mActivity.getApplicationContext())
                                            .createNewIssueToSubscriptionRelation(
                                        subscriptionSubObject.getString(
                                            "appstore_identifier"),
                                        jsonObject.getInt("issue_id")
                                    );
                                    return null;
                                }

                            });
                        }
                    }
                    return null;
                }
            });

        }catch (SQLException e) {
            e.printStackTrace();
        }catch (Exception e) {
            // A failure at any pass lands here; rows written by earlier passes are not undone by
            // this handler.
            e.printStackTrace();
            JSONObject responseJson = null;
            try{
                responseJson = new JSONObject(jsonString);
            }catch (JSONException e1){
                Log.d(this.getClass().getSimpleName(), "Strange Json behaviour!");
                e1.printStackTrace();
            }
            mAuthHandler.checkSession(responseJson, customerId);
            mDisplayHandler.restartFailedDownload(6);
        }
    }

    /**
     * Expects a JSON object whose values are objects; each value with an "issue" array lists
     * documents with issue_id, autostart_reading and update fields.
     */
    public void parseAndPersistMyDocuments(final String jsonString, final int customerId){
        Log.d(this.getClass().getSimpleName(), "parseAndPersistMyDocuments - JsonString = " + jsonString);
        // Issue ids gathered from every "issue" array, in key order and then array order, with
        // repeats kept.
        final List<Integer> issueListId = new ArrayList<Integer>();
        // Maps each issue id to its stored Issue; repeated ids collapse to one entry.
        final TreeMap<Integer, Issue> issueTree = new TreeMap<Integer, Issue>();
        // Ids whose document arrived with update == 1, filled while creating documents and used
        // afterwards to set the update flag.
        final List<Integer> issueListUpdates = new ArrayList<Integer>();

        JSONObject responseJson = null;

        // A null or empty string leaves the method without touching the database or the handlers.
        if(jsonString != null && !jsonString.isEmpty()) {
            try {
                // This first batch only reads the JSON and collects ids; nothing is written to the
                // issue table. For {"a":{"issue":[{"issue_id":4},{"issue_id":9}]},"b":{}},
                // issueListId becomes [4, 9] and "b" is skipped because it has no "issue" key.
                DatabaseCreateStatementManager.getInstance(mActivity.getApplicationContext())
                        .getDbHelper().getIssueDao().callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        JSONArray subJSONArray;
                        JSONObject subJSONObject;
                        JSONObject jsonObject = new JSONObject(jsonString);
                        JSONArray jsonArray = jsonObject.names();

                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject subObj = jsonObject.optJSONObject(jsonArray.get(i).toString());
                            if (subObj.has("issue")) {
                                subJSONArray = jsonObject.optJSONObject(jsonArray.get(i)
                                        .toString()).getJSONArray("issue");

                                for (int j = 0; j < subJSONArray.length(); j++) {
                                    subJSONObject = subJSONArray.getJSONObject(j);
                                    issueListId.add(subJSONObject.getInt("issue_id"));
                                }
                            }
                        }
                        return null;
                    }
                });
                DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext())
                        .getDbHelper().getIssueDao().callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for (int issue_id : issueListId) {
                            Issue issue = DatabaseSelectStatementManager
                                    .getInstance(mActivity.getApplicationContext())
                                    .getIssueByIssueId(issue_id);
                            // A null lookup result is stored as a null value; the creation loops
                            // below treat such ids as not stored and skip them.
                            issueTree.put(issue_id, issue);
                        }
                        return null;
                    }
                });

                // Unlike the library method, both branches here look up the owner by the
                // customerId parameter, not by the stored preference.
                if (mSharedPrefs.getBoolean("isUserLoggedIn", false)) {
                    final User user = DatabaseSelectStatementManager.getInstance(
                            mActivity.getApplicationContext()).getUserByCustomerId(customerId);
                    DatabaseCreateStatementManager.getInstance(mActivity.getApplicationContext())
                            .getDbHelper().getUserMyDocumentsDao().callBatchTasks(
                            new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            JSONArray subJSONArray;
                            JSONObject subJSONObject;
                            JSONObject jsonObject = new JSONObject(jsonString);
                            JSONArray jsonArray = jsonObject.names();

                            for (int i = 0; i < jsonArray.length(); i++) {
                                // Rereads the same structure as the first pass, so the ids match
                                // those already put into issueTree.
                                if(jsonObject.optJSONObject(jsonArray.get(i).toString()).has("issue")) {
                                    subJSONArray = jsonObject.optJSONObject(jsonArray.get(i).toString())
                                            .getJSONArray("issue");

                                    for (int j = 0; j < subJSONArray.length(); j++) {
                                        subJSONObject = subJSONArray.getJSONObject(j);

                                        Issue issue = issueTree
                                                .get(subJSONObject.getInt("issue_id"));
                                        // As in the device branch, ids not stored locally are skipped.
                                        if (issue == null) continue;

                                        DatabaseCreateStatementManager.getInstance(
                                                mActivity.getApplicationContext())
                                                .createNewUserMyDocument(
                                                        user, issue,
                                                        subJSONObject.getInt("autostart_reading"),
                                                        subJSONObject.getInt("update"));
                                        // Only an update value of exactly 1 queues the id; because
                                        // this follows the null check, queued ids always have an
                                        // Issue in issueTree.
                                        if (subJSONObject.getInt("update") == 1)
                                            issueListUpdates.add(subJSONObject.getInt("issue_id"));
                                    }
                                }
                            }
                            return null;
                        }
                    });

                    // Runs after the batch above has finished, so getUserDocument can find the
                    // rows created there; a repeated id just sets the same flag again.
                    for (int id : issueListUpdates) {
                        Issue issue = issueTree.get(id);
                        UserHasDocuments userHasDocument = DatabaseSelectStatementManager.getInstance(
                                mActivity.getApplicationContext())
                                .getUserDocument(issue, user);
                        // A missing document row is skipped instead of being created here.
                        if (userHasDocument != null) {
                            userHasDocument.setHasUpdate(true);
                            DatabaseUpdateStatementManager.getInstance(mActivity.getApplicationContext())
                                    .updateUserHasDocument(userHasDocument);
                        }
                    }
                }
                else{
                    // Same flow as the user branch, through the device my-documents DAO and the
                    // device for customerId.
                    final Device device = DatabaseSelectStatementManager.getInstance(
                            mActivity.getApplicationContext()).getDeviceByCustomerId(customerId);
                    DatabaseCreateStatementManager.getInstance(mActivity.getApplicationContext())
                            .getDbHelper().getDeviceMyDocumentsDao().callBatchTasks(
                            new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            JSONArray subJSONArray;
                            JSONObject subJSONObject;
                            JSONObject jsonObject = new JSONObject(jsonString);
                            JSONArray jsonArray = jsonObject.names();

                            for (int i = 0; i < jsonArray.length(); i++) {
                                if(jsonObject.optJSONObject(jsonArray.get(i).toString()).has("issue")) {
                                    subJSONArray = jsonObject.optJSONObject(jsonArray.get(i).toString())
                                            .getJSONArray("issue");

                                    for (int j = 0; j < subJSONArray.length(); j++) {
                                        subJSONObject = subJSONArray.getJSONObject(j);
                                        Issue issue = issueTree
                                                .get(subJSONObject.getInt("issue_id"));
                                        // Issues not present locally get no document row and are
                                        // never queued for the update flag.
                                        if(issue != null) {
                                            DatabaseCreateStatementManager.getInstance(
                                                    mActivity.getApplicationContext())
                                                    .createNewDeviceMyDocument(
                                                            device,
                                                            issue,
                                                            subJSONObject.getInt("autostart_reading"),
                                                            subJSONObject.getInt("update"));

                                            if (subJSONObject.getInt("update") == 1)
                                                issueListUpdates.add(subJSONObject.getInt("issue_id"));
                                        }
                                    }
                                }
                            }
                            return null;
                        }
                    });
                    // Sets hasUpdate on each queued device document after its row exists,
                    // mirroring the user loop.
                    for (int id : issueListUpdates) {
                        Issue issue = issueTree.get(id);
                        DeviceHasDocuments deviceHasDocument = DatabaseSelectStatementManager
                                .getInstance(mActivity.getApplicationContext()).getDeviceDocument(
                                issue, device);
                        if (deviceHasDocument != null) {
                            deviceHasDocument.setHasUpdate(true);
                            DatabaseUpdateStatementManager.getInstance(
                                    mActivity.getApplicationContext())
                                    .updateDeviceHasDocument(deviceHasDocument);
                        }
                    }
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }catch (Exception e) {
                // Same recovery as the other methods: the string is reread as one object for
                // checkSession, then restartFailedDownload gets 5; SQLException above gets
                // neither.
                e.printStackTrace();

                try{
                    responseJson = new JSONObject(jsonString);
                }catch (JSONException e1){
                    Log.d(this.getClass().getSimpleName(), "Strange Json behaviour!");
                    e1.printStackTrace();
                }
                mAuthHandler.checkSession(responseJson, customerId);
                mDisplayHandler.restartFailedDownload(5);
            }
        }

    }
}
