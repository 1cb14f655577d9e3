// Stand-in for the PDF SDK (com.pdftron): the page slider under the viewer. Dragging it turns
// the viewer's pages; its label shows the page number less the index offset.
package com.pdftron.pdf.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pdftron.pdf.PDFViewCtrl;

public class ThumbnailSlider extends LinearLayout {

    public interface ThumbnailSliderListener {
        void onThumbSliderStartTrackingTouch();

        void onThumbSliderStopTrackingTouch();
    }

    private final SeekBar mSeekBar;
    private final TextView mLabel;
    private PDFViewCtrl mViewCtrl;
    private ThumbnailSliderListener mListener;
    private int mIndexOffset;

    public ThumbnailSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setBackgroundColor(0xCC303030);
        // Unlike the SDK's slider, which previews page thumbnails while dragging, this one has
        // only a SeekBar and a text label.
        mSeekBar = new SeekBar(context);
        mLabel = new TextView(context);
        mLabel.setTextColor(0xFFFFFFFF);
        mLabel.setPadding(16, 0, 16, 0);
        addView(mSeekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(mLabel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateLabel(progress + 1);
                if (fromUser && mViewCtrl != null) {
                    mViewCtrl.setCurrentPage(progress + 1);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mListener != null) {
                    mListener.onThumbSliderStartTrackingTouch();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mListener != null) {
                    mListener.onThumbSliderStopTrackingTouch();
                }
            }
        });
    }

    public void setPDFViewCtrl(PDFViewCtrl viewCtrl) {
        mViewCtrl = viewCtrl;
        refreshPageCount();
    }

    public void setThumbSliderListener(ThumbnailSliderListener listener) {
        mListener = listener;
    }

    /** Reads the viewer's page count anew. */
    public void refreshPageCount() {
        if (mViewCtrl != null) {
            mSeekBar.setMax(Math.max(0, mViewCtrl.getPageCount() - 1));
        }
    }

    /** The viewer's page (1-based). */
    public void setProgress(int page) {
        refreshPageCount();
        mSeekBar.setProgress(page - 1);
        updateLabel(page);
    }

    public void setIndexOffset(Integer offset) {
        mIndexOffset = offset == null ? 0 : offset;
        updateLabel(mSeekBar.getProgress() + 1);
    }

    private void updateLabel(int page) {
        mLabel.setText(String.valueOf(page - mIndexOffset));
    }
}
