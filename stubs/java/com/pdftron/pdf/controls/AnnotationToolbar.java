// Stand-in for the PDF SDK (com.pdftron): the drawing toolbar, a popup over the viewer. Each
// tool button switches the ToolManager's tool; the close button dismisses it. Its layout
// (controls_annotation_toolbar_layout) lives in stubs/res.
package com.pdftron.pdf.controls;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.pdftron.pdf.tools.ToolManager;

public class AnnotationToolbar extends PopupWindow {

    private static final String[] TOOLS = {"tool_pan", "tool_eraser", "tool_arrow", "tool_line", "tool_oval", "tool_rectangle",
            "tool_freehand", "tool_freehand2", "tool_freehand3", "tool_freetext", "tool_stickynote", "tool_signature",
            "tool_text_highlight", "tool_text_squiggly", "tool_text_strikeout", "tool_text_underline"};
    private static final int[] MODES = {ToolManager.e_pan, ToolManager.e_ink_eraser, ToolManager.e_arrow_create,
            ToolManager.e_line_create, ToolManager.e_oval_create, ToolManager.e_rect_create, ToolManager.e_ink_create,
            ToolManager.e_ink_create, ToolManager.e_ink_create, ToolManager.e_free_text_create, ToolManager.e_text_annot_create,
            ToolManager.e_signature, ToolManager.e_text_highlight, ToolManager.e_text_squiggly, ToolManager.e_text_strikeout,
            ToolManager.e_text_underline};

    private final View mAnchor;
    private final View mView;
    private int mActionBarHeight;

    public AnnotationToolbar(Context context, View anchor, final ToolManager toolManager) {
        super(context);
        mAnchor = anchor;
        String pkg = context.getPackageName();
        mView = LayoutInflater.from(context).inflate(
                context.getResources().getIdentifier("controls_annotation_toolbar_layout", "layout", pkg), null);
        setContentView(mView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        for (int i = 0; i < TOOLS.length; i++) {
            final int mode = MODES[i];
            mView.findViewById(context.getResources().getIdentifier("controls_annotation_toolbar_" + TOOLS[i], "id", pkg))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toolManager.setTool(new ToolManager.Tool(mode));
                        }
                    });
        }
        mView.findViewById(context.getResources().getIdentifier("controls_annotation_toolbar_btn_close", "id", pkg))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toolManager.setTool(new ToolManager.Tool(ToolManager.e_pan));
                        dismiss();
                    }
                });
    }

    public View getView() {
        return mView;
    }

    public void setActionBarHeight(int height) {
        mActionBarHeight = height;
    }

    /** Shows the bar at the top of the viewer, below the action bar. */
    public void show() {
        showAtLocation(mAnchor, Gravity.TOP | Gravity.START, 0, mActionBarHeight);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (isShowing()) {
            dismiss();
            show();
        }
    }
}
