/*
 * A popup search bar over the reader view. Enter or the previous/next buttons run a text search on
 * ReaderViewControl, using options reread from shared preferences, and the bar registers itself to
 * get the search callbacks. When a search ends, it turns the selection quads of each selected page
 * into one filled path and adds a view that paints that path into the activity's overlay
 * container. mSelPath and mPaint are shared with the inner DrawView, so any change to the path
 * shows on the overlay's next draw. Dismissing cancels the search, clears the overlay, path and
 * field, and 200 ms later asks the listener to toggle the toolbars.
 */
package com.evsalia.tabook.pdftron.reader.toolbars;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.evsalia.tabook.R;
import com.evsalia.tabook.pdftron.reader.ReaderViewControl;
import com.evsalia.tabook.ui.dialogs.GenericErrorDialog;
import com.evsalia.tabook.util.ImageHelper;
import com.pdftron.pdf.PDFViewCtrl;

public class ReaderSearchToolBar extends Toolbar implements View.OnClickListener, View.OnKeyListener, View.OnLongClickListener, PDFViewCtrl.TextSearchListener {

    private Activity mActivity;
    private SearchToolBarListener mSearchToolBarListener;
    private EditText mSearchText;
    private ImageButton mPrevSearchBtn;
    private ImageButton mNextSearchBtn;
    /**
     * Direction of the next findText. It is passed inverted as the search-up flag, so false
     * searches backward.
     */
    private boolean mForward;
    /**
     * The highlight outline, with one closed quadrilateral per selection quad. It is reset before
     * each search and on dismiss, and DrawView.onDraw reads it.
     */
    private Path mSelPath;
    private Paint mPaint;
    /**
     * True between onTextSearchStart and onTextSearchEnd. onDismiss only uses it to decide whether
     * to log a cancel.
     */
    private boolean mSearchRunning;
    private boolean mMatchCase;
    private boolean mMatchWholeWord;
    private boolean mUseRegex;

    /**
     * Host callbacks. setSearchToolBarListener must be called before the field is long-clicked or
     * the bar is dismissed, because both paths call the listener directly.
     */
    public interface SearchToolBarListener {
        public void showSearchOptionsDialog();
        public void toggleToolbarsVisibility();
    }

    public ReaderSearchToolBar(Context ctx, ReaderViewControl readerViewControl, Activity activity) {
        super(ctx, readerViewControl, STYLE_SEARCH);

        mActivity = activity;
        mSelPath = new Path();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);

        // Same file and keys as findText. The defaults are whole word off, case-sensitive on and
        // regex off.
        SharedPreferences settings = ctx.getSharedPreferences("com_pdftron_pdfnet_pdfviewctrl_prefs_file", Context.MODE_PRIVATE);
        mMatchWholeWord = settings.getBoolean("text_search_whole_word", false);
        mMatchCase = settings.getBoolean("text_search_case_sensitive", true);
        mUseRegex = settings.getBoolean("text_search_use_regs", false);

        // Create our custom layout.
        LinearLayout searchBarWrapper = new LinearLayout(ctx);
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot false, the wrapper only supplies layout params; addView on the next
        // line does the attaching.
        View searchBar = inflater.inflate(R.layout.reader_search_top_bar, searchBarWrapper, false);
        searchBarWrapper.addView(searchBar);

        mSearchText = (EditText) searchBar.findViewById(R.id.searchField);
        mSearchText.setOnKeyListener(this);
        mSearchText.setLongClickable(true);
        mSearchText.setOnLongClickListener(this);
        mPrevSearchBtn = (ImageButton) searchBar.findViewById(R.id.button5);
        mPrevSearchBtn.setOnClickListener(this);
        ImageHelper.setImageButtonEnabled(ctx, true, mPrevSearchBtn, R.drawable.icon_left);
        mNextSearchBtn = (ImageButton) searchBar.findViewById(R.id.button6);
        mNextSearchBtn.setOnClickListener(this);
        ImageHelper.setImageButtonEnabled(ctx, true, mNextSearchBtn, R.drawable.icon_right);
        LinearLayout container = new LinearLayout(ctx);
        container.addView(searchBarWrapper);

        // Transparent popup background
        int color =  Color.TRANSPARENT;

