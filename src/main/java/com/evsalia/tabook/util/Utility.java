package com.evsalia.tabook.util;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Helpers used across the screens.
 */
public class Utility {

    private Utility() {
    }

    /**
     * Tabs in their own row (false) or in the action bar (true). Action bars without the
     * (hidden) method are left as they are.
     */
    public static void setHasEmbeddedTabs(ActionBar actionBar, boolean embedded) {
        if (actionBar == null) {
            return;
        }
        try {
            Method method = actionBar.getClass().getDeclaredMethod("setHasEmbeddedTabs", boolean.class);
            method.setAccessible(true);
            method.invoke(actionBar, embedded);
        } catch (Exception e) {
            Log.d("Utility", "setHasEmbeddedTabs: " + e);
        }
    }

    /**
     * True when overlays may be drawn (always before Android M). Otherwise it opens the system
     * settings screen for the permission and returns false, so the caller asks again later.
     */
    public static boolean isDrawOverlayPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (!Settings.canDrawOverlays(activity)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
            return false;
        }
        return true;
    }

    /**
     * Sets the list's height to the sum of its rows and dividers, so a list inside a scroll
     * container shows every row.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, listView);
            row.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
            height += row.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    /**
     * First-run wipe of stale data: everything in the app's data, cache and external files
     * folders except the preferences and the database, which are in use at that moment.
     */
    public static void clearApplicationData(Context context) {
        File appDir = context.getCacheDir().getParentFile();
        deleteChildren(appDir, true);
        File external = context.getExternalFilesDir(null);
        if (external != null) {
            deleteChildren(external, false);
        }
    }

    private static void deleteChildren(File dir, boolean keepInUse) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String name = child.getName();
            if (keepInUse && (name.equals("shared_prefs") || name.equals("databases") || name.equals("lib"))) {
                continue;
            }
            deleteRecursive(child);
        }
    }

    private static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }
}
