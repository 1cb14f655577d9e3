/*
 * Maps a title to the "Title" table through ORMLite, with getters and setters for its server id,
 * name, description and sort value. Equality and hashing use only the server id, so a title read
 * again from the database matches an instance already held in a set or map.
 */
package com.evsalia.tabook.persistence.dbclasses;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A title (magazine, series) that issues belong to.
 */
@DatabaseTable(tableName = "Title")
public class Title {

    /**
     * ORMLite assigns this key on insert; equals and hashCode ignore it and use only title_id.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = "title_id_field")
    private int title_id;
    @DatabaseField(columnName = "name")
    private String name;
    @DatabaseField(columnName = "description")
    private String description;
    @DatabaseField(columnName = "sort")
    private int sort;

    /** For ORMLite. */
    public Title() {
    }

    public Title(int titleId, String name, String description, int sort) {
        this.title_id = titleId;
        this.name = name;
        this.description = description;
        this.sort = sort;
    }

    public int getTitle_id() {
        return title_id;
    }

    public void setTitle_id(int title_id) {
        this.title_id = title_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    /** Equal when the server id is equal: rows loaded anew are matched against kept ones. */
    @Override
    public boolean equals(Object o) {
        // Only title_id is compared: two titles with id 7 but different names or sort values are
        // equal.
        return o instanceof Title && ((Title) o).title_id == title_id;
    }

    @Override
    public int hashCode() {
        // Returns the same number equals compares, so equal titles always share a hash code.
        return title_id;
    }
}
