/*
 * Holds the data shared by every page enrichment. Layout numbers, flags, page and ids are parsed
 * from a properties JSON object, while title, description and original id come from a content JSON
 * object. Subclasses read their own content fields in their constructors after calling this one.
 * They override execute, getView, getInlineView, initializeView or stop, whose defaults here do
 * nothing or return null. EnrichmentButton reads the icon flag and calls execute on click, passing
 * itself as the inline view.
 */
package com.evsalia.tabook.pdftron.reader.enrichments;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evsalia.tabook.pdftron.reader.Publication;
import com.evsalia.tabook.pdftron.reader.ReaderViewControl;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class EnrichmentAbstract {
	protected Integer id = null;
	protected Integer enrichment_id = null;

	protected String title = null;
	protected String description = null;

	protected Integer offsetX = null;
	protected Integer offsetY = null;

	protected Integer inlineWidth = null;
	protected Integer inlineHeight = null;

	protected Integer iconWidth = null;
	protected Integer iconHeight = null;

	protected boolean isIconTransparent = false;
	protected boolean isInline = false;

	protected Publication parent_publication = null;
	protected Integer original_id = null;

	public Integer page_number = null;

	/** Builds the enrichment from its layout properties and its content.
	 * @param id
	 * @param properties
	 * @param content
	 * @param parent_publication
	 */
	public EnrichmentAbstract(
			Integer id,
			JSONObject properties, JSONObject content,
			Publication parent_publication) {

		this.id  = id;
		// Each numeric property must be present as a decimal string. The value is cast to String,
		// so a JSON number throws ClassCastException, and a missing key gives null, for which
		// parseInt throws NumberFormatException.
		this.enrichment_id  = Integer.parseInt((String) getValue("enrichment_id", properties));
		this.parent_publication  = parent_publication;
		this.offsetX  = Integer.parseInt((String)getValue("p_x", properties));
		this.offsetY  = Integer.parseInt((String)getValue("p_y", properties));
		this.inlineWidth  = Integer.parseInt((String)getValue("p_inline_width", properties));
		this.inlineHeight  = Integer.parseInt((String)getValue("p_inline_height", properties));
		this.iconWidth  = Integer.parseInt((String)getValue("icon_width", properties));
		this.iconHeight  = Integer.parseInt((String)getValue("icon_height", properties));
		this.page_number  = Integer.parseInt((String)getValue("page_number", properties));
		// Flags are read through getBoolean, so unlike the numbers above they may be absent or
		// empty, and then they default to false.
		this.isIconTransparent  = getBoolean("icon_transparent", properties);
		this.isInline  = getBoolean("is_inline", properties);
		// Title and description are filled before original_id is read. A failure in them is only
		// logged, but a missing original_id still throws.
		this.setTitleAndDescription(content);
		this.original_id = Integer.parseInt((String) getValue("original_id", content));
	}

	/** OnExecute
	 * 
	 * The logic to be executed on click.
	 */
	public void execute(Context context, ReaderViewControl reader, final View inlineView){
	}

	/*************************************
	 ***         Getters               ***
	 *************************************/

	public Integer getOffsetX() {
		return offsetX;
	}

	public Integer getOffsetY() {
		return offsetY;
	}

	public Integer getInlineWidth() {
		return inlineWidth;
	}

	public Integer getInlineHeight() {
		return inlineHeight;
	}	

	public Integer getIconWidth() {
		return iconWidth;
	}

	public Integer getIconHeight() {
		return iconHeight;
	}

	public boolean isIconTransparent() {
		return isIconTransparent;
	}

	public boolean isInline() {
		return isInline;
	}

	public Integer getId() {
		return id;
	}

	public Integer getEnrichment_id() {
		return enrichment_id;
	}

	public Integer getPage_number() {
		return page_number;
	}	

	public String getTitle() {
		return title;
	}

	public String getDescription() {		
		return description;
	}

	public Integer getOriginal_id() {
		return original_id;
	}

	public Publication getParent_publication() {
		return parent_publication;
	}

	/*************************************
	 ***         UI Related            ***
	 *************************************/

	public View getView(Context context, ViewGroup.LayoutParams layout_params) {
		// The default has no full view; subclasses such as Link override it.
		return null;
	}
	
	public View getInlineView(Context context, ViewGroup.LayoutParams layout_params) {
		return null;
	}

	public void initializeView(View view) {
	}
	
	public void stop(Context context, EnrichmentAbstract enrichment, View view) {
	}

	/**
	 * Takes the first element of the description and title arrays. Description is read first, so
	 * if it is missing the JSONException skips the title too and both stay null.
	 */
	void setTitleAndDescription(JSONObject content) {
		try {
			this.description = content.getJSONArray("description").getString(0);
			this.title = content.getJSONArray("title").getString(0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*************************************
	 ***            utils              ***
	 *************************************/

	protected Object getValue(String key, JSONObject prop) {		
		// Returns null for an absent key instead of throwing, so callers decide what absence
		// means.
		Object value = null;
		if (prop.has(key)){		
			try {
				value = prop.get(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return value;
	}
	
	protected boolean getBoolean(String key, JSONObject prop) {
		// Only the string "1" yields true. "0", "2" or an absent or empty value give false, while
		// a non-numeric string such as "yes" makes parseInt throw NumberFormatException.
		boolean result = false;		
		String value = (String)getValue(key, prop);
		if(value!=null && !value.isEmpty()) {
			result = Integer.parseInt(value) == 1;
		}
		return result;		
	}

}
