package com.evsalia.tabook.ui.listadapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsalia.tabook.R;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Adapter for the small_list view type. The item id is the position, so ids shift when elements
 * are inserted or removed.
 */
public class TitleSmallListAdapter extends BaseAdapter {

    private Activity mActivity;
    private List<TitleListElement>titleList;
    private LayoutInflater inflater;

    /**
     * The TitleSmallListAdapter is the BaseAdapter for the small_list view type. It is a list view, displaying the logo
     * and the publication name in the small_list view type.
     *
     * @param activity Activity, which is providing the context of the list.
     * @param titleList List of TitleListElements to be shown in the list view.
     */
    public TitleSmallListAdapter(Activity activity, List<TitleListElement> titleList) {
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
     * This holder is cached in the row's tag so that a recycled row reuses its view references
     * without looking them up again.
     */
    class TitleElement {
        public ImageView thumbnailImage;
        public TextView publicationTitle;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TitleElement titleElement;

        if (convertView == null) {
            // Inflating without a parent means the root element's layout_* attributes are ignored
            // for this row.
            convertView = inflater.inflate(R.layout.title_list_layout_small_list_item, null, false);
            // This is logged only when a new row is created, so recycled rows produce no log line.
            Log.d(this.getClass().getSimpleName(), "v = " + convertView);

            titleElement = new TitleElement();
            titleElement.thumbnailImage = (ImageView)convertView.findViewById(R.id.small_list_image_view);
            titleElement.publicationTitle = (TextView)convertView.findViewById(R.id.small_list_publicationname);

            convertView.setTag(titleElement);
        } else {
            titleElement = (TitleElement)convertView.getTag();
        }

        // The cover is loaded only when the issue has both a positive width and a positive height.
        // It is decoded at double those values, for example 120x160 becomes 240x320. The
        // placeholder stays in place while loading and replaces a failed load.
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

        titleElement.publicationTitle.setText(titleList.get(position).getmTitle().getName());

        return convertView;
    }
}
