package com.evsalia.tabook.persistence.dbclasses;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Links an issue (server id) to a group (server id).
 */
@DatabaseTable(tableName = "issue_has_group")
public class IssueHasGroups {

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = "issue_id")
    private int issueId;
    @DatabaseField(columnName = "group_id")
    private int groupId;

    /** For ORMLite. */
    public IssueHasGroups() {
    }

    public IssueHasGroups(int issueId, int groupId) {
        this.issueId = issueId;
        this.groupId = groupId;
    }
}
