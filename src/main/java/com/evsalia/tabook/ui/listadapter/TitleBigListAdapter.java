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

/**
 * Adapter for the big_list view type. The item id is simply the position, so ids are not stable
 * when the list changes.
 */
public class TitleBigListAdapter extends BaseAdapter {

    private Activity mActivity;
    private List<TitleListElement>titleList;
    private LayoutInflater inflater;

    /**
     * The TitleBigListAdapter is the BaseAdapter for the big_list view type. It is a list view, displaying the logo,
     * the publication name and a short description in the big_list view type.
     *
     * @param activity Activity, which is providing the context of the list.
     * @param titleList List of TitleListElements to be shown in the list view.
     */
    public TitleBigListAdapter(Activity activity, List<TitleListElement> titleList) {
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
     * This holder is stored in the row's tag so that recycled rows skip the findViewById lookups.
     */
    class TitleElement {
        public ImageView thumbnailImage;
        public TextView publicationTitle;
        public TextView descriptionText;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TitleElement titleElement;

        if (convertView == null) {
            // The row is inflated without a parent, so the layout_* attributes on the layout's
            // root element are not applied.
            convertView = inflater.inflate(R.layout.title_list_layout_big_list_item, null, false);

            titleElement = new TitleElement();
            titleElement.thumbnailImage = (ImageView)convertView.findViewById(R.id.big_list_image_view);
            titleElement.publicationTitle = (TextView)convertView.findViewById(R.id.big_list_publicationname);
            titleElement.descriptionText = (TextView)convertView.findViewById(R.id.big_list_descrption_text);

            convertView.setTag(titleElement);
        } else {
            titleElement = (TitleElement)convertView.getTag();
        }

        // A cover is requested only when both stored dimensions are positive. Otherwise no load
        // starts for this row. The image is decoded at twice the stored size, for example 150x200
        // becomes 300x400. Any failure shows the placeholder instead.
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

        // getmTitle() must not be null for any element in the list.
        titleElement.publicationTitle.setText(titleList.get(position).getmTitle().getName());
        titleElement.descriptionText.setText(titleList.get(position).getmTitle().getDescription());

        return convertView;
    }
}
