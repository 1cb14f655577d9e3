/*
 * Starts MainActivity against the local server and checks the library list: catalogue sync and
 * refresh, banners, grid and list views, tabs, search, sort and filter dialogs, the topic drawer,
 * row recycling, issue links and the switch between library and own documents. In setUp, each test
 * waits until at least five issues are listed. It then acts through views, menu items and dialog
 * fragments, idling the looper before it reads the list. The static helpers find adapter rows by
 * exact text, send a tap and read private fields; LibraryAccountTest uses indexOf as well.
 */
package com.evsalia.tabook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;

import com.evsalia.tabook.ui.BannerFlipper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

/** The library screen's jobs, from MainActivity as Robolectric launches it against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreenTest {

    /**
     * Kept alongside the activity so a test can drive lifecycle steps such as pause and resume.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppHarness.setUpDevice();
        // setup takes the activity through create, start, resume and visible, so the menu and
        // views exist before any test runs; the wait gives the catalogue sync up to 30 s.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        AppHarness.idleUntil(() -> AppStart.issueNames(activity).size() >= 5, 30000);
    }

    @After
    public void tearDown() {
        AppHarness.tearDownDevice();
    }

    private List<String> shown() {
        // Idles first, so filters and adapter updates posted by the last action are applied before
        // the names are read.
        AppHarness.idleFor(100);
        return AppStart.issueNames(activity);
    }

    private Menu menu() {
        return shadowOf(activity).getOptionsMenu();
    }

    private void selectMenu(int id) {
        activity.onOptionsItemSelected(menu().findItem(id));
        AppHarness.idleFor(100);
    }

    private DialogFragment dialog(String tag) {
        // Dialogs are found as fragments by the tag the activity shows them under.
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    private static void click(AdapterView<?> list, int position) {
        // Unlike drawerRow in LibraryAccountTest, this passes the adapter's real item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    @Test
    public void startSyncsTheCatalogueAndDropsAWithdrawnIssue() throws Exception {
        // Sorted so that only the set of names is compared, not the display order.
        assertEquals("[Daily News 1, Daily News 2, Travel Guide Alps, Weekly Review 1, Weekly Review 2]", sorted(shown()));
        AppHarness.backend.withdraw(103);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) getField(activity, "mIssueDisplayHandler")).onRefresh();
        // The refresh must remove the withdrawn issue, leaving four.
        AppHarness.idleUntil(() -> !AppStart.issueNames(activity).contains("Weekly Review 1"), 20000);
        assertEquals(4, shown().size());
    }

    @Test
    public void bannersShowAndOpenTheirTargets() {
        ViewGroup flipperFrame = (ViewGroup) activity.findViewById(R.id.banner_view_flipper);
        // Waits until the flipper has been added and holds both banners, which load after the
        // screen starts.
        AppHarness.idleUntil(() -> flipperFrame.getChildCount() > 0
                && ((BannerFlipper) flipperFrame.getChildAt(0)).getChildCount() == 2, 20000);
        BannerFlipper flipper = (BannerFlipper) flipperFrame.getChildAt(0);
        List<String> targets = new java.util.ArrayList<String>();
        // Each banner is shown and tapped in turn; its target is recorded as the started class
        // plus its url or issue_id extra, and contains is used because banner order is not
        // checked.
        for (int i = 0; i < 2; i++) {
            flipper.setDisplayedChild(i);
            tap(flipper);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertNotNull(started);
            targets.add(started.getComponent().getShortClassName() + " " + (started.hasExtra("url") ? started.getStringExtra("url") : started.getIntExtra("issue_id", 0)));
        }
        assertTrue(targets.toString(), targets.contains(".PublicationDetailActivity 101"));
        assertTrue(targets.toString(), targets.contains(".WebViewActivity http://127.0.0.1:18080/account/1/offers/"));

        // After pause and resume there must still be exactly one flipper, running and holding both
        // banners, rather than a second one added.
        controller.pause().resume();
        AppHarness.idleFor(100);
        assertEquals(1, flipperFrame.getChildCount());
        BannerFlipper resumed = (BannerFlipper) flipperFrame.getChildAt(0);
        assertTrue(resumed.isFlipping() && resumed.getChildCount() == 2);
    }

    @Test
    public void displayOptionsSwitchTheViewAndKeepTheChoice() {
        ViewGroup placeholder = (ViewGroup) activity.findViewById(R.id.issues_list_placeholder);
        // The grid is the default view.
        assertTrue(placeholder.getChildAt(0) instanceof GridView);
        selectMenu(R.id.display_options);
        ListView options = (ListView) dialog("DisplayDialog").getDialog().findViewById(R.id.list_display_options_list_view);
        // Option 1 switches to the list view and stores the choice as isBigListActive.
        click(options, 1);
        AppHarness.idleFor(100);
        assertTrue(placeholder.getChildAt(0) instanceof ListView);
        assertTrue(activity.getSharedPreferences("tabook_preferences", Context.MODE_PRIVATE).getBoolean("isBigListActive", false));
        // Switching views keeps all five issues.
        assertEquals(5, shown().size());
    }

    @Test
    public void tabsNarrowTheListToTheirFlag() {
        ActionBar actionBar = activity.getActionBar();
        // Expected names for each tab, in shown order; the tab's text becomes the assertion
        // message.
        List<String> expected = Arrays.asList("[Daily News 1, Weekly Review 2]", "[Daily News 2, Weekly Review 2, Travel Guide Alps]",
                "[Daily News 1, Weekly Review 1]");
        for (int i = 0; i < 3; i++) {
            actionBar.selectTab(actionBar.getTabAt(i));
            assertEquals(actionBar.getTabAt(i).getText().toString(), expected.get(i), shown().toString());
        }
        // Tab 3 shows the whole catalogue again.
        actionBar.selectTab(actionBar.getTabAt(3));
        assertEquals(5, shown().size());
    }

    @Test
    public void searchNarrowsTheListAndClearingShowsAll() {
        SearchView searchView = (SearchView) menu().findItem(R.id.search_action).getActionView();
        // Submitting the query keeps the two titles that contain "Review".
        searchView.setQuery("Review", true);
        assertEquals("[Weekly Review 1, Weekly Review 2]", shown().toString());
        // Setting an empty query without submitting is enough to show all five again.
        searchView.setQuery("", false);
        assertEquals(5, shown().size());
    }

    @Test
    public void sortAndFilterDialogsReorderAndNarrow() {
        selectMenu(R.id.sort_menu);
        android.app.Dialog sort = dialog("SortDialog").getDialog();
        // Index 0 is unused because sort positions start at 1; positions 3 and 4 are checked by
        // language and author, the others by name.
        String[] expected = {"", "[Daily News 1, Daily News 2, Travel Guide Alps, Weekly Review 1, Weekly Review 2]",
                "[Daily News 2, Daily News 1, Weekly Review 2, Weekly Review 1, Travel Guide Alps]",
                "[de, de, en, en, en]", "[Tom Reis, Editorial team, City desk, Anna Berg, Anna Berg]"};
        for (int order = 1; order <= 4; order++) {
            click((ListView) sort.findViewById(R.id.sort_list_view), order);
            List<String> shown = new java.util.ArrayList<String>();
            for (com.evsalia.tabook.Interface.CustomerHasDocumentsInterface doc : AppStart.shownDocuments(activity)) {
                shown.add(order == 3 ? doc.getIssue().getLanguage() : order == 4 ? doc.getIssue().getAuthor() : doc.getIssue().getIssueName());
            }
            assertEquals("sort order " + order, expected[order], shown.toString());
        }
        // Clicking Deutsch narrows the list to the German issues; the second click turns that
        // filter off before the Newspapers group is picked.
        click((ListView) sort.findViewById(R.id.filter_language_view), indexOf((ListView) sort.findViewById(R.id.filter_language_view), "Deutsch"));
        assertEquals("[Weekly Review 1, Weekly Review 2]", sorted(shown()));
        click((ListView) sort.findViewById(R.id.filter_language_view), indexOf((ListView) sort.findViewById(R.id.filter_language_view), "Deutsch"));
        click((ListView) sort.findViewById(R.id.filter_group_view), indexOf((ListView) sort.findViewById(R.id.filter_group_view), "Newspapers"));
        assertEquals("[Daily News 1, Daily News 2]", sorted(shown()));
        SearchView searchView = (SearchView) menu().findItem(R.id.search_action).getActionView();
        // Search applies on top of the group filter, so no newspaper matches "Review".
        searchView.setQuery("Review", true);
        assertEquals("[]", shown().toString());
        searchView.setQuery("", false);
        sort.dismiss();

        selectMenu(R.id.title_filter_menu);
        ListView titles = (ListView) dialog("titleFilterDialog").getDialog().findViewById(R.id.filter_title_view);
        click(titles, indexOf(titles, "Travel Guide"));
        // Picking the Travel Guide title may leave the list empty or showing the one Alps issue;
        // both pass.
        assertTrue(shown().toString(), shown().isEmpty() || shown().equals(Arrays.asList("Travel Guide Alps")));
    }

    @Test
    public void topicFilterShowsATopicAndItsSubtopicsAndBackReturns() {
        // The lower drawer list holds the topic tree.
        ListView topics = (ListView) activity.findViewById(R.id.drawer_lower_list);
        int news = indexOf(topics, "News");
        click(topics, news);
        AppHarness.idleFor(100);
        // The News topic shows its issues, and its subtopics, such as City, replace the topic
        // list.
        assertEquals("[Daily News 1, Daily News 2, Weekly Review 1, Weekly Review 2]", sorted(shown()));
        assertTrue(indexOf(topics, "City") > 0);
        // Back returns to the top-level topics and the full list.
        activity.findViewById(R.id.topic_list_back_button).performClick();
        AppHarness.idleFor(100);
        assertTrue(indexOf(topics, "Leisure") > 0);
        assertEquals(5, shown().size());
    }

    @Test
    public void aRecycledRowDropsTheCoverOfItsEarlierIssue() {
        // The first child of the placeholder is the issue grid or list.
        AdapterView<?> list = (AdapterView<?>) ((ViewGroup) activity.findViewById(R.id.issues_list_placeholder)).getChildAt(0);
        View row = list.getAdapter().getView(0, null, list);
        android.widget.ImageView cover = (android.widget.ImageView) row.findViewById(R.id.tile_list_image_view);
        // Waits until row 0's cover has loaded and replaced the placeholder.
        AppHarness.idleUntil(() -> shadowOf(cover.getDrawable()).getCreatedFromResId() != R.drawable.cover_placeholder, 10000);
        ((com.evsalia.tabook.Interface.CustomerHasDocumentsInterface) list.getAdapter().getItem(1)).getIssue().setCoverWidth(0);
        // Rebinds the same row view to item 1, whose cover width is now 0; the cover must go back
        // to the placeholder instead of keeping item 0's image.
        list.getAdapter().getView(1, row, list);
        AppHarness.idleFor(300);
        assertEquals(R.drawable.cover_placeholder, shadowOf(cover.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void anIssueLinkOpensItsDetailPageWhenTheListDoesNotShowIt() {
        ((SearchView) menu().findItem(R.id.search_action).getActionView()).setQuery("nothing like this", true);
        // The first activity's list is emptied, so the linked issue is not on screen.
        assertTrue(shown().isEmpty());
        MainActivity linked = Robolectric.buildActivity(MainActivity.class,
                new Intent(activity, MainActivity.class).putExtra("publicationID", "103")).setup().get();
        AppHarness.idleFor(300);
        // Lets delayed work, such as opening the linked issue, run.
        AppHarness.aSecondLater();
        Intent started = shadowOf(linked).getNextStartedActivity();
        // Skips other started activities until it reaches the detail page.
        while (started != null && !PublicationDetailActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(linked).getNextStartedActivity();
        }
        assertNotNull(started);
        assertEquals(103, started.getIntExtra("issue_id", 0));
    }

    @Test
    public void drawerSwitchesBetweenLibraryAndMyDocuments() throws Exception {
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_upper_list);
        // A fresh device owns no documents, so My documents is empty.
        click(drawer, indexOf(drawer, "My documents"));
        assertTrue(shown().isEmpty());
        click(drawer, indexOf(drawer, "Library"));
        assertEquals(5, shown().size());
    }

    // ---- helpers ----

    static int indexOf(ListView list, String text) {
        // Builds each row without a convertView and returns the first whose view tree has a text
        // view showing exactly this text; it throws when none matches, so the test fails with the
        // row name.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (containsText(row, text)) {
                return i;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** True when a text view under the view shows exactly this text. */
    static boolean indexOfText(View view, String text) {
        // Exposes the exact-match search to other test classes.
        return containsText(view, text);
    }

    private static boolean containsText(View view, String text) {
        // Any TextView counts, buttons included; contentEquals needs the whole text to match, so
        // "News" does not match "Daily News 1".
        if (view instanceof android.widget.TextView) {
            return text.contentEquals(((android.widget.TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Searches the children depth first and stops at the first match.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (containsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String sorted(List<String> names) {
        // Sorts a copy in natural string order and returns it in List.toString form, so it
        // compares with the literal lists.
        String[] array = names.toArray(new String[0]);
        Arrays.sort(array);
        return Arrays.toString(array);
    }

    static void tap(View view) {
        // Sends a down and an up at the same point 50 ms apart, so the view's own touch handling
        // decides what the tap does, unlike performClick.
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
    }

    static Object getField(Object target, String name) throws Exception {
        // getDeclaredField sees only fields declared on the target's own class, not inherited
        // ones; setAccessible lets private fields be read.
        java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
