package com.evsalia.tabook.pdftron.reader.enrichments;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import com.evsalia.tabook.pdftron.reader.Publication;
import com.evsalia.tabook.pdftron.reader.ReaderViewControl;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

import org.json.JSONObject;

/**
 * A comment on the page: a tap on its button shows its text (title and description of its
 * action) as a tooltip over the button, a second tap hides it.
 */
public class Comment extends EnrichmentAbstract {

    private ToolTipView mToolTipView;

    public Comment(Integer id, JSONObject properties, JSONObject action, Publication publication) {
        super(id, properties, action, publication);
    }

    @Override
    public void execute(Context context, ReaderViewControl reader, final View inlineView) {
        Log.d("Comment", "execute");
        if (mToolTipView != null) {
            stop(context, this, inlineView);
            return;
        }
        ToolTipRelativeLayout layout = reader.getToolTipRelativeLayout();
        if (layout == null || inlineView == null) {
            return;
        }
        String text = getTitle() == null ? getDescription() : getDescription() == null ? getTitle() : getTitle() + "\n" + getDescription();
        ToolTip toolTip = new ToolTip().withText(text).withColor(Color.WHITE).withShadow()
                .withAnimationType(ToolTip.AnimationType.NONE);
        mToolTipView = layout.showToolTipForView(toolTip, inlineView);
        mToolTipView.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
            @Override
            public void onToolTipViewClicked(ToolTipView toolTipView) {
                mToolTipView = null;
            }
        });
    }

    @Override
    public void stop(Context context, EnrichmentAbstract ea, View view) {
        if (mToolTipView != null) {
            mToolTipView.remove();
            mToolTipView = null;
        }
    }
}
