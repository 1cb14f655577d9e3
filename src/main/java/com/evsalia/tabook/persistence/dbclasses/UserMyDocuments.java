/*
 * Maps a "my documents" row for ORMLite: the owning user, the issue, and two int flags kept in the
 * autostart_read and update_field columns. After construction only the two flags can be changed.
 */
package com.evsalia.tabook.persistence.dbclasses;

import com.j256.ormlite.field.DatabaseField;

/**
 * An issue in the "my documents" list of a user.
 */
public class UserMyDocuments {

    @DatabaseField(generatedId = true)
    private int id;
    /**
     * Foreign fields: only the ids go into user_id and issue_id, and the objects are loaded again
     * on read.
     */
    @DatabaseField(columnName = "user_id", foreign = true, foreignAutoRefresh = true)
    private User user;
    @DatabaseField(columnName = "issue_id", foreign = true, foreignAutoRefresh = true)
    private Issue issue;
    @DatabaseField(columnName = "autostart_read")
    private int autostart_read;
    /**
     * Stored in column update_field; the field itself is named update.
     */
    @DatabaseField(columnName = "update_field")
    private int update;

    /** For ORMLite. */
    public UserMyDocuments() {
    }

    /**
     * The generated id is left at 0 so ORMLite assigns it when the row is created.
     */
    public UserMyDocuments(User user, Issue issue, int autostartRead, int update) {
        this.user = user;
        this.issue = issue;
        this.autostart_read = autostartRead;
        this.update = update;
    }

    public void setAutostart_read(int autostart_read) {
        this.autostart_read = autostart_read;
    }

    public void setUpdate(int update) {
        this.update = update;
    }
}
