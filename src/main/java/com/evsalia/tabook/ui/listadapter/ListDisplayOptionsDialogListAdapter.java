package com.evsalia.tabook.ui.listadapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsalia.tabook.R;

import java.util.List;

/**
 *
 *         Adapter to fill the display options list view on the dialog
 *         Contains one icon view for list item state and one textview for the option to display
 *
 */
public class ListDisplayOptionsDialogListAdapter extends BaseAdapter {

    /**
     * Position of the marked option. A value outside 0..count-1 marks no row.
     */
    private int mSelected;
	private List<String> mItemsList;
	private Context mContext;

	/**
	 * Constructor
	 *
     * @param context context used to inflate the list items
     * @param list options to display
     * @param selected position of the initially marked option
     */
    public ListDisplayOptionsDialogListAdapter(Context context, List<String> list, int selected) {

		this.mContext = context;
		this.mItemsList = list;
        this.mSelected = selected;
	}

	@Override
	public int getCount() {

		return mItemsList.size();

	}

	@Override
	public String getItem(int position) {

		return mItemsList.get(position);

	}

	@Override
	public long getItemId(int position) {

		return position;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d("ListDisplayOptionsDialogListAdapter", "getView");

		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A fresh view is inflated on every call and convertView is ignored, so each row always
		// reflects the current mSelected.
		View dialogListItemView = inflater.inflate(R.layout.display_options_dialog_list_item,
				parent, false);

		TextView dialogListItemTextView = (TextView) dialogListItemView.findViewById(R.id.title);
		ImageView dialogListItemImageView = (ImageView) dialogListItemView.findViewById(R.id.image);

		dialogListItemTextView.setText(getItem(position));

		if (mSelected == position) {
			dialogListItemImageView
					.setBackgroundResource(R.drawable.list_item_radio_button_state_selected);

		} else {
			dialogListItemImageView
					.setBackgroundResource(R.drawable.list_item_radio_button_state_not_selected);

		}

		return dialogListItemView;

	}

	/**
	 * Function to choose which option to be marked
	 * @param pos position of marked option in the view
     */
	public void setSelectedItem(int pos) {
		// Only stores the position. Rows change on the next getView, so the caller must call
		// notifyDataSetChanged.
		this.mSelected = pos;
	}

}
