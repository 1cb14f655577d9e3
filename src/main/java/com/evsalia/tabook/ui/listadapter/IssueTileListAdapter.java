package com.evsalia.tabook.ui.listadapter;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsalia.tabook.Interface.CustomerHasDocumentsInterface;
import com.evsalia.tabook.R;
import com.evsalia.tabook.communications.bgtasks.ZipDownloader;
import com.evsalia.tabook.device.DeviceInfo;
import com.evsalia.tabook.ui.dialogs.IssueActionDialog;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Properties;

/**
 *
 * This Adapter is for the tiles in GridView and ListView in different layouts
 * regarding the screen.
 *
 *         Adapter to create the list views in the publication list fragment
 *         Contains publication icon, name, teaser, progress bar, status icon
 *         and action menu
 *
 */
public class IssueTileListAdapter extends BaseAdapter {

	/**
	 * List of issues to display
	 */
	private List<CustomerHasDocumentsInterface> mIssueList;

    /**
     * Calling activity
     */
	private Activity mActivity;

    /**
     * Inflater to display on tiles and lists
     */
	private LayoutInflater mInflater;

	/**
	 * Device properties are read once, when the adapter is built. getView expects the key
	 * CST_MALL_LIBRARY_HAS_DESCRIPTION_IN_COVER to be present: "0" hides the teaser and any other
	 * value shows it.
	 */
	private Properties mProps;

	/**
	 * Constructor
	 *
     * @param activity calling activity
     * @param issueList list of publication issues to display
	 */
	public IssueTileListAdapter(Activity activity, List<CustomerHasDocumentsInterface> issueList) {
		this.mActivity = activity;
		this.mIssueList = issueList;
		mInflater = (LayoutInflater) mActivity.getApplicationContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		mProps = DeviceInfo.getProps();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so getItem and getView are never called for it.
		return (mIssueList != null ? mIssueList.size() : 0);
	}

