/*
 * Writes catalogue, account and reading-state rows to the local ORMLite database through one
 * DatabaseHelper, mostly as insert-or-update calls. Most upsert methods first query their table by
 * a key column (group, topic, title or issue id, language code, customer id, or an owner plus
 * issue pair). When nothing matches they insert the passed object; otherwise they copy selected
 * fields onto every matching row and update it. Subscriptions and the issue-to-group and
 * issue-to-subscription links use ORMLite's id-based createOrUpdate and createIfNotExists instead,
 * and bookmark saving resolves its owner through DatabaseSelectStatementManager and only ever
 * inserts. Every method catches SQLException and only prints it, so callers get no failure signal.
 */
package com.evsalia.tabook.persistence;

import android.content.Context;
import android.util.Log;

import com.evsalia.tabook.persistence.dbclasses.Device;
import com.evsalia.tabook.persistence.dbclasses.DeviceDocumentBookmark;
import com.evsalia.tabook.persistence.dbclasses.DeviceHasDocuments;
import com.evsalia.tabook.persistence.dbclasses.DeviceMyDocuments;
import com.evsalia.tabook.persistence.dbclasses.Group;
import com.evsalia.tabook.persistence.dbclasses.Issue;
import com.evsalia.tabook.persistence.dbclasses.IssueHasGroups;
import com.evsalia.tabook.persistence.dbclasses.IssueHasSubscription;
import com.evsalia.tabook.persistence.dbclasses.Languages;
import com.evsalia.tabook.persistence.dbclasses.Subscription;
import com.evsalia.tabook.persistence.dbclasses.Title;
import com.evsalia.tabook.persistence.dbclasses.Topic;
import com.evsalia.tabook.persistence.dbclasses.User;
import com.evsalia.tabook.persistence.dbclasses.UserDocumentBookmark;
import com.evsalia.tabook.persistence.dbclasses.UserHasDocuments;
import com.evsalia.tabook.persistence.dbclasses.UserMyDocuments;

import java.sql.SQLException;
import java.util.List;

public class DatabaseCreateStatementManager {
    /**
     * Built on the first getInstance call and reused afterwards, so every caller writes through
     * the same helper.
     */
    private static DatabaseCreateStatementManager instance;
    /**
     * Source of every DAO used below; created once, in the constructor.
     */
    private DatabaseHelper helper;
    /**
     * Handed to the DeviceHasDocuments and UserHasDocuments constructors and to
     * DatabaseSelectStatementManager when bookmarks are saved.
     */
    private Context mContext;

    public DatabaseHelper getDbHelper() {
        return helper;
    }

    public static DatabaseCreateStatementManager getInstance(
            Context context) {
        // Once the instance exists, the context argument of later calls is ignored and the first
        // context stays in use.
        if (instance == null) {
            instance = new DatabaseCreateStatementManager(context);
        }
        return instance;
    }

    private DatabaseCreateStatementManager(Context context) {
        this.helper = new DatabaseHelper(context);
        mContext = context;

    }

    /**
     * creates or updates a new group in the database
     */
    public void createNewGroup(Group group) {
        try {
            // Matches on group_id_field rather than the primary key, so the incoming object's own
            // id plays no part in deciding between insert and update.
            List<Group> groupList = getDbHelper().getGroupDao().query(
                    getDbHelper()
                            .getGroupDao()
                            .queryBuilder()
                            .where()
                            .eq("group_id_field",
                                    group.getGroupId()).prepare());

            // No stored group has this id, so the incoming object is inserted as is.
            if (groupList.isEmpty()) {
                getDbHelper().getGroupDao().create(group);
            } else {
                // If the key column holds several rows with this id, each one is updated. Only the
                // name is copied, so any other stored column of the group keeps its value.
                for (Group dbGroup : groupList) {
                    dbGroup.setName(group.getName());

                    getDbHelper().getGroupDao().update(dbGroup);
                }
            }

        } catch (SQLException e) {
            // The error is only printed, so a failed query or write leaves the caller unaware,
            // possibly after some rows of the loop were already updated.
            e.printStackTrace();
        }
    }

