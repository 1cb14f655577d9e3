/*
 * Builds a flat list of index entries for the reader's index dialog and draws each one as a row.
 * The constructor picks one of three modes: when there are no rubrics and no articles it makes one
 * entry per document page; when rubrics exist it adds each rubric followed by the articles whose
 * page range fits inside it; otherwise it lists the articles alone. getView repeats the empty-list
 * check to choose between a one-line layout and a title-plus-description layout, and subtracts the
 * index page offset from the shown page number. getPage maps a tapped row back to its stored page,
 * without the offset.
 */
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
import com.evsalia.tabook.pdftron.reader.Article;
import com.evsalia.tabook.pdftron.reader.Rubric;

import java.util.LinkedList;

/**
 * list adapter for reader index dialog
 */
public class ReaderIndexDialogListAdapter extends BaseAdapter {

    private Context mContext;
    private LinkedList<Article> mArticles;
    private LinkedList<Rubric> mRubrics;
    /**
     * Subtracted from the stored page only when building the row text; a null argument in the
     * constructor becomes 0.
     */
    private Integer mIndexPageOffset;
    /**
     * Filled only in the constructor, so getCount and getItem reflect the rubrics and articles as
     * they were at construction.
     */
    private LinkedList<IndexListItem> mIndexList;

    public ReaderIndexDialogListAdapter(Context context, LinkedList<Article> articles, LinkedList<Rubric> rubrics, Integer documentPageCount, Integer indexPageOffset) {
        this.mContext = context;
        this.mArticles = articles;
        this.mRubrics = rubrics;
        this.mIndexList = new LinkedList<IndexListItem>();
        this.mIndexPageOffset = indexPageOffset != null ? indexPageOffset : 0;
        // Page mode: documentPageCount is unboxed by the loop, so it must not be null here. For 3
        // pages this yields entries with pages 1, 2 and 3; their "Page n" titles are not shown,
        // because getView builds the one-line text from a string resource.
        if (mRubrics.size() <= 0 && mArticles.size() <= 0) {
            Log.d("ReaderIndexDialogListAdapter", "show page numbers");
            for (int loopCount = 0; loopCount < documentPageCount; loopCount++) {
                IndexListItem indexListItem = new IndexListItem();
                indexListItem.title = "Page " +
                    String.valueOf(loopCount + 1);
                indexListItem.page = (loopCount + 1);
                this.mIndexList.add(indexListItem);
            }
        } else {
            if (mRubrics.size() > 0) {
                Log.d("ReaderIndexDialogListAdapter", "show rubrics & articles ");
                for (Rubric rubric : mRubrics) {
                    Log.d("ReaderIndexDialogListAdapter", "rubric: " + rubric);
                    IndexListItem indexListItem = new IndexListItem();
                    indexListItem.title = rubric.getName();
                    indexListItem.page = rubric.getStart_page();
                    mIndexList.add(indexListItem);

                    // An article is listed under a rubric only when its whole range lies within
                    // the rubric's inclusive bounds. An article crossing a rubric boundary appears
                    // under no rubric, and one inside several overlapping rubrics appears under
                    // each. Articles keep their list order within every rubric.
                    Integer rubricStartPage = rubric.getStart_page();
                    Integer rubricEndPage = rubric.getEnd_page();
                    for (Article article : mArticles) {
                        Log.d("ReaderIndexDialogListAdapter", "article: " + article);
                        Integer articleStartPage = article.getStart_page();
                        Integer articleEndPage = article.getEnd_page();
                        // Example: for rubric pages 5–10, an article on 7–9 is added and one on
                        // 9–12 is skipped. Both comparisons unbox the Integers, so a null start or
                        // end page throws.
                        if (articleStartPage >= rubricStartPage && articleEndPage <= rubricEndPage) {
                            indexListItem = new IndexListItem();
                            indexListItem.title = article.getName();
                            indexListItem.page = article.getStart_page();
                            mIndexList.add(indexListItem);
                        }
                    }
                }
            } else {
                // No rubrics but some articles: each article becomes an entry in list order, at
                // its start page.
                Log.d("ReaderIndexDialogListAdapter", "show articles");
                for (Article article : mArticles) {
                    Log.d("ReaderIndexDialogListAdapter", "article: " + article);
                    IndexListItem indexListItem = new IndexListItem();
                    indexListItem.title = article.getName();
                    indexListItem.page = article.getStart_page();
                    mIndexList.add(indexListItem);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return mIndexList.size();
    }

    @Override
    public IndexListItem getItem(int position) {
        return mIndexList.get(position);
    }

    /**
     * Returns the stored page, which is not shifted by mIndexPageOffset, so it can be used to
     * navigate directly.
     */
    public int getPage(int anPosition) {
        return getItem(anPosition).page;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d("ReaderIndexDialogListAdapter", "getView");
        IndexListItem indexListItem = mIndexList.get(position);
        View view;
        // The same test as in the constructor picks the layout; each call inflates a fresh row and
        // ignores convertView.
        if (mRubrics.size() <= 0 && mArticles.size() <= 0) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.reader_index_dialog_list_item_single, parent, false); // inflate the layout
            TextView mTitle = (TextView) view.findViewById(R.id.title);
            String title = null;
            // Offset 0 shows the page unchanged. A positive offset shifts only pages above it:
            // with offset 2, page 5 shows "3", while pages 1 and 2 show the label with no number.
            // A negative offset is always subtracted: with -4, page 1 shows "5".
            if (mIndexPageOffset == 0) {
                title = mContext.getResources().getString(R.string.reader_index_dialog_page) + " " + indexListItem.page;
            } else {
                if (mIndexPageOffset > 0 && mIndexPageOffset < indexListItem.page) {
                    title = mContext.getResources().getString(R.string.reader_index_dialog_page) + " " + (indexListItem.page - mIndexPageOffset);
                } else if (mIndexPageOffset < 0) {
                    title = mContext.getResources().getString(R.string.reader_index_dialog_page) + " " + (indexListItem.page - mIndexPageOffset);
                } else {
                    title = mContext.getResources().getString(R.string.reader_index_dialog_page);
                }
            }
            mTitle.setText(title);
        } else {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.reader_index_dialog_list_item, parent, false); // inflate the layout
            TextView mTitle = (TextView) view.findViewById(R.id.title);
            TextView mDescription = (TextView) view.findViewById(R.id.description);
            mTitle.setText(indexListItem.title);
            String description = null;
            // Same offset rules as the page mode, except that a page at or below a positive offset
            // gets an empty description instead of the bare label.
            if (mIndexPageOffset == 0) {
                description = mContext.getResources().getString(R.string.reader_index_dialog_page) + " " + indexListItem.page;
            } else {
                if (mIndexPageOffset > 0 && mIndexPageOffset < indexListItem.page) {
                    description = mContext.getResources().getString(R.string.reader_index_dialog_page) + " " + (indexListItem.page - mIndexPageOffset);
                } else if (mIndexPageOffset < 0) {
                    description = mContext.getResources().getString(R.string.reader_index_dialog_page) + " " + (indexListItem.page - mIndexPageOffset);
                } else {
                    description = "";
                }
            }
            mDescription.setText(description);
        }
        return view;
    }

    /**
     * class contains information for each index entry (title & page number)
     */
    static class IndexListItem {

        public String title;
        /**
         * Page of the entry as stored: 1-based in page mode, or the rubric or article start page
         * otherwise.
         */
        public Integer page;
    }

}