	@Override
	public CustomerHasDocumentsInterface getItem(int position) {
		return mIssueList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View currentView, ViewGroup parent) {
		View currentConvertView = currentView;

		// reuse views
		CustomerHasDocumentsInterface userHasDoc = getItem(position);
		IssueElement element;

		Log.d(this.getClass().getSimpleName(), "Name =  "+ userHasDoc.getIssue().getIssueName());
		Log.d(this.getClass().getSimpleName(), "TitleSort =  " + userHasDoc.getIssue().getTitleSort());
		Log.d(this.getClass().getSimpleName(), "IssueSort =  " + userHasDoc.getIssue().getIssueSort());

		if (currentConvertView == null) {
			// create a new view if none can be reused
			element = new IssueElement();
			currentConvertView = mInflater.inflate(R.layout.issue_list_layout_tile_list_item, null, false);
			element.thumbnailImage = (ImageView) currentConvertView
					.findViewById(R.id.tile_list_image_view);
			element.publicationTitle = (TextView) currentConvertView
					.findViewById(R.id.tile_list_publicationname);
			element.teaserText = (TextView) currentConvertView.findViewById(R.id.tile_list_teaser);
			element.statusIcon = (ImageView) currentConvertView
					.findViewById(R.id.tile_list_publication_status_icon);
			element.actionMenu = (ImageView) currentConvertView
					.findViewById(R.id.tile_list_action_menu);

			element.pBarView = (LinearLayout) currentConvertView.findViewById(R.id.progress_bar);
			element.pBar = (ProgressBar) currentConvertView.findViewById(R.id.progress_bar_wheel);

			element.userHasDoc = userHasDoc;
			// The holder is stored as the tag, so recycled rows skip the findViewById lookups.
			currentConvertView.setTag(element);
		} else {

			// reuse the currentConvertView provided

			element = (IssueElement) currentConvertView.getTag();

			// The pBar needs to be reset here before setting the progress
			// from another download process that can actually be present here
			// wherever this instance of the getView function is called with a non-empty
			// currentConvertView
			// Otherwise reusing tiles could set progress from downloads that are still running
			// because the var pBar in the new (user)HasDocument element links to the
			// old pBar in the reused currentConvertView

			element.userHasDoc.setProgressBar(null);
			element.userHasDoc = userHasDoc;
			element.userHasDoc.setProgressBar(element.pBar);
		}

		// Hide or show teaser, based on customer specific setting.

		if (mProps.get("CST_MALL_LIBRARY_HAS_DESCRIPTION_IN_COVER").equals("0")) {
			element.teaserText.setVisibility(View.GONE);
		} else {
			element.teaserText.setVisibility(View.VISIBLE);
		}

		// Use Picasso in order to load the image cover in background
		// in bitmap format.
		if ((element.userHasDoc.getIssue().getCoverWidth() > 0)
				&& (element.userHasDoc.getIssue().getCoverHeight() > 0)) {

			// The cover is loaded only when both dimensions are positive. It is decoded at twice
			// the reported size, so a 150x200 cover becomes 300x400.
			Picasso.with(mActivity)
					.load(element.userHasDoc.getIssue().getCoverUrl())
					.placeholder(R.drawable.cover_placeholder)
					.error(R.drawable.cover_placeholder)
					.resize(element.userHasDoc.getIssue().getCoverWidth() * 2,
							element.userHasDoc.getIssue().getCoverHeight() * 2)
					.into(element.thumbnailImage);
		} else {
			// A recycled row drops the cover and any pending load of its earlier item.
			Picasso.with(mActivity).cancelRequest(element.thumbnailImage);
			element.thumbnailImage.setImageResource(R.drawable.cover_placeholder);
		}
		// Set the Textviews.

		element.publicationTitle.setText(mIssueList.get(position).getIssue().getIssueName());
		element.teaserText.setText(mIssueList.get(position).getIssue().getIssueTeaser());

		// The status icon and the action menu share one visibility value taken from the item.
		element.pBarView.setVisibility(userHasDoc.getProgressBarVisibility());
		element.statusIcon.setVisibility(userHasDoc.getMenuItemVisibility());
		element.actionMenu.setVisibility(userHasDoc.getMenuItemVisibility());

		// A pending update shows the refresh icon, otherwise the accept icon.
		if (userHasDoc.isHasUpdate()) {

			element.statusIcon.setImageResource(R.drawable.ic_action_refresh);

		} else {


			element.statusIcon.setImageResource(R.drawable.ic_action_accept);

		}

		// The position is stored on the view rather than captured, so the click reads the row the
		// view currently shows after recycling.
		element.actionMenu.setTag(position);
		element.actionMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// show Dialog Fragment

				FragmentTransaction transaction = mActivity.getFragmentManager().beginTransaction();
				// Any dialog already shown under the tag "dialog" is removed in the same
				// transaction, so only one action dialog is open at a time.
				Fragment prev = mActivity.getFragmentManager().findFragmentByTag("dialog");
				if (prev != null) {

					transaction.remove(prev);

				}
				// The dialog goes on the back stack, so Back dismisses it first.
				transaction.addToBackStack(null);
				IssueActionDialog dialog = new IssueActionDialog();

				Bundle args = new Bundle();
				args.putInt("issueId", mIssueList.get((Integer) v.getTag())
						.getIssue().getIssueId());
				args.putInt("titleId", mIssueList.get((Integer) v.getTag())
						.getIssue().getTitleId());
				args.putSerializable("zipDownloaderTask",
						ZipDownloader.ZipDownloaderTask.TILE_LIST_ADAPTER);

				dialog.setArguments(args);
				dialog.show(transaction, "dialog");

			}

		});

		// Set and update the progress bar
		element.pBar.setProgress(userHasDoc.getProgress());
		// The bar is registered after its current progress is set, so later download updates reach
		// this row.
		userHasDoc.setProgressBar(element.pBar);
		return currentConvertView;

	}

	/**
     * Intern class to arrange the views of one tile/list item element
     */
	class IssueElement {
		/**
		 * Holds the child views of one tile and the item currently bound to it.
		 */
		public ImageView actionMenu;
		public TextView publicationTitle;
		public TextView teaserText;
		public ImageView thumbnailImage;
		public ImageView statusIcon;
		public LinearLayout pBarView;
		public ProgressBar pBar;
		public CustomerHasDocumentsInterface userHasDoc;

	}

}
