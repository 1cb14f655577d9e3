/*
 * Extends the library's annotation toolbar to use the app's popup animation and its own button
 * icons. The constructor stores the context. showWithColors finds nineteen tool and action buttons
 * in the toolbar's view by id, enables each with an app drawable through ImageHelper, and then
 * shows the bar, so the icons are in place before it appears.
 */
package com.evsalia.tabook.pdftron.reader.toolbars;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import com.evsalia.tabook.R;
import com.evsalia.tabook.util.ImageHelper;
import com.pdftron.pdf.controls.AnnotationToolbar;
import com.pdftron.pdf.tools.ToolManager;

public class ReaderToolsToolbar extends AnnotationToolbar {

    private Context mContext;
    private View mView;

    public ReaderToolsToolbar(Context ctx, View anchor, ToolManager toolManager) {

        super(ctx, anchor, toolManager);

        // Set in the constructor so the animation is in place before the first show.
        setAnimationStyle(R.style.Animation);

        mContext = ctx;
    }

    /**
     * Every listed id must resolve to an ImageButton in getView(). The three freehand tools all
     * get the same free-hand icon.
     */
    public void showWithColors() {
        ImageHelper.setImageButtonEnabled(mContext, true, (ImageButton) getView().findViewById( R.id.controls_annotation_toolbar_tool_eraser), R.drawable.annotation_eraser);
        ImageHelper.setImageButtonEnabled(mContext, true, (ImageButton) getView().findViewById( R.id.controls_annotation_toolbar_tool_arrow), R.drawable.annotation_arrow);
        ImageHelper.setImageButtonEnabled(mContext, true, (ImageButton) getView().findViewById( R.id.controls_annotation_toolbar_tool_line), R.drawable.annotation_line);
        ImageHelper.setImageButtonEnabled(mContext, true, (ImageButton) getView().findViewById( R.id.controls_annotation_toolbar_tool_oval), R.drawable.annotation_circle);
        ImageHelper.setImageButtonEnabled(mContext, true, (ImageButton) getView().findViewById( R.id.controls_annotation_toolbar_tool_rectangle), R.drawable.annotation_square);
        ImageHelper.setImageButtonEnabled(mContext, true, (ImageButton) getView().findViewById( R.id.controls_annotation_toolbar_tool_freehand2), R.drawable.annotation_free_hand);
        ImageHelper.setImageButtonEnabled(mContext, true, (ImageButton) getView().findViewById( R.id.controls_annotation_toolbar_tool_freehand3), R.drawable.annotation_free_hand);
        ImageHelper.setImageButtonEnabled(mContext, true, (ImageButton) getView().findViewById( R.id.controls_annotation_toolbar_tool_freehand), R.drawable.annotation_free_hand);
        ImageHelper.setImageButtonEnabled(mContext, true, (ImageButton) getView().findViewById( R.id.controls_annotation_toolbar_tool_freetext), R.drawable.annotation_free_text);
        ImageHelper.setImageButtonEnabled(mContext, true, (ImageButton) getView().findViewById( R.id.controls_annotation_toolbar_tool_stickynote), R.drawable.annotation_sticky_note);
        ImageHelper.setImageButtonEnabled(mContext, true, (ImageButton) getView().findViewById( R.id.controls_annotation_toolbar_tool_signature), R.drawable.annotation_signature);
        ImageHelper.setImageButtonEnabled(mContext, true, (ImageButton) getView().findViewById( R.id.controls_annotation_toolbar_tool_text_highlight), R.drawable.annotation_highlight);
        ImageHelper.setImageButtonEnabled(mContext, true, (ImageButton) getView().findViewById( R.id.controls_annotation_toolbar_tool_text_squiggly), R.drawable.annotation_squiggly);
        ImageHelper.setImageButtonEnabled(mContext, true, (ImageButton) getView().findViewById( R.id.controls_annotation_toolbar_tool_text_strikeout), R.drawable.annotation_strikeout);
        ImageHelper.setImageButtonEnabled(mContext, true, (ImageButton) getView().findViewById( R.id.controls_annotation_toolbar_tool_text_underline), R.drawable.annotation_underline);
        ImageHelper.setImageButtonEnabled(mContext, true, (ImageButton) getView().findViewById( R.id.controls_annotation_toolbar_tool_pan), R.drawable.pan);
        ImageHelper.setImageButtonEnabled(mContext, true, (ImageButton) getView().findViewById( R.id.controls_annotation_toolbar_btn_close), R.drawable.dismiss);
        ImageHelper.setImageButtonEnabled(mContext, true, (ImageButton) getView().findViewById( R.id.controls_annotation_toolbar_btn_redo), R.drawable.controls_annotation_toolbar_btn_redo_src);
        ImageHelper.setImageButtonEnabled(mContext, true,(ImageButton) getView().findViewById( R.id.controls_annotation_toolbar_btn_undo), R.drawable.controls_annotation_toolbar_btn_undo_src);

        // Called only after all icons are set, so the bar never appears with the library's default
        // images.
        show();
    }
}
