/*
 * Holds one article's page range and name, read from one entry of the publication configuration's
 * articles array through getValue.
 */
package com.evsalia.tabook.pdftron.reader;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class Article {

    private int start_page;
    private int end_page;

    private String name;

    /**
     * Initialize the Article
     * @param data Additional Content
     * @param rubrics Rubric Objects
     */
    public Article(JSONObject data, LinkedList<Rubric> rubrics) {
        // Page values must be stored as JSON strings. getValue returns null for a missing key, and
        // parseInt then throws, so the whole constructor fails.
        this.start_page = Integer.parseInt((String) getValue("start_page", data));
        this.end_page = Integer.parseInt((String) getValue("end_page", data));
        this.name = (String) getValue("name", data);
    }

    public int getStart_page() {
        return start_page;
    }

    public int getEnd_page() {
        return end_page;
    }

    public String getName() {
        return name;
    }

    private Object getValue(String key, JSONObject data)
    {
        if (data.has(key))
        {
            try {
                return data.get(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }
}
