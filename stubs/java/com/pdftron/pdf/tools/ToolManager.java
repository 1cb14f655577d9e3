// Stand-in for the PDF SDK (com.pdftron): the tool manager of the viewer. It keeps the current
// tool (pan by default), tells its listener about each change, and holds the listener that
// sees the viewer's gestures first.
package com.pdftron.pdf.tools;

import android.view.MotionEvent;

import com.pdftron.pdf.PDFViewCtrl;

public class ToolManager {

    public static final int e_pan = 0;
    public static final int e_annot_edit = 1;
    public static final int e_line_create = 2;
    public static final int e_arrow_create = 3;
    public static final int e_rect_create = 4;
    public static final int e_oval_create = 5;
    public static final int e_ink_create = 6;
    public static final int e_text_annot_create = 7;
    public static final int e_text_highlight = 8;
    public static final int e_text_underline = 9;
    public static final int e_text_strikeout = 10;
    public static final int e_text_squiggly = 11;
    public static final int e_free_text_create = 12;
    public static final int e_signature = 13;
    public static final int e_ink_eraser = 14;

    /** A tool of the viewer. */
    public static class Tool {
        private final int mMode;

        public Tool(int mode) {
            mMode = mode;
        }

        public int getMode() {
            return mMode;
        }
    }

    public interface ToolChangedListener {
        void toolChanged(Tool oldTool, Tool newTool);
    }

    public interface PreToolManagerListener {
        boolean onSingleTapConfirmed(MotionEvent e);

        boolean onMove(MotionEvent e1, MotionEvent e2, float x_dist, float y_dist);

        boolean onUp(MotionEvent e, PDFViewCtrl.PriorEventMode priorEventMode);

        boolean onScaleBegin(float x, float y);

        boolean onLongPress(MotionEvent e);
    }

    private Tool mTool = new Tool(e_pan);
    private ToolChangedListener mToolChangedListener;
    private PreToolManagerListener mPreToolManagerListener;

    /**
     * The viewer argument is ignored and nothing here draws or edits annotations. A new tool
     * changes only what getTool returns and what the ToolChangedListener hears, unlike the real
     * ToolManager, whose tools act on the viewer.
     */
    public ToolManager(PDFViewCtrl viewCtrl) {
    }

    public void setBuiltInPanModeToolbarEnable(boolean enable) {
    }

    public void setBuiltInPageNumberIndicatorVisible(boolean visible) {
    }

    public void setPreToolManagerListener(PreToolManagerListener listener) {
        mPreToolManagerListener = listener;
    }

    public PreToolManagerListener getPreToolManagerListener() {
        return mPreToolManagerListener;
    }

    public void setToolChangedListener(ToolChangedListener listener) {
        mToolChangedListener = listener;
    }

    public Tool getTool() {
        return mTool;
    }

    public void setTool(Tool tool) {
        Tool old = mTool;
        mTool = tool;
        if (mToolChangedListener != null) {
            mToolChangedListener.toolChanged(old, tool);
        }
    }
}
