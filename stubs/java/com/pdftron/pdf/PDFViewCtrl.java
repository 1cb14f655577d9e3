// Stand-in for the PDF SDK (com.pdftron): the document viewer. It holds the document and the
// current page, lays pages out in SINGLE or FACING_COVER mode (page geometry behind
// convPagePtToScreenPt), draws each visible page as a plain white sheet with its number (no
// real rendering), turns pages on swipes, hands single taps to the ToolManager's listener and
// searches the page text (through PDFBox) with a selection of the hit.
package com.pdftron.pdf;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.tools.ToolManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class PDFViewCtrl extends ViewGroup {

    public enum PagePresentationMode { SINGLE, SINGLE_CONT, FACING, FACING_COVER }

    public enum PageViewMode { FIT_PAGE, FIT_WIDTH, FIT_HEIGHT, ZOOM }

    public enum ZoomLimitMode { NONE, ABSOLUTE, RELATIVE }

    public enum PageChangeState { BEGIN, ONGOING, END }

    public enum TextSearchResult { FOUND, NOT_FOUND, CANCELED, INVALID_INPUT }

    public enum PriorEventMode { OTHER, SCROLLING, PINCH, DOUBLE_TAP, FLING }

    public interface PageChangeListener {
        void onPageChange(int old_page, int cur_page, PageChangeState state);
    }

    public interface RenderingListener {
        void onRenderingStarted();

        void onRenderingFinished();
    }

    public interface TextSearchListener {
        void onTextSearchStart();

        void onTextSearchProgress(int percent);

        void onTextSearchEnd(TextSearchResult result);
    }

    /** The selected text on one page. */
    public static class Selection {
        private final double[] mQuads;

        Selection(double[] quads) {
            mQuads = quads;
        }

        /** 8 doubles per quad (4 corners), page points. */
        public double[] getQuads() {
            return mQuads;
        }
    }

    private PDFDoc mDoc;
    private int mCurrentPage = 1;
    private PagePresentationMode mPresentationMode = PagePresentationMode.SINGLE;
    private final List<PageChangeListener> mPageChangeListeners = new ArrayList<PageChangeListener>();
    private RenderingListener mRenderingListener;
    private TextSearchListener mTextSearchListener;
    private ToolManager mToolManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final GestureDetector mGestureDetector;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int mSelectionPage = -1;
    private int mSelectionIndex = -1;
    private double[] mSelectionQuads = new double[0];

    public PDFViewCtrl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(Color.DKGRAY);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                ToolManager.PreToolManagerListener listener = preToolListener();
                return listener != null && listener.onSingleTapConfirmed(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                ToolManager.PreToolManagerListener listener = preToolListener();
                if (listener != null) {
                    listener.onLongPress(e);
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                ToolManager.PreToolManagerListener listener = preToolListener();
                return listener != null && listener.onMove(e1, e2, distanceX, distanceY);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    turnPage(velocityX < 0 ? 1 : -1);
                    return true;
                }
                return false;
            }
        });
    }

    private ToolManager.PreToolManagerListener preToolListener() {
        return mToolManager == null ? null : mToolManager.getPreToolManagerListener();
    }

    // ---- document ----

    /** Shows the document from page 1; one END page change follows on the main thread. */
    public void setDoc(PDFDoc doc) throws PDFNetException {
        mDoc = doc;
        mCurrentPage = 1;
        clearSelection();
        requestLayout();
        invalidate();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                firePageChange(1, mCurrentPage, PageChangeState.END);
            }
        });
    }

    public PDFDoc getDoc() {
        return mDoc;
    }

    /** The stand-in keeps no lock: this never blocks. */
    public void docLock(boolean cancelThreads) throws PDFNetException {
    }

    public void docUnlock() {
    }

    public void closeDoc() {
        mDoc = null;
        clearSelection();
        invalidate();
    }

    public int getPageCount() {
        try {
            return mDoc == null ? 0 : mDoc.getPageCount();
        } catch (PDFNetException e) {
            return 0;
        }
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    /** Out-of-range pages are ignored (false). */
    public boolean setCurrentPage(int page) {
        if (page < 1 || page > getPageCount()) {
            return false;
        }
        int old = mCurrentPage;
        mCurrentPage = page;
        firePageChange(old, page, PageChangeState.BEGIN);
        firePageChange(old, page, PageChangeState.ONGOING);
        invalidate();
        firePageChange(old, page, PageChangeState.END);
        return true;
    }

    private void turnPage(int direction) {
        List<Integer> visible = visiblePages();
        int target = direction > 0 ? visible.get(visible.size() - 1) + 1 : visible.get(0) - 1;
        setCurrentPage(target);
    }

    private void firePageChange(int oldPage, int newPage, PageChangeState state) {
        for (PageChangeListener listener : new ArrayList<PageChangeListener>(mPageChangeListeners)) {
            listener.onPageChange(oldPage, newPage, state);
        }
    }

    public void addPageChangeListener(PageChangeListener listener) {
        mPageChangeListeners.add(listener);
    }

    public void setRenderingListener(RenderingListener listener) {
        mRenderingListener = listener;
    }

    public void setToolManager(ToolManager toolManager) {
        mToolManager = toolManager;
    }

    public PagePresentationMode getPagePresentationMode() {
        return mPresentationMode;
    }

    public void setPagePresentationMode(PagePresentationMode mode) {
        mPresentationMode = mode;
        requestLayout();
        invalidate();
    }

    // ---- settings the stand-in takes without effect ----

    public void setHighlightFields(boolean highlight) {
    }

    public void setProgressiveRendering(boolean progressive) {
    }

    public void setCaching(boolean caching) {
    }

    public void setUrlExtraction(boolean extraction) {
    }

    public void setPageBorderVisibility(boolean visible) {
    }

    public void setPageSpacing(int horizontal, int vertical, int horizontalPadding, int verticalPadding) {
    }

    public void setPageRefViewMode(PageViewMode mode) {
    }

    public void setZoomLimits(ZoomLimitMode mode, double min, double max) {
    }

    public void setClientBackgroundColor(int r, int g, int b, boolean transparent) {
        setBackgroundColor(transparent ? Color.TRANSPARENT : Color.rgb(r, g, b));
    }

    public void purgeMemory() {
    }

    public void pause() {
    }

    public void destroy() {
        mDoc = null;
        mPageChangeListeners.clear();
    }

    public void update(boolean all) {
        invalidate();
    }

    public void requestRendering() {
        invalidate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        requestLayout();
    }

    // ---- page geometry ----

    /** The pages shown now: one, or the cover alone and then 2-3, 4-5 ... in FACING_COVER. */
    private List<Integer> visiblePages() {
        return spreadOf(mCurrentPage);
    }

    private List<Integer> spreadOf(int page) {
        List<Integer> pages = new ArrayList<Integer>();
        if (mPresentationMode == PagePresentationMode.FACING_COVER && page > 1) {
            int left = page % 2 == 0 ? page : page - 1;
            pages.add(left);
            if (left + 1 <= getPageCount()) {
                pages.add(left + 1);
            }
        } else {
            pages.add(page);
        }
        return pages;
    }

    /** left, top, scale of the page in view coordinates, laid out with its spread. */
    private double[] pageFrame(int page) {
        List<Integer> spread = spreadOf(page);
        double width = Math.max(getWidth(), 1);
        double height = Math.max(getHeight(), 1);
        double totalWidth = 0;
        double maxHeight = 0;
        for (int p : spread) {
            float[] size = pageSize(p);
            totalWidth += size[0];
            maxHeight = Math.max(maxHeight, size[1]);
        }
        double scale = Math.min(width / totalWidth, height / maxHeight);
        double left = (width - totalWidth * scale) / 2;
        for (int p : spread) {
            float[] size = pageSize(p);
            if (p == page) {
                return new double[] {left, (height - size[1] * scale) / 2, scale};
            }
            left += size[0] * scale;
        }
        return new double[] {0, 0, scale};
    }

    private float[] pageSize(int page) {
        return mDoc == null ? new float[] {612, 792} : mDoc.pageSize(page);
    }

    /** Page point (origin bottom-left, in points) to view pixels. */
    public double[] convPagePtToScreenPt(double x, double y, int page) {
        // Every spread is fitted whole into the view and centred, with no zoom or scroll offset.
        // In the real viewer, the screen point for the same page point moves as the user zooms and
        // scrolls.
        double[] frame = pageFrame(page);
        float[] size = pageSize(page);
        return new double[] {frame[0] + x * frame[2], frame[1] + (size[1] - y) * frame[2]};
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = child.getLayoutParams();
            int w = params != null && params.width > 0 ? params.width : 0;
            int h = params != null && params.height > 0 ? params.height : 0;
            child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }

    /** Children (the app's overlays) are placed by the app itself. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    /**
     * Nothing calls this and no ScaleGestureDetector is attached, so pinch zoom does nothing here.
     * The listener's onScaleBegin is never called either, unlike in the real viewer.
     */
    protected boolean onScale(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mRenderingListener != null) {
            mRenderingListener.onRenderingStarted();
        }
        super.onDraw(canvas);
        if (mDoc != null) {
            for (int page : visiblePages()) {
                double[] frame = pageFrame(page);
                float[] size = pageSize(page);
                float left = (float) frame[0];
                float top = (float) frame[1];
                float right = (float) (frame[0] + size[0] * frame[2]);
                float bottom = (float) (frame[1] + size[1] * frame[2]);
                mPaint.setColor(Color.WHITE);
                canvas.drawRect(left, top, right, bottom, mPaint);
                mPaint.setColor(Color.GRAY);
                mPaint.setTextSize(Math.max(12, (right - left) / 8));
                mPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(String.valueOf(page), (left + right) / 2, (top + bottom) / 2, mPaint);
            }
        }
        if (mRenderingListener != null) {
            mRenderingListener.onRenderingFinished();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = mGestureDetector.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            ToolManager.PreToolManagerListener listener = preToolListener();
            if (listener != null) {
                // The prior gesture is always reported as OTHER, even after a scroll or fling. The
                // real viewer passes the gesture that led to this up event.
                listener.onUp(event, PriorEventMode.OTHER);
            }
        }
        return handled || super.onTouchEvent(event);
    }

    // ---- text search and selection ----

    public void setTextSearchListener(TextSearchListener listener) {
        mTextSearchListener = listener;
    }

    /**
     * Searches the page text from the current page (after the current hit) in the given
     * direction, wrapping around; a hit is selected and its page shown.
     */
    public void findText(String text, boolean matchCase, boolean wholeWord, boolean searchUp, boolean regExp) {
        // The search runs synchronously on the caller's thread and reports 100 percent at once.
        // The real viewer searches in the background and calls the listener later.
        TextSearchListener listener = mTextSearchListener;
        if (listener != null) {
            listener.onTextSearchStart();
        }
        TextSearchResult result;
        Pattern pattern = null;
        try {
            if (text != null && text.length() > 0) {
                String expression = regExp ? text : Pattern.quote(text);
                if (wholeWord) {
                    expression = "\\b" + expression + "\\b";
                }
                pattern = Pattern.compile(expression, matchCase ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            }
        } catch (PatternSyntaxException e) {
            pattern = null;
        }
        if (pattern == null || mDoc == null) {
            result = TextSearchResult.INVALID_INPUT;
        } else {
            result = search(pattern, searchUp) ? TextSearchResult.FOUND : TextSearchResult.NOT_FOUND;
        }
        if (listener != null) {
            listener.onTextSearchProgress(100);
            listener.onTextSearchEnd(result);
        }
    }

    private boolean search(Pattern pattern, boolean searchUp) {
        int count = getPageCount();
        int page = mCurrentPage;
        for (int n = 0; n <= count; n++) {
            try {
                List<double[]> hits = mDoc.findOnPage(page, pattern);
                int index = -1;
                boolean samePageAsSelection = page == mSelectionPage && n == 0;
                if (!searchUp) {
                    int from = samePageAsSelection ? mSelectionIndex + 1 : 0;
                    index = from < hits.size() ? from : -1;
                } else {
                    int from = samePageAsSelection ? mSelectionIndex - 1 : hits.size() - 1;
                    index = from >= 0 && from < hits.size() ? from : -1;
                }
                if (index >= 0) {
                    mSelectionPage = page;
                    mSelectionIndex = index;
                    mSelectionQuads = hits.get(index);
                    if (!visiblePages().contains(page)) {
                        setCurrentPage(page);
                    }
                    invalidate();
                    return true;
                }
            } catch (PDFNetException e) {
                return false;
            }
            page = searchUp ? (page == 1 ? count : page - 1) : (page == count ? 1 : page + 1);
        }
        clearSelection();
        return false;
    }

    private void clearSelection() {
        mSelectionPage = -1;
        mSelectionIndex = -1;
        mSelectionQuads = new double[0];
    }

    /**
     * This is empty because findText finishes its search before returning. In the real viewer it
     * stops a search that is still running.
     */
    public void cancelFindText() {
    }

    public int getSelectionBeginPage() {
        return mSelectionPage;
    }

    /**
     * This equals the begin page, so a selection here never spans pages, whereas one in the real
     * viewer can.
     */
    public int getSelectionEndPage() {
        return mSelectionPage;
    }

    public Selection getSelection(int page) {
        return new Selection(page == mSelectionPage ? mSelectionQuads : new double[0]);
    }
}
