/*
 * Opens the app's local SQLite database through ORMLite, builds or rebuilds its sixteen entity
 * tables, and hands out one DAO per entity. The Android open helper compares DATABASE_VERSION with
 * the version stored in the file: a new file leads to onCreate, and a lower stored version leads
 * to onUpgrade, which drops every table and calls onCreate again, so an upgrade discards all
 * stored rows. Each DAO getter builds its DAO on first use and keeps it in a field of this helper
 * instance, so DAOs are shared only by callers that use the same helper.
 */
package com.evsalia.tabook.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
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
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 *         Creates and upgrades the database tables and provides the DAOs.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Taken from the runtime class, so a subclass would log under its own name.
     */
    private final String LOG_NAME = this.getClass().getName();

    private static final String DATABASE_NAME = "taBook.db";
    /**
     * Raising this number makes the next open of an existing database run onUpgrade, which wipes
     * and recreates every table whatever the previous number was.
     */
    private static final int DATABASE_VERSION = 25;

    /**
     * Each DAO field stays null until its getter is first called, then holds that DAO for the life
     * of this helper.
     */
    private Dao<User, Integer> userDao;
    private Dao<Device, Integer> deviceDao;
    private Dao<DeviceHasDocuments, Integer> deviceHasDocumentsDao;
    private Dao<Group, Integer> groupDao;
    private Dao<Issue, Integer> issueDao;
    private Dao<IssueHasGroups, Integer> issueHasGroupDao;
    private Dao<IssueHasSubscription, Integer> issueHasSubscriptionDao;
    private Dao<Languages, Integer> languagesDao;
    private Dao<Subscription, Integer> subscriptionDao;
    private Dao<Title, Integer> titleDao;
    private Dao<Topic, Integer> topicDao;
    private Dao<UserHasDocuments, Integer> userHasDocumentsDao;
    private Dao<DeviceMyDocuments, Integer> deviceMyDocumentsDao;
    private Dao<UserMyDocuments, Integer> userMyDocumentsDao;
    private Dao<UserDocumentBookmark, Integer> userDocumentBookmarkDao;
    private Dao<DeviceDocumentBookmark, Integer> deviceDocumentBookmarkDao;

    /**
     * Passes a null cursor factory, so the default cursors are used; the name and version decide
     * which file is opened and whether onCreate or onUpgrade runs.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Builds all sixteen tables. createTableIfNotExists skips tables that already exist, so this
     * can also run at the end of onUpgrade. If one creation fails, the error is logged and thrown
     * on, so the open fails, the version is not committed and the next open tries again.
     */
    @Override
    public void onCreate(SQLiteDatabase sqliteDatabase, ConnectionSource connSource) {
        // A failure partway leaves the tables created before it in place; because each call only
        // creates a missing table, a later run creates just the rest.
        try {
            TableUtils.createTableIfNotExists(connSource, User.class);
            TableUtils.createTableIfNotExists(connSource, Device.class);
            TableUtils.createTableIfNotExists(connSource, DeviceHasDocuments.class);
            TableUtils.createTableIfNotExists(connSource, Group.class);
            TableUtils.createTableIfNotExists(connSource, Issue.class);
            TableUtils.createTableIfNotExists(connSource, IssueHasGroups.class);
            TableUtils.createTableIfNotExists(connSource, IssueHasSubscription.class);
            TableUtils.createTableIfNotExists(connSource, Languages.class);
            TableUtils.createTableIfNotExists(connSource, Subscription.class);
            TableUtils.createTableIfNotExists(connSource, Title.class);
            TableUtils.createTableIfNotExists(connSource, Topic.class);
            TableUtils.createTableIfNotExists(connSource, UserHasDocuments.class);
            TableUtils.createTableIfNotExists(connSource, DeviceMyDocuments.class);
            TableUtils.createTableIfNotExists(connSource, UserMyDocuments.class);
            TableUtils.createTableIfNotExists(connSource, DeviceDocumentBookmark.class);
            TableUtils.createTableIfNotExists(connSource, UserDocumentBookmark.class);

        } catch (SQLException e) {
            Log.e(LOG_NAME, "Could not create Database Tables", e);
            // onCreate overrides a method that declares no checked exceptions, so the SQLException
            // is wrapped in an unchecked one to leave the method.
            throw new RuntimeException(e);
        }
    }

    /**
     * oldVersion and newVersion are not read: any upgrade, from any earlier version, takes the
     * same path of dropping all sixteen tables and rebuilding them empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqliteDatabase, ConnectionSource connSource, int oldVersion, int newVersion) {
        try {
            // The true argument tells ORMLite to ignore errors on drop, so a table that does not
            // exist in the old file does not stop the drops after it.
            TableUtils.dropTable(connSource, User.class, true);
            TableUtils.dropTable(connSource, Device.class, true);
            TableUtils.dropTable(connSource, DeviceHasDocuments.class, true);
            TableUtils.dropTable(connSource, Group.class, true);
            TableUtils.dropTable(connSource, Issue.class, true);
            TableUtils.dropTable(connSource, IssueHasGroups.class, true);
            TableUtils.dropTable(connSource, IssueHasSubscription.class, true);
            TableUtils.dropTable(connSource, Languages.class, true);
            TableUtils.dropTable(connSource, Subscription.class, true);
            TableUtils.dropTable(connSource, Title.class, true);
            TableUtils.dropTable(connSource, Topic.class, true);
            TableUtils.dropTable(connSource, UserHasDocuments.class, true);
            TableUtils.dropTable(connSource, DeviceMyDocuments.class, true);
            TableUtils.dropTable(connSource, UserMyDocuments.class, true);
            TableUtils.dropTable(connSource, DeviceDocumentBookmark.class, true);
            TableUtils.dropTable(connSource, UserDocumentBookmark.class, true);

            // Rebuilds through onCreate; a RuntimeException thrown there is not caught by the
            // SQLException handler below and leaves onUpgrade.
            onCreate(sqliteDatabase, connSource);
        } catch (SQLException e) {
            // A SQLException here is only logged and onUpgrade returns normally, whereas onCreate
            // rethrows.
            Log.e(LOG_NAME, "Could not upgrade the Tables", e);
        }
    }

    // ------------------------------------------------------------------
    // Get DAO's
    // ------------------------------------------------------------------

    public Dao<User, Integer> getUserDao() throws SQLException {
        // The first call asks ORMLite's getDao for the User DAO and stores it; later calls return
        // the stored one. Every getter below follows this same pattern for its own entity and
        // field.
        if (userDao == null) {
            userDao = getDao(User.class);
        }
        return userDao;
    }

    public Dao<Device, Integer> getDeviceDao() throws SQLException {
        if (deviceDao == null) {
            deviceDao = getDao(Device.class);
        }
        return deviceDao;
    }

    public Dao<DeviceHasDocuments, Integer> getDeviceHasDocumentsDao() throws SQLException {
        if (deviceHasDocumentsDao == null) {
            deviceHasDocumentsDao = getDao(DeviceHasDocuments.class);
        }
        return deviceHasDocumentsDao;
    }

    public Dao<Group, Integer> getGroupDao() throws SQLException {
        if (groupDao == null) {
            groupDao = getDao(Group.class);
        }
        return groupDao;
    }

    public Dao<Issue, Integer> getIssueDao() throws SQLException {
        if (issueDao == null) {
            issueDao = getDao(Issue.class);
        }
        return issueDao;
    }

    public Dao<IssueHasGroups, Integer> getIssueHasGroupDao() throws SQLException {
        if (issueHasGroupDao == null) {
            issueHasGroupDao = getDao(IssueHasGroups.class);
        }
        return issueHasGroupDao;
    }

    public Dao<IssueHasSubscription, Integer> getIssueHasSubscriptionDao() throws SQLException {
        if (issueHasSubscriptionDao == null) {
            issueHasSubscriptionDao = getDao(IssueHasSubscription.class);
        }
        return issueHasSubscriptionDao;
    }

    public Dao<Languages, Integer> getLanguagesDao() throws SQLException {
        if (languagesDao == null) {
            languagesDao = getDao(Languages.class);
        }
        return languagesDao;
    }

    public Dao<Subscription, Integer> getSubscriptionDao() throws SQLException {
        if (subscriptionDao == null) {
            subscriptionDao = getDao(Subscription.class);
        }
        return subscriptionDao;
    }

    public Dao<Title, Integer> getTitleDao() throws SQLException {
        if (titleDao == null) {
            titleDao = getDao(Title.class);
        }
        return titleDao;
    }

    public Dao<Topic, Integer> getTopicDao() throws SQLException {
        if (topicDao == null) {
            topicDao = getDao(Topic.class);
        }
        return topicDao;
    }

    public Dao<UserHasDocuments, Integer> getUserHasDocumentsDao() throws SQLException {
        if (userHasDocumentsDao == null) {
            userHasDocumentsDao = getDao(UserHasDocuments.class);
        }
        return userHasDocumentsDao;
    }

    public Dao<DeviceMyDocuments, Integer> getDeviceMyDocumentsDao() throws SQLException {
        if (deviceMyDocumentsDao == null) {
            deviceMyDocumentsDao = getDao(DeviceMyDocuments.class);
        }
        return deviceMyDocumentsDao;
    }

    public Dao<UserMyDocuments, Integer> getUserMyDocumentsDao() throws SQLException {
        if (userMyDocumentsDao == null) {
            userMyDocumentsDao = getDao(UserMyDocuments.class);
        }
        return userMyDocumentsDao;
    }

    public Dao<UserDocumentBookmark, Integer> getUserDocumentBookmarkDao() throws SQLException {
        if (userDocumentBookmarkDao == null) {
            userDocumentBookmarkDao = getDao(UserDocumentBookmark.class);
        }
        return userDocumentBookmarkDao;
    }

    /**
     * As with the other getters, SQLException can arise only when the DAO still has to be built,
     * since a cached DAO is returned without calling getDao.
     */
    public Dao<DeviceDocumentBookmark, Integer> getDeviceDocumentBookmarkDao() throws SQLException {
        if (deviceDocumentBookmarkDao == null) {
            deviceDocumentBookmarkDao = getDao(DeviceDocumentBookmark.class);
        }
        return deviceDocumentBookmarkDao;
    }
}