    /**
     * creates or updates a new topic in the database
     */
    public void createNewTopic(Topic topic) {
        try {
            // Topics are keyed on topic_id_field in the same way as groups.
            List<Topic> topicList = getDbHelper().getTopicDao().query(
                    getDbHelper()
                            .getTopicDao()
                            .queryBuilder()
                            .where()
                            .eq("topic_id_field",
                                    topic.getTopicId()).prepare());

            if (topicList.isEmpty()) {
                getDbHelper().getTopicDao().create(topic);
            } else {
                // Name, parent id, selected flag and sort are refreshed. For example, an incoming
                // topic with a new parent moves every stored row with this topic id under that
                // parent.
                for (Topic dbTopic : topicList) {
                    dbTopic.setName(topic.getName());
                    dbTopic.setParentId(topic.getParentId());
                    dbTopic.setSelected(topic.getSelected());
                    dbTopic.setSort(topic.getSort());

                    getDbHelper().getTopicDao().update(dbTopic);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * creates or updates a new title in the database
     */
    public void createNewTitle(Title title) {
        try {
            // Titles are keyed on title_id_field.
            List<Title> titleList = getDbHelper().getTitleDao().query(
                    getDbHelper()
                            .getTitleDao()
                            .queryBuilder()
                            .where()
                            .eq("title_id_field",
                                    title.getTitle_id()).prepare());

            if (titleList.isEmpty()) {
                getDbHelper().getTitleDao().create(title);
            } else {
                for (Title dbTitle : titleList) {
                    // The id written back is the value the row was just matched on, so the key
                    // stays the same. Only description, name and sort actually carry new data.
                    dbTitle.setTitle_id(title.getTitle_id());
                    dbTitle.setDescription(title.getDescription());
                    dbTitle.setName(title.getName());
                    dbTitle.setSort(title.getSort());

                    getDbHelper().getTitleDao().update(dbTitle);
                }


            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * creates or updates a new subscription in the database
     */
    public void createNewSubscription(Subscription subscription) {
        try {
            // ORMLite's createOrUpdate decides by the object's id field. It inserts when no row
            // has that id and otherwise overwrites that row, unlike the key-column lookups used by
            // the other upserts here.
            getDbHelper().getSubscriptionDao().createOrUpdate(subscription);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * creates or updates a new issue in the database
     */
    public void createNewIssue(Issue issue) {
        try {
            // Issues are keyed on issue_id_field, the same column saveBookmark uses to resolve an
            // issue.
            List<Issue> issueList = getDbHelper().getIssueDao().query(
                    getDbHelper()
                            .getIssueDao()
                            .queryBuilder()
                            .where()
                            .eq("issue_id_field",
                                    issue.getIssueId()).prepare());

            // Without braces, this else covers the whole for loop that follows. Each stored row
            // with this issue id then receives the full set of catalogue fields from the incoming
            // issue.
            if (issueList.isEmpty()) {
                getDbHelper().getIssueDao().create(issue);
            } else
                for (Issue dbIssue : issueList) {
                    dbIssue.setAppstoreIdentifier(issue.getAppstoreIdentifier());
                    dbIssue.setAuthor(issue.getAuthor());
                    dbIssue.setCoverHeight(issue.getCoverHeight());
                    dbIssue.setCoverOrientation(issue.getCoverOrientation());
                    dbIssue.setCoverUrl(issue.getCoverUrl());
                    dbIssue.setCoverWidth(issue.getCoverWidth());
                    dbIssue.setEndTimestamp(issue.getEndTimestamp());
                    dbIssue.setIssueArrivals(issue.getIssueArrivals());
                    dbIssue.setIssueDescription(issue.getIssueDescription());
                    dbIssue.setIssueFeatured(issue.getIssueFeatured());
                    dbIssue.setIssueName(issue.getIssueName());
                    dbIssue.setIssueNumber(issue.getIssueNumber());
                    dbIssue.setIssueSort(issue.getIssueSort());
                    dbIssue.setTitleSort(issue.getTitleSort());
                    dbIssue.setIssueTeaser(issue.getIssueTeaser());
                    dbIssue.setIssueTimezone(issue.getIssueTimezone());
                    dbIssue.setIssueTopseller(issue.getIssueTopseller());
                    dbIssue.setIssueYear(issue.getIssueYear());
                    dbIssue.setLanguage(issue.getLanguage());
                    dbIssue.setPages(issue.getPages());
                    dbIssue.setPublisher(issue.getPublisher());
                    dbIssue.setStartTimestamp(issue.getStartTimestamp());
                    dbIssue.setTag(issue.getTag());
                    dbIssue.setTitleId(issue.getTitleId());
                    dbIssue.setTopicId(issue.getIssueTopicId());
                    dbIssue.setUpdateTimestamp(issue.getUpdateTimestamp());
                    dbIssue.setIsbn(issue.getIsbn());
                    dbIssue.setHiddenFromLibrary(issue.getHiddenFromLibrary());


                    // The stored row keeps its own primary key, so references to it from relation
                    // and bookmark rows stay valid across a catalogue refresh.
                    getDbHelper().getIssueDao().update(dbIssue);
                }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * creates or updates a new language in the database
     */
    public void createNewLanguage(Languages language) {
        try {
            // Languages are keyed on their two-letter code, not on an id. For example, storing a
            // language with code and name already present creates no second row; a different name
            // for the same code renames the stored row.
            List<Languages> languageList = getDbHelper().getLanguagesDao().query(
                    getDbHelper()
                            .getLanguagesDao()
                            .queryBuilder()
                            .where()
                            .eq("two_digit_lang_code", language.getTwoDigitLangCode()).prepare());

            if (languageList.isEmpty()) {
                getDbHelper().getLanguagesDao().create(language);
            } else {
                for (Languages dbLanguage : languageList) {
                    dbLanguage.setName(language.getName());

                    getDbHelper().getLanguagesDao().update(dbLanguage);
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * creates or updates a new user in the database
     */
    public void createNewUser(User user) {
        Log.d(getClass().getSimpleName(), "createNewUser - User = " + user);

        try {
            // Users are keyed on customer_id, so a second login by the same customer refreshes the
            // existing row instead of adding one.
            List<User> userList = getDbHelper().getUserDao().query(
                    getDbHelper()
                            .getUserDao()
                            .queryBuilder()
                            .where()
                            .eq("customer_id",
                                    user.getCustomer_id()).prepare());

            Log.d(getClass().getSimpleName(), "createNewUser - userList = " + userList);
                    
            if (userList.isEmpty()) {
                Log.d(getClass().getSimpleName(), "isEmpty");
                getDbHelper().getUserDao().create(user);
            } else {
                for (User dbUser : userList) {

                    Log.d(getClass().getSimpleName(), "createNewUser - dbUser.getCustomer_id() = " + dbUser.getCustomer_id());

                    // The customer id copied here is the value the row was matched on. Device id,
                    // offline-login flag, publisher id, uid and password are overwritten with
                    // whatever the incoming object holds.
                    dbUser.setCustomer_id(user.getCustomer_id());
                    dbUser.setDevice_id(user.getDevice_id());
                    dbUser.setOfflineLogin(user.getOfflineLogin());
                    dbUser.setPublisher_id(user.getPublisher_id());
                    dbUser.setUid(user.getUid());
                    dbUser.setPassword(user.getPassword());

                    getDbHelper().getUserDao().update(dbUser);
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * creates or updates a new device in the database
     */
    public void createNewDevice(Device device) {
        try {
            // Devices are keyed on customer_id exactly as users are.
            List<Device> devList = getDbHelper().getDeviceDao().query(
                    getDbHelper()
                            .getDeviceDao()
                            .queryBuilder()
                            .where()
                            .eq("customer_id",
                                    device.getCustomer_id()).prepare());

            // The null check lets an absent result be treated the same as an empty list, so the
            // device is created.
            if (devList == null || devList.isEmpty()) {
                Log.d(getClass().getSimpleName(), "Device Created in DB");
                getDbHelper().getDeviceDao().create(device);
            } else {


                Log.d(getClass().getSimpleName(), "Device already in DB, entry being updated");
                for (final Device dbDev : devList) {
                    // Customer id, device id, publisher id and uid are refreshed; other stored
                    // columns of the device row are left alone.
                    dbDev.setCustomer_id(device.getCustomer_id());
                    dbDev.setDevice_id(device.getDevice_id());
                    dbDev.setPublisher_id(device.getPublisher_id());
                    dbDev.setUid(device.getUid());
                    getDbHelper().getDeviceDao().update(dbDev);
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * creates or updates a new device to issue relation in the database
     */
    public void createNewDeviceToIssueRelation(Device device, Issue issue, double price, int hideAboButton, int hideSingleButton) {
        try {
            // Passing the Device and Issue objects to eq on the foreign columns makes ORMLite
            // compare by their ids, so the pair of device and issue acts as the relation key.
            List<DeviceHasDocuments> deviceDocuments = getDbHelper()
                    .getDeviceHasDocumentsDao()
                    .query(getDbHelper()
                            .getDeviceHasDocumentsDao()
                            .queryBuilder()
                            .where()
                            .eq("device_id", device)
                            .and()
                            .eq("issue_id", issue)
                            .prepare());

            if (deviceDocuments == null || deviceDocuments.isEmpty()) {
                // A new relation row takes price and both button flags straight from the
                // arguments, together with the stored context.
                getDbHelper().getDeviceHasDocumentsDao().create(new DeviceHasDocuments(mContext, device, issue, price, hideAboButton, hideSingleButton));
            } else {
                // Existing relations only get price and the two button flags refreshed; every
                // other column of the row is kept as stored.
                for (DeviceHasDocuments dDoc : deviceDocuments) {
                    dDoc.setPrice(price);
                    dDoc.setHideAboButton(hideAboButton);
                    dDoc.setHideSingleButton(hideSingleButton);

                    getDbHelper().getDeviceHasDocumentsDao().update(dDoc);
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * creates or updates a new user to issue relation in the database
     */
    public void createNewUserToIssueRelation(User user, Issue issue, double price, int hideAboButton, int hideSingleButton) {
        Log.d(getClass().getSimpleName(), "createNewUserToIssueRelation - hideSingleButton = " + hideSingleButton);
        Log.d(getClass().getSimpleName(), "createNewUserToIssueRelation - hideAboButton = " + hideAboButton);

        try {
            // Same user-plus-issue key as the device variant, matched through the two objects'
            // ids.
            List<UserHasDocuments> userDocuments = getDbHelper().getUserHasDocumentsDao().query(
                    getDbHelper()
                            .getUserHasDocumentsDao()
                            .queryBuilder()
                            .where()
                            .eq("user_id", user)
                            .and()
                            .eq("issue_id", issue)
                            .prepare());

            // No match for this user and issue, so a new relation row is created from the
            // arguments.
            if (userDocuments.isEmpty()) {
                getDbHelper().getUserHasDocumentsDao().create(new UserHasDocuments(mContext, user, issue, price, hideAboButton, hideSingleButton));
            } else {
                // As for devices, only price and the two button flags change on rows that already
                // exist.
                for (UserHasDocuments uDoc : userDocuments) {
                    uDoc.setPrice(price);
                    uDoc.setHideAboButton(hideAboButton);
                    uDoc.setHideSingleButton(hideSingleButton);

                    getDbHelper().getUserHasDocumentsDao().update(uDoc);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * creates or updates a new user mydocument entry in the database
     */
    public void createNewUserMyDocument(User user, Issue issue, int configuration_autostartread, int configuration_update) {
        // A null issue returns at once without querying or writing anything.
        if (null != issue) {
            try {
                // My-documents entries are keyed on the user and issue pair.
                List<UserMyDocuments> userMyDocsList = getDbHelper().getUserMyDocumentsDao().query(
                        getDbHelper()
                                .getUserMyDocumentsDao()
                                .queryBuilder()
                                .where()
                                .eq("user_id", user)
                                .and()
                                .eq("issue_id", issue)
                                .prepare());


                // Here the update branch comes first: existing entries get both configuration
                // values, and a new entry is created only when the lookup finds nothing.
                if (null != userMyDocsList && !userMyDocsList.isEmpty()) {
                    for (UserMyDocuments myDocs : userMyDocsList) {
                        Log.d(getClass().getSimpleName(), "createNewUserMyDocument - myDocs - update");
                        myDocs.setUpdate(configuration_update);
                        myDocs.setAutostart_read(configuration_autostartread);

                        getDbHelper().getUserMyDocumentsDao().update(myDocs);
                    }
                } else {

                    Log.d(getClass().getSimpleName(), "createNewUserMyDocument - myDocs - create");
                    // The constructor takes autostart-read before update, the same order as this
                    // method's parameters.
                    getDbHelper().getUserMyDocumentsDao().create(new UserMyDocuments(user, issue, configuration_autostartread, configuration_update));
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * creates or updates a new device mydocument entry in the database
     */
    public void createNewDeviceMyDocument(Device device, Issue issue, int configuration_autostartread, int configuration_update) {
        Log.d(getClass().getSimpleName(), "parseAndPersistDeviceDocuments - createNewDeviceMyDocument");

        try {
            // Keyed on the device and issue pair; unlike the user variant, no null check is made
            // on the issue before querying.
            List<DeviceMyDocuments> deviceMyDocsList = getDbHelper().getDeviceMyDocumentsDao().query(
                    getDbHelper()
                            .getDeviceMyDocumentsDao()
                            .queryBuilder()
                            .where()
                            .eq("device_id", device)
                            .and()
                            .eq("issue_id", issue)
                            .prepare());

            // Existing entries for this device and issue get the new update and autostart-read
            // values.
            if (null != deviceMyDocsList && !deviceMyDocsList.isEmpty()) {
                for (DeviceMyDocuments devDocs : deviceMyDocsList) {
                    devDocs.setUpdate(configuration_update);
                    devDocs.setAutostart_read(configuration_autostartread);

                    getDbHelper().getDeviceMyDocumentsDao().update(devDocs);
                }
            } else {
                // Only when no entry exists is one created, with autostart-read before update in
                // the argument order.
                getDbHelper().getDeviceMyDocumentsDao().create(new DeviceMyDocuments(device, issue, configuration_autostartread, configuration_update));

            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * creates or updates a new issue to group relation in the database
     */
    public void createNewIssueToGroupRelation(int groupId, int issueId) {
        try {
            // createIfNotExists inserts only when no row with the link's id is found and never
            // updates. The constructor takes the issue id first and the group id second, the
            // reverse of this method's parameter order.
            getDbHelper().getIssueHasGroupDao().createIfNotExists(new IssueHasGroups(issueId, groupId));
        } catch (SQLException e) {
            e.printStackTrace();
        }


    }

    /**
     * creates or updates a new issue to subscription relation in the database
     */
    public void createNewIssueToSubscriptionRelation(String subsId, int issueId) {
        try {
            // Same insert-only behaviour as the group link; the subscription id here is a String,
            // while the issue id is an int.
            getDbHelper().getIssueHasSubscriptionDao().createIfNotExists(new IssueHasSubscription(issueId, subsId));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * saves a new bookmark
     *
     * @param id            the customer id of the user or device
     * @param issueId       the issue id
     * @param bookmarkPage  the page number
     * @param bookmarkTitle the title of the bookmark
     * @param isUser        if true customer id of the user, if false customer id of the device
     */
    public void saveBookmark(int id, int issueId, int bookmarkPage, String bookmarkTitle, boolean isUser) {
        try {
            // queryForFirst returns the first issue whose issue_id_field equals issueId, or null
            // when none does. That issue is then used in the bookmark lookup and in any new
            // bookmark.
            Issue issue = getDbHelper().getIssueDao().queryForFirst(getDbHelper().getIssueDao().queryBuilder().where().eq("issue_id_field", issueId).prepare());
            // isUser picks the owner table. The id is a customer id resolved to a User in this
            // branch and to a Device in the other.
            if (isUser) {


                User user = DatabaseSelectStatementManager.getInstance(mContext).getUserByCustomerId(id);

                // A bookmark counts as already saved only when owner, issue, page and title all
                // match. For example, saving page 12 titled Intro twice leaves one row, while page
                // 12 titled Intro 2 adds a second.
                List<UserDocumentBookmark> bookMarkList = getDbHelper().getUserDocumentBookmarkDao().query(getDbHelper().getUserDocumentBookmarkDao().queryBuilder().where().eq("user_id", user).and().eq("issue_id", issue).and().eq("bookmark_page", bookmarkPage).and().eq("bookmark_title", bookmarkTitle).prepare());

                // There is no update branch: an identical existing bookmark makes the call a
                // no-op.
                if (bookMarkList.isEmpty()) {

                    getDbHelper().getUserDocumentBookmarkDao().create(new UserDocumentBookmark(user, issue, bookmarkPage, bookmarkTitle));
                }
            } else {

                // Device bookmarks follow the same rule, keyed on the device found for this
                // customer id.
                Device device = DatabaseSelectStatementManager.getInstance(mContext).getDeviceByCustomerId(id);


                // The four-column match is the same as for users: device, issue, page and title.
                List<DeviceDocumentBookmark> bookMarkList = getDbHelper().getDeviceDocumentBookmarkDao().query(getDbHelper().getDeviceDocumentBookmarkDao().queryBuilder().where().eq("device_id", device).and().eq("issue_id", issue).and().eq("bookmark_page", bookmarkPage).and().eq("bookmark_title", bookmarkTitle).prepare());

                if (bookMarkList.isEmpty()) {

                    getDbHelper().getDeviceDocumentBookmarkDao().create(new DeviceDocumentBookmark(device, issue, bookmarkPage, bookmarkTitle));

                }
            }
        } catch (SQLException e) {
            // Lookup or insert failures are only printed, so the caller cannot tell whether the
            // bookmark was stored.
            e.printStackTrace();
        }
    }

}
