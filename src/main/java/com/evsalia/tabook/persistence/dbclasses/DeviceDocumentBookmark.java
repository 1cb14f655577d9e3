package com.evsalia.tabook.persistence.dbclasses;

import com.j256.ormlite.field.DatabaseField;

/**
 * A bookmark a device set on a page of an issue.
 */
public class DeviceDocumentBookmark {

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = "device_id", foreign = true, foreignAutoRefresh = true)
    private Device device;
    @DatabaseField(columnName = "issue_id", foreign = true, foreignAutoRefresh = true)
    private Issue issue;
    @DatabaseField(columnName = "bookmark_page")
    private int page;
    @DatabaseField(columnName = "bookmark_title")
    private String title;

    /** For ORMLite. */
    public DeviceDocumentBookmark() {
    }

    public DeviceDocumentBookmark(Device device, Issue issue, int page, String title) {
        this.device = device;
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
