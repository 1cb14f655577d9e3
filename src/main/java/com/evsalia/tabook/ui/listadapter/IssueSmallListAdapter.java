/*
 * Binds a list of CustomerHasDocumentsInterface items to compact rows showing cover, title,
 * teaser, status icon, action menu and progress bar. Row views are recycled through an
 * IssueElement holder kept in the view tag. Each item is given the ProgressBar of the row that
 * displays it and gives it up when the row is reused, so progress updates land only on the visible
 * row. The action menu opens IssueActionDialog with the issue and title ids and the
 * SMALL_LIST_ADAPTER marker.
 */
package com.evsalia.tabook.ui.listadapter;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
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
import com.evsalia.tabook.ui.dialogs.IssueActionDialog;
import com.squareup.picasso.Picasso;

import java.util.List;

public class IssueSmallListAdapter extends BaseAdapter {
    private Activity mActivity;
    private List<CustomerHasDocumentsInterface> mIssueList;
    private LayoutInflater inflater;

    public IssueSmallListAdapter(Activity activity, List<CustomerHasDocumentsInterface> list, int resourceView) {
        mActivity = activity;
        mIssueList = list;
        inflater = (LayoutInflater) mActivity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        // A null list counts as empty, but getItem and getView still expect a list.
        return mIssueList != null ? mIssueList.size() : 0;
    }

    @Override
    public CustomerHasDocumentsInterface getItem(int position) {
        return mIssueList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when items move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CustomerHasDocumentsInterface userHasDocument = getItem(position);
        IssueElement holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.issue_list_layout_small_list_item, null, false);

            holder = new IssueElement();
            holder.thumbnailImage = (ImageView) convertView.findViewById(R.id.small_list_image_view);
            holder.publicationTitle = (TextView) convertView.findViewById(R.id.small_list_publicationname);
            holder.teaserText = (TextView) convertView.findViewById(R.id.small_list_teaser);
            holder.statusIcon = (ImageView) convertView.findViewById(R.id.small_list_publication_status_icon);
            holder.actionMenu = (ImageView) convertView.findViewById(R.id.small_list_action_menu);
            holder.pBarView = (LinearLayout) convertView.findViewById(R.id.progress_bar);
            holder.pBar = (ProgressBar) convertView.findViewById(R.id.progress_bar_wheel);
            holder.userHasDoc = userHasDocument;

            convertView.setTag(holder);
        } else {
            // The reused row's previous item releases the bar first, or its download would keep
            // updating a row that now shows another issue.
            holder = (IssueElement) convertView.getTag();
            // Remove the binding of the row to this progress bar
            holder.userHasDoc.setProgressBar(null);
            holder.userHasDoc = userHasDocument;
            // Regenerate the progress bar for the new row
            holder.userHasDoc.setProgressBar(holder.pBar);
        }

        //Fetch image from the picasso Library and show it inside the thumbnail image View
        if (holder.userHasDoc.getIssue().getCoverWidth() > 0 && holder.userHasDoc.getIssue().getCoverHeight() > 0) {
            // Covers load at twice their stated size. For example, a 100x140 cover loads at
            // 200x280.
            Picasso.with(mActivity)
                    .load(holder.userHasDoc.getIssue().getCoverUrl())
                    .placeholder(R.drawable.cover_placeholder)
                    .error(R.drawable.cover_placeholder)
                    .resize(holder.userHasDoc.getIssue().getCoverWidth() * 2, holder.userHasDoc.getIssue().getCoverHeight() * 2)
                    .into(holder.thumbnailImage);
        } else {
            // A recycled row drops the cover and any pending load of its earlier item.
            Picasso.with(mActivity).cancelRequest(holder.thumbnailImage);
            holder.thumbnailImage.setImageResource(R.drawable.cover_placeholder);
        }
        holder.publicationTitle.setText(mIssueList.get(position).getIssue().getIssueName());
        holder.teaserText.setText(mIssueList.get(position).getIssue().getIssueTeaser());

        // The visibility of the progress area, status icon and menu follows the item's state, so
        // recycled rows do not keep the earlier item's settings.
        holder.pBarView.setVisibility(userHasDocument.getProgressBarVisibility());
        holder.statusIcon.setVisibility(userHasDocument.getMenuItemVisibility());
        holder.actionMenu.setVisibility(userHasDocument.getMenuItemVisibility());

        // A pending update shows the refresh icon, and otherwise the accept icon.
        if (userHasDocument.isHasUpdate()) {
            holder.statusIcon.setImageResource(R.drawable.ic_action_refresh);
        } else {
            holder.statusIcon.setImageResource(R.drawable.ic_action_accept);
        }

        // The position is stored on each bind and read when clicked, so a recycled row acts on the
        // item it currently shows.
        holder.actionMenu.setTag(position);
        holder.actionMenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
                // Any earlier dialog tagged "dialog" is removed so only one appears, and the back
                // stack entry lets Back undo it.
                Fragment prev = mActivity.getFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                // Creating a Bundle Object
                Bundle gatherValues = new Bundle();
                gatherValues.putInt("issueId", mIssueList.get((Integer) v.getTag()).getIssue().getIssueId());
                gatherValues.putInt("titleId", mIssueList.get((Integer) v.getTag()).getIssue().getTitleId());
                // The marker tells the dialog and download task that this compact list started the
                // action.
                gatherValues.putSerializable("zipDownloaderTask", ZipDownloader.ZipDownloaderTask.SMALL_LIST_ADAPTER);

                // Create and show the dialog.
                IssueActionDialog newFragment = new IssueActionDialog();
                newFragment.setArguments(gatherValues);
                newFragment.show(ft, "dialog");

            }
        });
        // The bar is set from the item's saved progress before the item is bound to it.
        holder.pBar.setProgress(userHasDocument.getProgress());

        // This also binds freshly inflated rows, which do not pass through the recycling branch.
        userHasDocument.setProgressBar(holder.pBar);
        return convertView;
    }

    /**
     * Holds a compact row's child views and its current item between binds.
     */
    class IssueElement {
        public ImageView thumbnailImage;
        public ImageView statusIcon;
        public ImageView actionMenu;
        public TextView publicationTitle;
        public TextView teaserText;
        public LinearLayout pBarView;
        public ProgressBar pBar;
        public CustomerHasDocumentsInterface userHasDoc;
    }
}
