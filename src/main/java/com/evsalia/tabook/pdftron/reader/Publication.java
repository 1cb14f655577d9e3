/*
 * Loads one issue's configuration from its folder on disk and holds it for the reader. The
 * constructor locates the folder, and readFromConfiguration parses the emagic.mif JSON into
 * rubrics, articles, enrichments and general issue data. It then groups the enrichments into Page
 * objects keyed by page number. GetMergedEnrichment turns each additional_content entry, paired
 * with its matching entry from actions, into a typed enrichment. After construction, getPage
 * reuses pages in the same map or adds new ones to it, and the current page is plain state set and
 * read by callers.
 */
package com.evsalia.tabook.pdftron.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.evsalia.tabook.pdftron.reader.enrichments.Anchor;
import com.evsalia.tabook.pdftron.reader.enrichments.Audio;
import com.evsalia.tabook.pdftron.reader.enrichments.Comment;
import com.evsalia.tabook.pdftron.reader.enrichments.EnrichmentAbstract;
import com.evsalia.tabook.pdftron.reader.enrichments.Link;
import com.evsalia.tabook.pdftron.reader.enrichments.Mail;
import com.evsalia.tabook.pdftron.reader.enrichments.Map;
import com.evsalia.tabook.pdftron.reader.enrichments.Page;
import com.evsalia.tabook.pdftron.reader.enrichments.Pdf;
import com.evsalia.tabook.pdftron.reader.enrichments.Picture;
import com.evsalia.tabook.pdftron.reader.enrichments.Video;
import com.evsalia.tabook.persistence.FolderStructureHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Publication implements Cloneable {

    /**
     * Stays null if the folder lookup in the constructor throws, because readFromConfiguration
     * then never runs. Otherwise it is built at the end of that method and later extended by
     * getPage.
     */
    private HashMap<Integer, Page> mPages;
    private File mPdf;

    private LinkedList<Article> mArticles = new LinkedList<Article>();
    private LinkedList<Rubric> mRubrics = new LinkedList<Rubric>();
    private LinkedList<EnrichmentAbstract> mEnrichments = new LinkedList<EnrichmentAbstract>();

    private Integer mIssue_id;
    private Integer mTitle_id;
    private Integer mIndex_start;

    private String mTitle_name;
    private String mIssue_name;

    private Integer mSinglepage_count;
    private Integer mDoublepage_count;
    private String mOrientation;
    private boolean mIsPresentationMode;
    private boolean mIsControlElementsHiddenInReadingMode;

    private Integer mWidth;
    private Integer mHeight;

    private Integer mUpdate_ts;

    private File mPublication_directory;

    private int mCurrentPage;

    /**
     * Initialize the Publication
     *
     * @param ctx
     * @param issue_id Integer
     * @param title_id Integer
     */
    public Publication(Context ctx, Integer issue_id, Integer title_id) {

        Log.d("Publication", "constructor");
        // Hole die Seiten für die neue Publikation
        this.mIssue_id = issue_id;
        this.mTitle_id = title_id;

        Log.d("Publication", "load - issue_id = " + issue_id + " title_id = " + title_id);

        // A failure to resolve the folder is only logged. The object then keeps the passed ids,
        // and every other field stays at its default, with mPages null.
        try {
            File folder = FolderStructureHelper.getInstance().getPublicationsDirectory(ctx, title_id.toString(), issue_id.toString());
            // Overwrites mIssue_id and mTitle_id with the values from the file when parsing gets
            // that far.
            readFromConfiguration(folder);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shallow copy of the current publication
     */
    @Override
    public Object clone() throws CloneNotSupportedException {

        // super.clone copies field references only, so the clone shares the same pages map, lists
        // and File objects. getPage on either copy adds to the shared map.
        Publication cloned = (Publication) super.clone();

        return cloned;
    }

    /**
     * Return a pages HashMap<> with position and page object
     *
     * @return HashMap<Integer, Page>
     */
    public HashMap<Integer, Page> getPages() {
        return mPages;
    }


    public void setIndexStart(Integer start) {
        mIndex_start = start;
    }

    // Getter und Setter für lokale Variablen
    public Integer getIssue_id() {
        return mIssue_id;
    }

    public Integer getTitle_id() {
        return mTitle_id;
    }

    public Integer getIndex_start() {
        return mIndex_start;
    }

    public String getTitle_name() {
        return mTitle_name;
    }

    public String getIssue_name() {
        return mIssue_name;
    }

    public Integer getSinglepage_count() {
        return mSinglepage_count;
    }

    public Integer getDoublepage_count() {
        return mDoublepage_count;
    }

    public boolean isPresentationMode() {
        return mIsPresentationMode;
    }

    public boolean isHideControlElementsMode() {
        return mIsControlElementsHiddenInReadingMode;
    }

    public Integer getWidth() {
        return mWidth;
    }

    public Integer getHeight() {
        return mHeight;
    }

    public Integer getUpdateTs() {
        return mUpdate_ts;
    }


    public File getPDF() {
        return mPdf;
    }

    public LinkedList<Article> getArticles() {
        return mArticles;
    }

    public LinkedList<Rubric> getRubrics() {
        return mRubrics;
    }

    public String getOrientation() {
        return mOrientation;
    }

    /**
     * Check to get required page number
     *
     * @param page_number Int
     * @return Page
     */
    public Page getPage(Integer page_number) {
        // Unknown page numbers get an empty Page that is stored, so later calls return the same
        // instance. For example, getPage(7) with no enrichment on page 7 adds key 7 to the map.
        if (mPages.containsKey(page_number)) {
            return mPages.get(page_number);
        } else {
            Page page = new Page(page_number);
            mPages.put(page_number, page);
            return page;
        }
    }

    /**
     * Read the emagic.mif and fill the main object
     *
     * @param publication_folder File
     */
    @SuppressLint("UseSparseArrays")
    private void readFromConfiguration(File publication_folder) {

        Log.d("Publication", "readFromConfiguration - publication_folder = " + publication_folder);

        // Set before any parsing, so getDirectory returns the folder even when the configuration
        // cannot be read.
        mPublication_directory = publication_folder;

        // pdf file of the publication
        mPdf = new File(publication_folder, "publication.pdf");

        // The PDF path above is set whether or not that file exists.
        File emagic_json = new File(publication_folder, "emagic.mif");
        Log.d("Publication", "readFromConfiguration - emagic_json = " + emagic_json);

        // Stays empty when emagic.mif is missing or unreadable. Parsing then fails, the general
        // catch below logs it, and only an empty page map is built.
        String json = "";

        try {
            if (emagic_json.exists()) {
                FileInputStream fileInput = new FileInputStream(emagic_json);

                BufferedInputStream bis = new BufferedInputStream(fileInput);
                InputStreamReader isr = new InputStreamReader(bis);
                BufferedReader in = new BufferedReader(isr);

                try {
                    StringBuilder builder = new StringBuilder();
                    String line;
                    // readLine drops line terminators, so lines are concatenated directly, which
                    // JSON tolerates between tokens.
                    while ((line = in.readLine()) != null) {
                        builder.append(line);
                    }

                    json = builder.toString();
                } finally {
                    in.close();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {

            JSONObject emagic = new JSONObject(json);
            Log.d("Publication", "readFromConfiguration - emagic = " + emagic);

            // Rubrics are read before articles because each Article is given the already filled
            // mRubrics list.
            if (emagic.has("rubric")) {
                JSONArray rubrics = emagic.getJSONArray("rubric");
                for (int i = 0; i < rubrics.length(); i++) {
                    mRubrics.add(new Rubric(rubrics.getJSONObject(i)));
                }
            }

            if (emagic.has("articles")) {
                JSONArray articles = emagic.getJSONArray("articles");
                for (int i = 0; i < articles.length(); i++) {
                    mArticles.add(new Article(articles.getJSONObject(i), mRubrics));
                }
            }

            if (emagic.has("additional_content")) {
                JSONObject actions = null;
                // actions is optional. Without it, every enrichment is built with a null action.
                if (emagic.has("actions")) {
                    actions = emagic.getJSONObject("actions");
                }

                JSONObject additional_content = emagic
                        .getJSONObject("additional_content");

                JSONArray additional_content_ids = additional_content.names();

                // Each entry is built inside its own try, so one malformed entry is logged and
                // skipped while the rest still load. An unknown type adds null, which the page
                // grouping below skips.
                for (int i = 0; i < additional_content_ids.length(); i++) {
                    try {
                        mEnrichments
                                .add(GetMergedEnrichment(
                                        additional_content
                                                .getJSONObject(additional_content_ids
                                                        .getString(i)), actions));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Set some general Data. Maybe this can be more dynamic
            mIssue_id = emagic.getInt("issue_id");
            mHeight = emagic.getInt("dimension_y");
            mWidth = emagic.getInt("dimension_x");
            mTitle_id = emagic.getInt("title_id");
            mTitle_name = emagic.get("title_name").toString();
            mIssue_name = emagic.get("issue_name").toString();
            mSinglepage_count = emagic.getInt("amount_single_pages");
            mDoublepage_count = emagic.getInt("amount_double_pages");
            mIndex_start = emagic.getInt("index_start");
            mUpdate_ts = emagic.getInt("update_ts");
            mOrientation = emagic.get("orientation").toString();
            // Any value other than 1, such as 0 or 2, yields false. The next flag follows the same
            // rule.
            mIsPresentationMode = emagic.getInt("presentation") == 1;
            mIsControlElementsHiddenInReadingMode = emagic.getInt("hide_control_elements_reading_mode") == 1;

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Built after the catch, so the map exists even when parsing failed. Enrichments with the
        // same page_number share one Page; for example, two entries on page 3 are added to a
        // single Page in list order.
        mPages = new HashMap<Integer, Page>();
        for (EnrichmentAbstract _enrichment : mEnrichments) {

            if (_enrichment != null) {
                Page page;
                if (mPages.containsKey(_enrichment.page_number)) {
                    page = mPages.get(_enrichment.page_number);
                } else {
                    page = new Page(_enrichment.page_number);
                    mPages.put(_enrichment.page_number, page);
                }

                page.addEnrichment(_enrichment);
            }
        }

    }

    /**
     * Builds the enrichment for an additional content entry, merged with its action
     *
     * @param json
     * @param actions
     * @return the enrichment, or null for a missing or unknown type
     * @throws JSONException
     */
    private EnrichmentAbstract GetMergedEnrichment(JSONObject json,
                                                   JSONObject actions) throws JSONException {

        // json_id stays null when the entry has no id. The id string must parse as an integer, or
        // the exception propagates to the caller's per-entry catch.
        Integer json_id = null;
        if (json.has("id")) {
            json_id = Integer.parseInt(json.getString("id"));
        }

        if (json.has("type")) {
            JSONObject action = null;
            // The matching action is looked up in actions with the entry's id as the key. Entries
            // without a match get a null action.
            if (actions != null && actions.has(json_id.toString())) {
                action = actions.getJSONObject(json_id.toString());
            }
            String type = json.getString("type");

            // Types are compared case-insensitively, so "Video" and "VIDEO" both yield a Video.
            // The picture type is spelled "pictures". Every enrichment receives this publication
            // as its last argument.
            if (type.equalsIgnoreCase("anchor")) {
                return new Anchor(json_id, json, action, this);

            } else if (type.equalsIgnoreCase("audio")) {
                return new Audio(json_id, json, action, this);

            } else if (type.equalsIgnoreCase("comment")) {
                return new Comment(json_id, json, action, this);

            } else if (type.equalsIgnoreCase("link")) {
                return new Link(json_id, json, action, this);

            } else if (type.equalsIgnoreCase("pdf")) {
                return new Pdf(json_id, json, action, this);

            } else if (type.equalsIgnoreCase("pictures")) {
                return new Picture(json_id, json, action, this);

            } else if (type.equalsIgnoreCase("video")) {
                return new Video(json_id, json, action, this);

            } else if (type.equalsIgnoreCase("mail")) {
                return new Mail(json_id, json, action, this);
            } else if (type.equalsIgnoreCase("gmap")) {
                return new Map(json_id, json, action, this);
            }
        }

        // Reached for an entry without a type or with a type not handled above.
        return null;
    }

    public File getDirectory() {
        return mPublication_directory;
    }

    /**
     * No range check is made; the value is only stored for getCurrentPage.
     */
    public void setCurrentPage(int page)
    {
        mCurrentPage = page;
    }

    public int getCurrentPage()
    {
        return mCurrentPage;
    }
}