        // A transparent popup background, so only the inflated bar itself is visible over the
        // reader.
        setBackgroundDrawable(new ColorDrawable(color));
        setContentView((View) container);
    }

    public void setSearchToolBarListener(SearchToolBarListener listener){
        mSearchToolBarListener = listener;
    }

    public void onCreate() {
        Log.d("ReaderSearchToolBar","onCreate");
    }

    /**
     * The base class positions the popup first. Then the soft keyboard is toggled and the field
     * focused, so the user can type at once.
     */
    public void show() {
        super.show();
        Log.d("ReaderSearchToolBar","show");
        InputMethodManager imgr = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        mSearchText.requestFocus();
    }

    /**
     * Each button forces a direction for one search and then restores mForward. A click therefore
     * leaves the stored direction as it was.
     */
    public void onClick(View view) {
        Log.d("ReaderSearchToolBar","onClick");
        if (view == mPrevSearchBtn) {
            Log.d("ReaderSearchToolBar","mPrevSearchBtn");
            boolean forward = mForward;
            mForward = false;
            findText();
            mForward = forward;
        }
        else if (view == mNextSearchBtn) {
            Log.d("ReaderSearchToolBar","mNextSearchBtn");
            boolean forward = mForward;
            mForward = true;
            findText();
            mForward = forward;
        }
    }

    /**
     * Only the key-down of Enter is consumed. It always searches forward and leaves mForward true.
     * Every other key returns false so the EditText handles it normally.
     */
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        Log.d("ReaderSearchToolBar","onKey");
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                    mForward = true;
                    findText();
                    return true;
            }
        }
        return false;
    }

    public Path getSelectedTextPath() {
        Log.d("ReaderSearchToolBar","getSelectedTextPath");
        return mSelPath;
    }

    /**
     * Rebuilds the highlight from the view's current selection as if a search had just found it.
     * The path is reset first so old quads are not kept.
     */
    public void rePopulateSearchResult() {
        Log.d("ReaderSearchToolBar","rePopulateSearchResult");
        mSelPath.reset();
        makeSearchResult(PDFViewCtrl.TextSearchResult.FOUND);
    }


    /**
     * Options are reread on every search so preference changes apply to the next one. The path is
     * cleared even when the trimmed text is empty, in which case no search starts. The listener is
     * set before each search, and the direction goes in as !mForward.
     */
    void findText() {
        Log.d("ReaderSearchToolBar","findText");
        SharedPreferences settings = mContext.getSharedPreferences("com_pdftron_pdfnet_pdfviewctrl_prefs_file", Context.MODE_PRIVATE);
        mMatchWholeWord = settings.getBoolean("text_search_whole_word", false);
        mMatchCase = settings.getBoolean("text_search_case_sensitive", true);
        mUseRegex = settings.getBoolean("text_search_use_regs", false);
        mSelPath.reset();
        String findStr = mSearchText.getText().toString().trim();
        if (findStr.length() > 0) {
            mReaderViewControl.setTextSearchListener(this);
            mReaderViewControl.findText(findStr, mMatchCase, mMatchWholeWord, !mForward, mUseRegex);
        }
    }

    /**
     * For FOUND, walks every page from the selection's begin page to its end page inclusive and
     * appends each quad as a closed subpath. Every corner is converted from page to screen
     * coordinates and shifted by the view's scroll at that moment. For any result, a non-empty
     * path replaces the overlay with a fresh DrawView. Rendering and an invalidate are requested
     * in every case.
     */
    private void makeSearchResult(PDFViewCtrl.TextSearchResult result) {
        Log.d("ReaderSearchToolBar","makeSearchResult");
        if (result == PDFViewCtrl.TextSearchResult.FOUND) {
            Log.d("ReaderSearchToolBar","makeSearchResult - found");
            int scrollX = mReaderViewControl.getScrollX();
            int scrollY = mReaderViewControl.getScrollY();
            int beginPage = mReaderViewControl.getSelectionBeginPage();
            int endPage = mReaderViewControl.getSelectionEndPage();
            for (int pg = beginPage; pg <= endPage; ++pg ) {
                Log.d("ReaderSearchToolBar","makeSearchResult - pg:"+pg);
                double[] quads = mReaderViewControl.getSelection(pg).getQuads();
                // Each quad takes 8 doubles. For example, 16 doubles give len 2, read at idx 0 and
                // 8. Integer division drops any trailing partial quad.
                int len = quads.length / 8;
                if (len == 0) continue;
                int idx = 0;
                for (int i = 0; i < len; ++i) {
                    Log.d("ReaderSearchToolBar","makeSearchResult - i:"+i);
                    // 0: x1, 1: y1, 2: x2, 3: y2, 4: x3, 5: y3, 6: x4, 7: y4
                    double[] pts = mReaderViewControl.convPagePtToScreenPt(quads[0+idx], quads[1+idx], pg);
                    // Scroll offsets are added to each converted corner, so the stored path is
                    // offset by the scroll position at build time.
                    float x = (float) pts[0] + scrollX;
                    float y = (float) pts[1] + scrollY;
                    mSelPath.moveTo(x, y);
                    pts = mReaderViewControl.convPagePtToScreenPt(quads[2+idx], quads[3+idx], pg);
                    x = (float) pts[0] + scrollX;
                    y = (float) pts[1] + scrollY;
                    mSelPath.lineTo(x, y);
                    pts = mReaderViewControl.convPagePtToScreenPt(quads[4+idx], quads[5+idx], pg);
                    x = (float) pts[0] + scrollX;
                    y = (float) pts[1] + scrollY;
                    mSelPath.lineTo(x, y);
                    pts = mReaderViewControl.convPagePtToScreenPt(quads[6+idx], quads[7+idx], pg);
                    x = (float) pts[0] + scrollX;
                    y = (float) pts[1] + scrollY;
                    mSelPath.lineTo(x, y);
                    // close() joins the fourth corner back to the first. Each quad becomes its own
                    // closed shape, which the FILL style paints solid.
                    mSelPath.close();
                    idx += 8;
                }
            }
        }

        Log.d("ReaderSearchToolBar","makeSearchResult mSelPath:" +mSelPath);

        if (!mSelPath.isEmpty()) {

            Log.d("ReaderSearchToolBar","isEmpty:  "+ mSelPath.isEmpty());
            mPaint.setStyle(Paint.Style.FILL);
            // An opaque blue; alpha 127, set next, makes it roughly half transparent so the text
            // underneath stays readable.
            mPaint.setColor(Color.rgb(0,100, 175));
            mPaint.setAlpha(127);

            DrawView drawView = new DrawView(mContext);
            drawView.setBackgroundColor(Color.TRANSPARENT);
            FrameLayout frameLayout = (FrameLayout) mActivity.findViewById(R.id.overlay_fragment_container);
            // Clearing first keeps a single DrawView in the container; without it, each search
            // would stack one more overlay.
            frameLayout.removeAllViews();
            frameLayout.addView(drawView);
        }
        mReaderViewControl.requestRendering();
        mReaderViewControl.invalidate();
    }

    /**
     * Paints the shared path with the shared paint on every draw. It holds no copy, so it always
     * reflects the current mSelPath.
     */
    public class DrawView extends View{

        public DrawView(Context context) {
            super(context);
        }

        @Override
        public void onDraw(Canvas canvas) {

            if (mPaint != null && mSelPath != null) {
                canvas.drawPath(mSelPath, mPaint);
            }
        }
    }

    public void onTextSearchStart() {
        Log.d("ReaderSearchToolBar","onTextSearchStart");
        mSearchRunning = true;
    }

    public void onTextSearchProgress(int percent) {
        Log.d("ReaderSearchToolBar","onTextSearchProgress "+ percent);
    }

    /**
     * The keyboard is hidden only when text was found. The path is built before any dialog is
     * shown. NOT_FOUND and INVALID_INPUT each show a GenericErrorDialog tagged "dialog", and other
     * results show none.
     */
    public void onTextSearchEnd(PDFViewCtrl.TextSearchResult result) {
        Log.d("ReaderSearchToolBar","onTextSearchEnd");
        if (result == PDFViewCtrl.TextSearchResult.FOUND) {
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
        }
        makeSearchResult(result);
        mSearchRunning = false;

        if (result == PDFViewCtrl.TextSearchResult.NOT_FOUND) {
            Log.d("ReaderSearchToolBar","TEXT_SEARCH_NOT_FOUND");
            FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
            String title = mContext.getString(R.string.reader_search_not_found_title);
            String message = mContext.getString(R.string.reader_search_not_found_message);
            GenericErrorDialog.newInstance(title, message).show(ft, "dialog");

        }
        else if (result == PDFViewCtrl.TextSearchResult.INVALID_INPUT) {
            Log.d("ReaderSearchToolBar","TEXT_SEARCH_INVALID_INPUT");
            FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
            String title = mContext.getString(R.string.reader_search_invalid_input_title);
            String message = mContext.getString(R.string.reader_search_invalid_input_message);

            GenericErrorDialog.newInstance(title, message).show(ft, "dialog");
        }
    }


    /**
     * A long click on the field asks the host for the options dialog. Returning false leaves the
     * event unconsumed, so the EditText's own long-click handling still runs.
     */
    @Override
    public boolean onLongClick(View v) {
        Log.d("ReaderSearchToolBar","onLongClick");
        if (v == mSearchText)  {
            mSearchToolBarListener.showSearchOptionsDialog();
        }
        return false;
    }

    /**
     * Runs through the dismiss listener that Toolbar's constructor registers. The running flag is
     * read before cancelFindText, and the cancel is issued whether or not a search is running.
     */
    public void onDismiss() {
        Log.d("ReaderSearchToolBar","onDismiss");
        boolean searchRunning = mSearchRunning;
        mReaderViewControl.cancelFindText();
        if (searchRunning) {
            Log.d("ReaderSearchToolBar","Search Canceled");
        }
        FrameLayout frameLayout = (FrameLayout) mActivity.findViewById(R.id.overlay_fragment_container);
        frameLayout.removeAllViews();
        mReaderViewControl.invalidate();
        mSelPath.reset();
        // empty the search field
        mSearchText.setText("");

        // The Handler is bound to the calling thread's looper. The listener is told to toggle the
        // toolbars after 200 ms, not during the dismiss itself.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                mSearchToolBarListener.toggleToolbarsVisibility();
            }
        }, 200);
    }
}
