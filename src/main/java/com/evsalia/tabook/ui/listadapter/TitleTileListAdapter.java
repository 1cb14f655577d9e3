/*
 * Feeds a tile list of titles, where each cell shows a cover from the element's Issue and the name
 * from its Title. Cells are recycled: the first inflation stores a TitleElement holder in the
 * view's tag, later calls reuse it, and Picasso loads the cover into the holder's image view.
 */
package com.evsalia.tabook.ui.listadapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsalia.tabook.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class TitleTileListAdapter extends BaseAdapter {

    private Activity mActivity;
    /**
     * The caller's list is kept by reference, not copied.
     */
    private List<TitleListElement>titleList;
    private LayoutInflater inflater;

    public TitleTileListAdapter(Activity activity, List<TitleListElement> titleList) {
        this.mActivity = activity;
        this.titleList = titleList;

        inflater = (LayoutInflater) this.mActivity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        return titleList.size();
    }

    @Override
    public TitleListElement getItem(int position) {
        return titleList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Holds the child views of one cell so that a recycled cell skips findViewById.
     */
    class TitleElement {
        public ImageView thumbnailImage;
        public TextView publicationTitle;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TitleElement titleElement;

        if (convertView == null) {
            // Inflated without a parent, so the layout_ attributes on the item layout's root are
            // not resolved against the grid.
            convertView = inflater.inflate(R.layout.title_list_layout_tile_list_element, null, false);

            titleElement = new TitleElement();
            titleElement.thumbnailImage = (ImageView)convertView.findViewById(R.id.tile_list_image_view);
            titleElement.publicationTitle = (TextView)convertView.findViewById(R.id.tile_list_publicationname);

            convertView.setTag(titleElement);
        } else {
            titleElement = (TitleElement)convertView.getTag();
        }

        // A cover is loaded only when both stored dimensions are positive, and it is resized to
        // twice each, so 150 by 200 becomes 300 by 400. The placeholder shows while the cover
        // loads and if loading fails.
        if (getItem(position).getmIssue().getCoverWidth() > 0 && getItem(position).getmIssue().getCoverHeight() > 0) {
            Picasso.with(this.mActivity)
                    .load(getItem(position).getmIssue()
                            .getCoverUrl())
                    .placeholder(R.drawable.cover_placeholder)
                    .error(R.drawable.cover_placeholder)
                    .resize(getItem(position).getmIssue().getCoverWidth()*2, getItem(position).getmIssue().getCoverHeight()*2)
                    .into(titleElement.thumbnailImage);
        } else {
            // A recycled row drops the cover and any pending load of its earlier item.
            Picasso.with(this.mActivity).cancelRequest(titleElement.thumbnailImage);
            titleElement.thumbnailImage.setImageResource(R.drawable.cover_placeholder);
        }

        // The name is set on every call, recycled cells included, so no name from an earlier
        // position remains.
        titleElement.publicationTitle.setText(titleList.get(position).getmTitle().getName());

        return convertView;
    }
}
