/*
 * Holds one named page range read from a JSON object whose start_page and end_page are page
 * numbers stored as strings.
 */
package com.evsalia.tabook.pdftron.reader;

import org.json.JSONException;
import org.json.JSONObject;

public class Rubric {

	private int start_page;
	private int end_page;
	private String name;
	
	public Rubric(JSONObject j) {
		// A missing key gives null and parseInt throws; a numeric JSON value fails the String
		// cast.
		this.start_page = Integer.parseInt((String) getValue("start_page", j));
		this.end_page = Integer.parseInt((String) getValue("end_page", j));
		this.name = (String) getValue("rubric_name", j);
	}
	
	public int getStart_page() {
		return start_page;
	}
	
	public int getEnd_page() {
		return end_page;
	}
	
	public String getName(){
		return name;
	}
	
	/**
	 * Returns null when the key is absent or cannot be read.
	 */
	private Object getValue(String key, JSONObject o) {
		if(o.has(key)) {
			try {
				return o.get(key);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
}
