/*
 * Binds the related-issue list of a PublicationDetailActivity into recycled rows showing cover,
 * name, teaser, status icon, download progress and an action menu. Each row keeps an IssueElement
 * holder in its tag. The holder also records which item currently owns the row's ProgressBar, so
 * on reuse the previous item is detached before the new item takes the bar, and download progress
 * reaches only the row showing that item. Tapping the action menu opens an IssueActionDialog for
 * the row's issue, replacing any fragment tagged "dialog".
 */
package com.evsalia.tabook.ui.listadapter;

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
import com.evsalia.tabook.PublicationDetailActivity;
import com.evsalia.tabook.R;
import com.evsalia.tabook.communications.bgtasks.ZipDownloader;
import com.evsalia.tabook.ui.dialogs.IssueActionDialog;
import com.squareup.picasso.Picasso;

import java.util.List;

public class RelatedIssueSmallListAdapter extends BaseAdapter {

    private PublicationDetailActivity mActivity;
    private List<CustomerHasDocumentsInterface> mIssueList;
    private LayoutInflater mInflater;
    private int mLayoutId;

    public RelatedIssueSmallListAdapter(PublicationDetailActivity activity,
            List<CustomerHasDocumentsInterface> list, int layoutId) {
        mActivity = activity;
        mIssueList = list;
        mLayoutId = layoutId;
        // Inflater is taken from the application context once and reused for every new row.
        mInflater = (LayoutInflater) mActivity.getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mIssueList.size();
    }

    @Override
    public CustomerHasDocumentsInterface getItem(int position) {
        return mIssueList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IssueElement elem;
        CustomerHasDocumentsInterface item = getItem(position);
        if (convertView == null) {
            elem = new IssueElement();
            // Inflated with a null root, so the layout's root layout parameters are not applied
            // from a parent here.
            convertView = mInflater.inflate(mLayoutId, null, false);
            elem.thumbnailImage = (ImageView) convertView.findViewById(R.id.small_list_image_view);
            elem.publicationTitle = (TextView) convertView.findViewById(R.id.small_list_publicationname);
            elem.teaserText = (TextView) convertView.findViewById(R.id.small_list_teaser);
            elem.statusIcon = (ImageView) convertView.findViewById(R.id.small_list_publication_status_icon);
            elem.actionMenu = (ImageView) convertView.findViewById(R.id.small_list_action_menu);
            elem.pBarView = (LinearLayout) convertView.findViewById(R.id.progress_bar);
            elem.pBar = (ProgressBar) convertView.findViewById(R.id.progress_bar_wheel);
            // New row: the item is recorded as owner; it receives the bar at the end of this
            // method, as on the reuse path.
            elem.userHasDoc = item;
            convertView.setTag(elem);
        } else {
            elem = (IssueElement) convertView.getTag();
            // Reused row: detach the bar from the item it last showed, so that item's later
            // progress updates do not draw into a row now showing another issue.
            elem.userHasDoc.setProgressBar(null);
            elem.userHasDoc = item;
            elem.userHasDoc.setProgressBar(elem.pBar);
        }

        // set cover
        if ((elem.userHasDoc.getIssue().getCoverWidth() > 0)
        	&& (elem.userHasDoc.getIssue().getCoverHeight() > 0)) {
        	// A cover is loaded only when both stored dimensions are positive, and it is resized
        	// to twice those dimensions; for example, 150×200 is requested as 300×400. The
        	// placeholder shows while loading and on error.
        	Picasso.with(this.mActivity)
                    .load(elem.userHasDoc.getIssue().getCoverUrl())
                    .placeholder(R.drawable.cover_placeholder)
                    .error(R.drawable.cover_placeholder)
                    .resize(
                            elem.userHasDoc.getIssue().getCoverWidth()*2,
                            elem.userHasDoc.getIssue().getCoverHeight()*2)
                    .into(elem.thumbnailImage);
        } else {
        	// A recycled row drops the cover and any pending load of its earlier item.
        	Picasso.with(this.mActivity).cancelRequest(elem.thumbnailImage);
        	elem.thumbnailImage.setImageResource(R.drawable.cover_placeholder);
        }

        elem.publicationTitle.setText(mIssueList.get(position).getIssue().getIssueName());
        elem.teaserText.setText(mIssueList.get(position).getIssue().getIssueTeaser());
        // set visibility of ProgressBar, status icon and ActionMenu
        elem.pBarView.setVisibility(item.getProgressBarVisibility());
        elem.statusIcon.setVisibility(item.getMenuItemVisibility());
        elem.actionMenu.setVisibility(item.getMenuItemVisibility());

        // set the status icon
        if (item != null) {
            // An issue with a pending update gets the refresh icon; every other issue gets the
            // accept icon.
            if (item.isHasUpdate()) {
                Log.d(this.getClass().getSimpleName(), "position = " + position + " title = "
                                + mIssueList.get(position).getIssue().getIssueName() + " - update");
                elem.statusIcon.setImageResource(R.drawable.ic_action_refresh);
            } else {
                Log.d(this.getClass().getSimpleName(), "position = " + position + "title = "
                                + mIssueList.get(position).getIssue().getIssueName());
                elem.statusIcon.setImageResource(R.drawable.ic_action_accept);
            }
        }
        // The position goes into the tag, which each bind overwrites. The click handler reads it
        // at click time, so a reused row opens the dialog for the issue it currently shows.
        elem.actionMenu.setTag(position);
        elem.actionMenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Any existing fragment tagged "dialog" is removed in the same transaction, and
                // the transaction is added to the back stack so Back closes the new dialog.
                FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
                Fragment prev = mActivity.getFragmentManager().findFragmentByTag(
                                "dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                // get issue id to commit in arguments
                Bundle args = new Bundle();
                args.putInt("issueId", mIssueList.get((Integer) view.getTag()).getIssue()
                                .getIssueId());
                args.putInt("titleId", mIssueList.get((Integer) view.getTag()).getIssue()
                                .getTitleId());
                // Tells the dialog that its download request comes from the related-issues list.
                args.putSerializable("zipDownloaderTask",
                                ZipDownloader.ZipDownloaderTask.RELATED_ISSUES_LIST);

                // create the dialog
                IssueActionDialog issueActionDialog = new IssueActionDialog();
                issueActionDialog.setArguments(args);
                issueActionDialog.setPublicationDetailView(mActivity);
                issueActionDialog.show(ft, "dialog");
            }
        });
        // The current progress is applied first and the bar is registered afterwards, so the row
        // shows the right value before any further updates arrive.
        elem.pBar.setProgress(item.getProgress());
        item.setProgressBar(elem.pBar);
        return convertView;
    }

    /**
     * Row view holder, kept as the row's tag and reused with the row.
     */
    class IssueElement {

        public ImageView thumbnailImage; // The Cover
        public TextView publicationTitle; // Issue Name
        public TextView teaserText; // Issue Teaser
        public ImageView statusIcon; // The status Icon
        public ImageView actionMenu;
        public LinearLayout pBarView; // The ProgressBar as a LinearLayout
        public ProgressBar pBar; // The Bar to show download progress
        /**
         * Item currently bound to this row, and the one holding pBar; it is replaced on every
         * bind.
         */
        public CustomerHasDocumentsInterface userHasDoc; // The reference to the
                                                         // CustomerHasDocument
    }
}
