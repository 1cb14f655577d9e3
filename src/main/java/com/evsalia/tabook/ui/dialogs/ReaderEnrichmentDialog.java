/*
 * Shows a given view in a dialog without a title bar, wrapped in a FrameLayout that it fills. The
 * constructor also sizes the window and hooks the signals that reach the listener. Touches go
 * through a GestureDetector in dispatchTouchEvent to report single taps, dismissal comes through
 * an OnDismissListener, and onKeyDown takes the volume keys. The listener can be set or replaced
 * at any time after construction, and every callback checks it for null first.
 */
package com.evsalia.tabook.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

/**
 * The popup an enrichment opens in. Width and height 0 with fullScreen set fill the screen;
 * otherwise the content gets width x height pixels. The optional listener hears of dismissal,
 * taps on the content and the volume keys.
 */
public class ReaderEnrichmentDialog extends Dialog {

    public interface EnrichmentDialogListener {
        void onDismiss();

        void onVolumKeyUp();

        void onVolumKeyDown();

        void onContentViewClicked();
    }

    /**
     * May be null; each place that calls the listener checks it first.
     */
    private EnrichmentDialogListener mListener;
    private final GestureDetector mTapDetector;

    public ReaderEnrichmentDialog(Context context, View content, int width, int height, boolean fullScreen) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A view can have only one parent, so it is first removed from any layout it sits in;
        // otherwise the addView below would throw IllegalStateException.
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        FrameLayout frame = new FrameLayout(context);
        frame.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(frame);
        // A touch outside the window cancels the dialog, and the dismiss listener then calls
        // onDismiss.
        setCanceledOnTouchOutside(true);
        // Full screen only when both sizes are 0 and fullScreen is set: (true, 0, 0) fills the
        // screen, (true, 400, 300) gives 400x300 pixels, and (false, 0, 0) sets a 0x0 layout.
        if (fullScreen && width == 0 && height == 0) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            getWindow().setLayout(width, height);
        }
        mTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (mListener != null) {
                    mListener.onContentViewClicked();
                }
                // What this method returns does not matter, because dispatchTouchEvent ignores the
                // detector's result.
                return false;
            }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mListener != null) {
                    mListener.onDismiss();
                }
            }
        });
    }

    public void setEnrichmentDialogListener(EnrichmentDialogListener listener) {
        mListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every event before normal dispatch and consumes none, so the content
        // view still gets all its touches.
        mTapDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume keys are consumed only when a listener is set; without one they go to the
        // superclass and the system volume changes as usual.
        if (mListener != null && keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            mListener.onVolumKeyUp();
            return true;
        }
        if (mListener != null && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            mListener.onVolumKeyDown();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
