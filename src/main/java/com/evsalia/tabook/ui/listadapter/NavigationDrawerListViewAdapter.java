package com.evsalia.tabook.ui.listadapter;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsalia.tabook.R;

/**
 *
 * Custom Adapter for the list view displayed in the navigation drawer
 *
 */
public class NavigationDrawerListViewAdapter extends ArrayAdapter<NavigationDrawerListViewItemModel> {

	/**
	 * Calling activity
	 */
	private Activity mActivity;

	public NavigationDrawerListViewAdapter(Activity activity) {
		super(activity, 0);
		mActivity = activity;
	}

    /**
     * Function to add list item object to the list as header
     *
     * @param title title displayed in list item
     */
	public void addHeader(String title) {
		// Headers are never created selected.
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
		return this.getItem(position).isHeader() ? 0 : 1;
	}

	@Override
	public boolean isEnabled(int position) {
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

			// The icon view is set and shown only for items with an icon id other than -1.
			ImageView image_view = (ImageView) convertView.findViewById(R.id.icon);

			// header does not have icon
			if (item.getIconId()!=-1) {

				// Trick to use a Drawableimage XML resource
				// and to apply colored filter

				Drawable icon = mActivity.getResources().getDrawable(item.getIconId());
				// MULTIPLY tints the drawable with the active color.
				icon.setColorFilter(
						mActivity.getResources().getColor(
								R.color.navigation_drawer_list_icon_active_color),
						PorterDuff.Mode.MULTIPLY);
				// The tag lets the selection code below find the icon. Rows without an icon get no
				// tag, so the lookup returns null and tinting is skipped.
				image_view.setTag("icon");
				image_view.setImageDrawable(icon);
				image_view.setVisibility(View.VISIBLE);

			}

			TextView text_view = (TextView) convertView.findViewById(R.id.drawer_item_textbox);

			// views are looked up later by their tags
			text_view.setTag("title");

			// Rows are found by their "title" and "icon" view tags instead of a holder, so the row
			// tag stays null.
			convertView.setTag(null);

		}
		else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		((TextView) convertView.findViewWithTag("title")).setText(item.getTitle());
		
		// Selected rows get the selected background and the active tint, others get the plain
		// background and the inactive tint. Both are set on every call, so recycled views follow
		// the current selection.
		if (item.ismIsSelected()) {

			convertView
					.setBackgroundResource(R.drawable.navigation_drawer_list_item_background_selected_color);
			ImageView icon = ((ImageView) convertView.findViewWithTag("icon"));
			if (icon != null) {

				Drawable iconImage = mActivity.getResources().getDrawable(item.getIconId());

				if (R.color.navigation_drawer_list_icon_active_color > 0) {
				iconImage.setColorFilter(
						mActivity.getResources().getColor(
								R.color.navigation_drawer_list_icon_active_color),
						PorterDuff.Mode.MULTIPLY);}

				icon.setImageDrawable(iconImage);
			}

		}
		else {

			convertView
					.setBackgroundResource(R.drawable.navigation_drawer_list_item_background_color);
			ImageView icon = ((ImageView) convertView.findViewWithTag("icon"));
			if (icon != null) {

				Drawable iconImage = mActivity.getResources().getDrawable(item.getIconId());
				iconImage.setColorFilter(
						mActivity.getResources().getColor(
								R.color.navigation_drawer_list_icon_inactive_color),
						PorterDuff.Mode.MULTIPLY);
				icon.setImageDrawable(iconImage);
			}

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
