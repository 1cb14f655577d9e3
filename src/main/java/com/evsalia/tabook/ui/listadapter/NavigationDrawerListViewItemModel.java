package com.evsalia.tabook.ui.listadapter;

/**
 *
 * Object Representing one list item row contained in the navigation drawer list view
 *
 */
public class NavigationDrawerListViewItemModel {

	/**
	 * Displayed title
	 */
	private String mTitle;

	/**
	 * Status if item is header or not
	 */
	private boolean mIsHeader;

	/**
	 * Id of the corresponding icon (only for normal list items). Set to -1 in
	 * case item is header
	 */
	private int mIconId;

	/**
	 * Chooses between the selected and the plain background and icon tint in the adapter.
	 */
	private boolean mIsSelected;

    /**
     * Constructor of item representing objects with all parameters
     *
     * @param title title displayed in list item
     * @param iconId id to set the corresponding icon in the view, if this item is not header
     * @param isHeader flag if the list item is normal item or header
     * @param isSelected id defines which visual state is needed
     */
	public NavigationDrawerListViewItemModel(String title, int iconId, boolean isHeader,
			boolean isSelected) {
		this.mTitle = title;
		this.mIsHeader = isHeader;
		// An icon id of -1 means no icon is drawn.
		this.mIconId = iconId;
		this.mIsSelected = isSelected;

	}

    /**
     * Constructor of item representing objects with incomplete parameters
     *
     * @param title title displayed in list item
     * @param iconId id to set the corresponding icon in the view, if this item is not header
     */
	public NavigationDrawerListViewItemModel(String title, int iconId) {
		// Defaults to a normal item that is not selected.
		this(title, iconId, false, false);
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	public boolean isHeader() {
		return mIsHeader;
	}

	public void setHeader(boolean mIsHeader) {
		this.mIsHeader = mIsHeader;
	}

	public int getIconId() {
		return mIconId;
	}

	public void setIconId(int mIconId) {
		this.mIconId = mIconId;
	}

	public boolean ismIsSelected() {
		return mIsSelected;
	}

	/**
	 * The new state shows only after the adapter redraws the row.
	 */
	public void setmIsSelected(boolean mIsSelected) {
		this.mIsSelected = mIsSelected;
	}

}
