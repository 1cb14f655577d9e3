/*
 * A full-width popup anchored over a ReaderViewControl. show places it at the top of the view:
 * below the action bar height for STYLE_TOP, or flush with the view's top, with an animation, for
 * STYLE_SEARCH. The window is its own dismiss listener, so subclasses react to dismissal by
 * overriding onDismiss.
 */
package com.evsalia.tabook.pdftron.reader.toolbars;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.evsalia.tabook.R;
import com.evsalia.tabook.pdftron.reader.ReaderViewControl;

public class Toolbar extends PopupWindow implements PopupWindow.OnDismissListener {

    protected Context mContext;
    protected ReaderViewControl mReaderViewControl;
    protected EditText mDummy;
    protected int mStyle;

    /**
     * These are the only styles show handles. Any other value sets the width but never shows the
     * popup.
     */
    public static final int STYLE_TOP = 1;
    public static final int STYLE_SEARCH = 2;

    public Toolbar(Context ctx, ReaderViewControl readerViewControl, int style) {
        super();

        mContext = ctx;
        mReaderViewControl = readerViewControl;

        mStyle = style;

        // Registering itself is what routes every dismissal to onDismiss, and subclasses override
        // it.
        this.setOnDismissListener(this);

        mDummy = new EditText(mContext);
        mDummy.setText("");
        mDummy.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        mDummy.setGravity(Gravity.CENTER_VERTICAL);
        mDummy.setMaxEms(0);
        mDummy.setVisibility(View.INVISIBLE);
        mDummy.setFocusable(false);

        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // Focusable so an EditText inside the popup can take keyboard input; outside touches are
        // also delivered to the popup.
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
    }

    /**
     * The width is reset to the view's current width on every call, and the position comes from
     * the view's screen coordinates.
     */
    public void show() {
        Log.d("Toolbar", "show");
        int[] loc = new int[2];
        mReaderViewControl.getLocationOnScreen(loc);
        setWidth(mReaderViewControl.getWidth());

        if (mStyle == STYLE_TOP) {
            // Stays 0 if the theme cannot resolve actionBarSize. For example, 56 dp at density 3
            // is 168 px, which becomes 158 px on API 21 and later.
            int barHeight = 0;
            TypedValue tv = new TypedValue();
            if (mContext.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                barHeight = TypedValue.complexToDimensionPixelSize(tv.data, mContext.getResources().getDisplayMetrics());
                // On API 21+ the popup overlaps the action bar slightly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    barHeight -= 10;
                }
            }
            this.showAtLocation(mReaderViewControl, Gravity.TOP, loc[0], loc[1] + barHeight);
        }
        else if (mStyle == STYLE_SEARCH) {
            Log.d("Toolbar", "Show with animation");
            // The animation is set before showAtLocation, so it applies to this showing.
            this.setAnimationStyle(R.style.Animation);
            this.showAtLocation(mReaderViewControl, Gravity.TOP, loc[0], loc[1]);
        }

    }

    @Override
    public void onDismiss() {

    }
}
