/*
 * Maps a catalogue topic for ORMLite: a generated row key, the server's topic id, a name, a
 * selection value kept as text, a parent topic id and a sort value. Parent ids form the topic tree
 * by pointing at another topic's topicId.
 */
package com.evsalia.tabook.persistence.dbclasses;

import com.j256.ormlite.field.DatabaseField;

/**
 * A topic of the catalogue; root topics have parent 0.
 */
public class Topic {

    /**
     * Database row key, separate from topicId, which is the id that parentId refers to.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = "topic_id_field")
    private int topicId;
    @DatabaseField(columnName = "name")
    private String name;
    /**
     * Stored as a String column; the code here gives its values no meaning.
     */
    @DatabaseField(columnName = "selected")
    private String selected;
    @DatabaseField(columnName = "topic_parent_id_field")
    private int parentId;
    @DatabaseField(columnName = "sort")
    private int sort;

    /** For ORMLite. */
    public Topic() {
    }

    /**
     * Leaves id at 0, so ORMLite generates it when the row is first created.
     */
    public Topic(int topicId, String name, String selected, int parentId, int sort) {
        this.topicId = topicId;
        this.name = name;
        this.selected = selected;
        this.parentId = parentId;
        this.sort = sort;
    }

    public int getTopicId() {
        return topicId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSelected() {
        return selected;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }
}
