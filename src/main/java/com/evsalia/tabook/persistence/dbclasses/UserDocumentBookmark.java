/*
 * Maps a bookmark row that ties a user and an issue to a page number and a title. Both links are
 * ORMLite foreign fields, so only their ids are stored in the row.
 */
package com.evsalia.tabook.persistence.dbclasses;

import com.j256.ormlite.field.DatabaseField;

/**
 * A bookmark a user set on a page of an issue.
 */
public class UserDocumentBookmark {

    @DatabaseField(generatedId = true)
    private int id;
    /**
     * ORMLite writes the user's id into user_id and, with foreignAutoRefresh, loads the whole User
     * again when the bookmark is read; the same holds for issue below.
     */
    @DatabaseField(columnName = "user_id", foreign = true, foreignAutoRefresh = true)
    private User user;
    @DatabaseField(columnName = "issue_id", foreign = true, foreignAutoRefresh = true)
    private Issue issue;
    @DatabaseField(columnName = "bookmark_page")
    private int page;
    @DatabaseField(columnName = "bookmark_title")
    private String title;

    /** For ORMLite. */
    public UserDocumentBookmark() {
    }

    public UserDocumentBookmark(User user, Issue issue, int page, String title) {
        this.user = user;
        this.issue = issue;
        this.page = page;
        this.title = title;
    }

    public int getPage() {
        return page;
    }

    public String getTitle() {
        return title;
    }
}
