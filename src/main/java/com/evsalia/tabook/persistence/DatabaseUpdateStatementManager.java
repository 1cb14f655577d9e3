/*
 * Writes changes to the user-document and device-document link rows through a single process-wide
 * instance that owns its own DatabaseHelper. updateDownloadState looks up the owner through
 * DatabaseSelectStatementManager, queries the link rows for one issue and that owner, marks each
 * DOWNLOADED and saves it; the other two methods save a row the caller has already changed. Each
 * SQLException is printed and swallowed, so callers get no sign of failure.
 */
package com.evsalia.tabook.persistence;

import android.content.Context;

import com.evsalia.tabook.persistence.dbclasses.Device;
import com.evsalia.tabook.persistence.dbclasses.DeviceHasDocuments;
import com.evsalia.tabook.persistence.dbclasses.Issue;
import com.evsalia.tabook.persistence.dbclasses.User;
import com.evsalia.tabook.persistence.dbclasses.UserHasDocuments;

import java.sql.SQLException;
import java.util.List;

/**
 *
 *         Creates Update Statements. Updates specific values for retrieved DB Objects.
 *
 */
public class DatabaseUpdateStatementManager {

    /**
     * Created by the first getInstance call and kept for the process; the Context from that call
     * is held by the helper and mContext, and contexts passed in later calls are ignored.
     */
    private static DatabaseUpdateStatementManager instance;
    private DatabaseHelper helper;
    private Context mContext;

    private DatabaseUpdateStatementManager(Context context) {
        helper = new DatabaseHelper(context);
        mContext = context;
    }

    public static DatabaseUpdateStatementManager getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseUpdateStatementManager(context);
        }
        return instance;
    }

    public void updateDownloadState(Issue issue, int currentUserOrDeviceId, boolean userSubscription) {

        try {
            // True treats the id as a user's customer id and updates UserHasDocuments; false
            // treats it as a device's customer id and updates DeviceHasDocuments.
            if (userSubscription) {
                User currentUser = DatabaseSelectStatementManager.getInstance(mContext)
                        .getUserByCustomerId(currentUserOrDeviceId);
                // Passing the issue and user objects to eq lets ORMLite match the foreign columns
                // by their ids.
                List<UserHasDocuments> userHasDocuments = getDbHelper().getUserHasDocumentsDao().query(
                        getDbHelper().getUserHasDocumentsDao().queryBuilder().where().eq("issue_id", issue)
                                .and().eq("user_id", currentUser).prepare());
                if (userHasDocuments != null && !userHasDocuments.isEmpty()) {
                    for (UserHasDocuments userHasDocument : userHasDocuments) {
                        // Each row is saved in its own update, with no transaction, so an
                        // exception partway leaves the rows before it marked DOWNLOADED and the
                        // rest unchanged; no matching rows means nothing is written.
                        userHasDocument.setDownloadState(DownloadState.DOWNLOADED);
                        getDbHelper().getUserHasDocumentsDao().update(userHasDocument);
                    }
                }
            } else {
                Device currentDevice = DatabaseSelectStatementManager.getInstance(mContext)
                        .getDeviceByCustomerId(currentUserOrDeviceId);
                List<DeviceHasDocuments> deviceHasDocuments = getDbHelper().getDeviceHasDocumentsDao().query(
                        getDbHelper().getDeviceHasDocumentsDao().queryBuilder().where()
                                .eq("issue_id", issue).and()
                                .eq("device_id", currentDevice).prepare());

                if (deviceHasDocuments != null && !deviceHasDocuments.isEmpty()) {
                    for (DeviceHasDocuments deviceHasDocument : deviceHasDocuments) {
                        deviceHasDocument.setDownloadState(DownloadState.DOWNLOADED);
                        getDbHelper().getDeviceHasDocumentsDao().update(deviceHasDocument);
                    }
                }

            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Saves every column of the given row, matched by its id.
     */
    public void updateUserHasDocument(UserHasDocuments userHasDocument) {
        try {
            getDbHelper().getUserHasDocumentsDao().update(userHasDocument);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void updateDeviceHasDocument(DeviceHasDocuments deviceHasDocument) {
        try {
            getDbHelper().getDeviceHasDocumentsDao().update(deviceHasDocument);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private DatabaseHelper getDbHelper() {
        return helper;
    }

}
