/*
 * Launches MainActivity through the full Robolectric lifecycle and waits for the catalogue sync.
 * It then reads the library and drawer lists through their adapters, renders the decor view to a
 * PNG and checks which issues the library shows. The static issueNames and shownDocuments are the
 * library readers that other test classes poll while they wait for the list to change.
 */
package com.evsalia.tabook;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: the app as its users run it. The backend stand-in serves (in-process when nothing
 * listens on its port), the store's billing stand-in is bound, MainActivity is launched and left
 * to sync; then it prints what the library screen shows and writes target/screenshots/library.png.
 * Run it with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Before
    public void setUp() throws Exception {
        AppHarness.setUpDevice();
    }

    @After
    public void tearDown() {
        AppHarness.tearDownDevice();
    }

    @Test
    public void startShowsTheCatalogue() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits up to 30 seconds for at least five issues, then gives half a second more of looper
        // and network time before reading.
        AppHarness.idleUntil(() -> issueNames(activity).size() >= 5, 30000);
        AppHarness.idleFor(500);

        List<String> issues = issueNames(activity);
        List<String> drawer = new ArrayList<String>();
        ListView drawerList = (ListView) activity.findViewById(R.id.drawer_upper_list);
        // Rows are built by the adapter with no recycled view, so their labels can be read even
        // for rows not laid out on screen.
        for (int i = 0; i < drawerList.getAdapter().getCount(); i++) {
            View row = drawerList.getAdapter().getView(i, null, drawerList);
            drawer.add(((TextView) row.findViewById(R.id.drawer_item_textbox)).getText().toString());
        }
        System.out.println("Library: " + issues);
        System.out.println("Drawer: " + drawer);

        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out by setup(), because a zero width or height makes
        // createBitmap throw IllegalArgumentException; the NATIVE graphics mode is what makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File screenshot = new File("target/screenshots/library.png");
        // mkdirs creates target/screenshots when it is missing and does nothing when it already
        // exists.
        screenshot.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(screenshot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + screenshot.getAbsolutePath());

        // The list itself is the failure message, so a failing run shows what was listed.
        assertTrue(issues.toString(), issues.contains("Daily News 1") && issues.contains("Weekly Review 2"));
        assertTrue(issues.toString(), !issues.contains("Daily News 0") && !issues.contains("Travel Guide Archive"));
    }

    /** The issue names in the library list, as its adapter binds them. */
    static List<String> issueNames(MainActivity activity) {
        // Names follow the adapter's order, so a caller can use an index here as a list position
        // only while every adapter item is a document.
        List<String> names = new ArrayList<String>();
        for (com.evsalia.tabook.Interface.CustomerHasDocumentsInterface document : shownDocuments(activity)) {
            names.add(document.getIssue().getIssueName());
        }
        return names;
    }

    /** The documents in the library list, as its adapter holds them. */
    static List<com.evsalia.tabook.Interface.CustomerHasDocumentsInterface> shownDocuments(MainActivity activity) {
        List<com.evsalia.tabook.Interface.CustomerHasDocumentsInterface> names = new ArrayList<com.evsalia.tabook.Interface.CustomerHasDocumentsInterface>();
        ViewGroup placeholder = (ViewGroup) activity.findViewById(R.id.issues_list_placeholder);
        // Returning an empty list instead of throwing while the list is not yet inflated lets
        // idleUntil poll from the very start.
        if (placeholder == null || placeholder.getChildCount() == 0) {
            return names;
        }
        // The library list is taken to be the placeholder's first child, whichever AdapterView
        // subclass it is.
        AdapterView<?> list = (AdapterView<?>) placeholder.getChildAt(0);
        // The adapter is checked again on every pass, and items of any other type are skipped.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof com.evsalia.tabook.Interface.CustomerHasDocumentsInterface) {
                names.add((com.evsalia.tabook.Interface.CustomerHasDocumentsInterface) item);
            }
        }
        return names;
    }
}
