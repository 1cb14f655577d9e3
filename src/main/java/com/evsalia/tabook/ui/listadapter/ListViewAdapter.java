package com.evsalia.tabook.ui.listadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evsalia.tabook.R;

/**
 *
 * Custom Adapter for the list view displayed in the navigation drawer
 *
 */
public class ListViewAdapter extends ArrayAdapter<NavigationDrawerListViewItemModel> {

	public ListViewAdapter(Context context) {
		// Resource 0, because getView inflates its own layouts and never uses the default view.
		super(context, 0);
	}

    /**
     * Function to add list item object to the list as header
     *
     * @param title title displayed in list item
     */
	public void addHeader(String title) {
		// An icon id of -1 marks a header with no icon.
		this.add(new NavigationDrawerListViewItemModel(title, -1, true, false));
	}

    /**
     * Function to add list item object to the list as item
     *
     * @param title title displayed in list item
     * @param iconId corresponding to the item in list
     */
	public void addItem(String title, int iconId) {
		this.add(new NavigationDrawerListViewItemModel(title, iconId, false, false));
	}

    /**
     * Function to add list item object to the list as item
     *
     * @param item list object to add to the list view
     */
	public void addItem(NavigationDrawerListViewItemModel item) {
		this.add(item);
	}

	@Override
	public int getItemViewType(int position) {
		// Headers are type 0 and items are type 1. Both must stay below getViewTypeCount, so a
		// header view is only ever recycled for a header.
		return this.getItem(position).isHeader() ? 0 : 1;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers cannot be clicked or selected.
		return !this.getItem(position).isHeader();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NavigationDrawerListViewItemModel item = this.getItem(position);
		ViewHolder viewHolder = null;

		if (convertView == null) {

			// check list item regarding the case of object instance type
			int resId = (item.isHeader() ? R.layout.navigation_drawer_list_header
					: R.layout.navigation_drawer_list_item);

			// inflate the corresponding view
			convertView = LayoutInflater.from(getContext()).inflate(resId, null);

			// set tag so I don't need to findViewById every time

			TextView text_view = (TextView) convertView.findViewById(R.id.drawer_item_textbox);

			// header does not have icon
			if (item.getIconId() != -1) {
				// A recycled view gets its item's icon again below, with the title.
				text_view.setCompoundDrawablesWithIntrinsicBounds(item.getIconId(), 0, 0, 0);

			}

			// create instance of viewholder with list item textview
			// and store it
			// to the tag

			viewHolder = new ViewHolder(text_view);

			convertView.setTag(viewHolder);

		}

		// set the list item elements

		// retrieve the viewholder from tag
		if (convertView != null) {

			Object tag = convertView.getTag();

			// The type check yields a null holder for a view with any other tag, and the text is
			// then left unset.
			if (tag instanceof ViewHolder) {

				viewHolder = (ViewHolder) tag;
			}
		}

		// set the content according to item
		if (item != null && viewHolder != null && viewHolder.textHolder != null) {

			viewHolder.textHolder.setText(item.getTitle());
			viewHolder.textHolder.setCompoundDrawablesWithIntrinsicBounds(item.getIconId() != -1 ? item.getIconId() : 0, 0, 0, 0);
		}

		return convertView;

	}

	@Override
	public int getViewTypeCount() {
		// Must match the two values returned by getItemViewType.
		return 2;
	}

    /**
     * Subclass to easily retrieve the views of a list item representing the navigation drawer item elements
     *
     * Viewholder pattern in order to avoid calling findViewById everytime we use a view
     */
    public static class ViewHolder {
        public final TextView textHolder;

        public ViewHolder(TextView textView) {
            this.textHolder = textView;
        }
    }
}
