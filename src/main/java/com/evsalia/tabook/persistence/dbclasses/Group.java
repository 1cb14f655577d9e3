package com.evsalia.tabook.persistence.dbclasses;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A group of issues, used by the group filter.
 */
@DatabaseTable(tableName = "Groups")
public class Group {

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = "group_id_field")
    private int groupId;
    @DatabaseField(columnName = "parentId")
    private int parentId;
    @DatabaseField(columnName = "name")
    private String name;

    /** For ORMLite. */
    public Group() {
    }

    public Group(int groupId, int parentId, String name) {
        this.groupId = groupId;
        this.parentId = parentId;
        this.name = name;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Equal when the server id is equal: rows loaded anew are matched against kept ones. */
    @Override
    public boolean equals(Object o) {
        return o instanceof Group && ((Group) o).groupId == groupId;
    }

    @Override
    public int hashCode() {
        return groupId;
    }
}
