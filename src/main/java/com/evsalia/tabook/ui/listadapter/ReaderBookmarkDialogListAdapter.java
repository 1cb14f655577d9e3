package com.evsalia.tabook.ui.listadapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evsalia.tabook.R;
import com.evsalia.tabook.persistence.DatabaseDeleteStatementManager;
import com.evsalia.tabook.persistence.DatabaseSelectStatementManager;
import com.evsalia.tabook.persistence.dbclasses.DeviceDocumentBookmark;
import com.evsalia.tabook.persistence.dbclasses.UserDocumentBookmark;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Adapter to fill the reader bookmark list view on the dialog
 * Contains one textview for the bookmark title and one textview for the page
 *
 */
public class ReaderBookmarkDialogListAdapter extends BaseAdapter {

	private Context mContext;
	private List<UserDocumentBookmark> mUserBookmarksList;
	private List<DeviceDocumentBookmark> mDeviceBookmarksList;

	/**
	 * Only the list matching mIsUser is loaded. The other stays null.
	 */
	private Integer mCustomerId;
    private Integer mIssueId;
	private Integer mIndexPageOffset;
	private Boolean mIsUser;

    /**
     * Constructor
     *
     * @param context context used for database access and inflating
     * @param customerId id of the customer
     * @param issueId id of the issue
     * @param isUser whether user bookmarks or device bookmarks are shown
     * @param indexPageOffset offset subtracted from the page number for display
     */
	public ReaderBookmarkDialogListAdapter(Context context, Integer customerId,
                                           Integer issueId, Boolean isUser, Integer indexPageOffset) {

		this.mContext = context;
		this.mCustomerId = customerId;
        this.mIssueId = issueId;
		this.mIsUser = isUser;
        this.mIndexPageOffset = indexPageOffset;

		// mIsUser is unboxed here and again in each method, so it must not be null.
		if (mIsUser) {

			mUserBookmarksList = DatabaseSelectStatementManager.getInstance(context)
					.getUserBookmarks(customerId, issueId);

		}
		else {
			mDeviceBookmarksList = DatabaseSelectStatementManager.getInstance(context)
					.getDeviceBookmarks(customerId, issueId);
		}
	}

    /**
     * Function to return the page number of list item
     *
     * @param position position of item in list
     * @return page number of bookmark item
     */
	public int getPage(int position) {
		Log.d("BookmarkDialogListAdapter", "getPage");
	
		// Builds a fresh item just to read its page.
		return getItem(position).page;

	}

    /**
     * Function to remove bookmark from list
     *
     * @param position position of item in list
     */
	public void remove(int position) {
		Log.d("BookmarkDialogListAdapter", "remove");
		if (mIsUser) {

			UserDocumentBookmark userBookmark = mUserBookmarksList.get(position);

			// The database row, matched by customer, issue, page and title, is deleted before the
			// in-memory entry. The caller must call notifyDataSetChanged to refresh the view.
			DatabaseDeleteStatementManager.getInstance(mContext).deleteBookmark(mCustomerId,
                    mIssueId, userBookmark.getPage(), userBookmark.getTitle(), mIsUser);

			// This removes by index (the int overload), not by object.
			mUserBookmarksList.remove(position);

		}
		else {

			DeviceDocumentBookmark deviceBookmark = mDeviceBookmarksList.get(position);

			DatabaseDeleteStatementManager.getInstance(mContext).deleteBookmark(mCustomerId,
                    mIssueId, deviceBookmark.getPage(), deviceBookmark.getTitle(), mIsUser);

			mDeviceBookmarksList.remove(position);

		}

	}

	@Override
	public int getCount() {

		if (mIsUser) {

			// A null result from the database is replaced by an empty list, so getItem and remove
			// never see null after the first count.
			if (mUserBookmarksList==null) {
				mUserBookmarksList = new ArrayList<UserDocumentBookmark>();
			}
			Log.d("BookmarkDialogListAdapter", "getCount - mUserBookmarksList.size() = "
					+ mUserBookmarksList.size());
			return mUserBookmarksList.size();

		}
		else {

			if (mDeviceBookmarksList==null) {
				mDeviceBookmarksList = new ArrayList<DeviceDocumentBookmark>();
			}

			Log.d("BookmarkDialogListAdapter", "getCount - mDeviceBookmarksList.size() = "
					+ mDeviceBookmarksList.size());
			return mDeviceBookmarksList.size();

		}

	}

	@Override
	public BookmarkListItem getItem(int position) {

		Log.d("BookmarkDialogListAdapter", "getItem - position = " + position);

		// A new item is built on every call from whichever list is active. Changing it does not
		// affect the stored bookmark.
		BookmarkListItem item = new BookmarkListItem();

		if (mIsUser) {

			UserDocumentBookmark userBookmark = mUserBookmarksList.get(position);
			item.title = userBookmark.getTitle();
			item.page = userBookmark.getPage();
		}
		else {
			DeviceDocumentBookmark deviceBookmark = mDeviceBookmarksList.get(position);
			item.title = deviceBookmark.getTitle();
			item.page = deviceBookmark.getPage();
		}
		return item;

	}

	@Override
	public long getItemId(int position) {

		return position;

	}

	/**
	 * Every row is inflated anew, so the ViewHolder warning is suppressed.
	 */
	@SuppressLint("ViewHolder")
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d("BookmarkDialogListAdapter", "getView - position = " + position);

		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View dialogListItemView = inflater.inflate(R.layout.reader_bookmarks_dialog_list_item,
				parent, false);

		TextView textViewTitle = (TextView) dialogListItemView.findViewById(R.id.title);
		TextView textViewDescription = (TextView) dialogListItemView.findViewById(R.id.description);

		BookmarkListItem item = getItem(position);
		Log.d("BookmarkDialogListAdapter", "getView - item.title = " + item.title);
		Log.d("BookmarkDialogListAdapter", "getView - item.page = " + item.page);
		Log.d("BookmarkDialogListAdapter", "getView - mIndexPageOffset = " + mIndexPageOffset);

		textViewTitle.setText(item.title);

		String bookmarkDialogViewTag = mContext.getResources().getString(R.string.reader_bookmarks_dialog_page);

        // mIndexPageOffset is unboxed, so it must not be null. Examples: offset 0 and page 5 give
        // 5; offset 2 and page 5 give 3; offset -1 and page 5 give 6; offset 5 and page 5 give an
        // empty line.
        if(mIndexPageOffset == 0) {
            textViewDescription.setText(bookmarkDialogViewTag + " " + item.page);
        } else if(mIndexPageOffset > 0 && mIndexPageOffset < item.page) {
            textViewDescription.setText(bookmarkDialogViewTag + " " + (item.page - mIndexPageOffset));
        } else if(mIndexPageOffset < 0) {
            textViewDescription.setText(bookmarkDialogViewTag + " " + (item.page - mIndexPageOffset));
        } else {
            // page Nummer - offset ist <=0 => leere Zeile
            textViewDescription.setText("");
        }

		return dialogListItemView;

	}

    /**
     * This Subclass represents the items of the bookmark
     *
     * Object contains page number and bookmark title
     */
	static class BookmarkListItem {
        /**
         * Title of bookmark
         */
		public String title;

        /**
         * Page number
         */
		public Integer page;

	}

}
