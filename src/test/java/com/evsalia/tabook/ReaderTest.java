/*
 * Robolectric tests drive ReaderActivity on issue 101. setUp brings the device up through
 * AppHarness and waits for the library to list issues. It obtains issue 101 from its detail screen
 * and cycles the library back to resumed. It then waits for issue 103 to report a download state
 * and opens a reader for issue 101, title 1. The activity and its ReaderViewControl are kept in
 * fields that every test shares. Tests tap buttons, menu items, dialog rows and enrichment views,
 * then check the current page, dialogs, started intents or document state. Small helpers look up
 * dialog fragments by tag, fire menu items, click list rows and find enrichment buttons by id.
 */
package com.evsalia.tabook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.evsalia.tabook.pdftron.reader.ReaderViewControl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The reader's jobs, on issue 101 downloaded from the backend stand-in (its PDF encrypted with the session's DRM password). */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /**
     * The reader under test, built fresh by each setUp through openReader for issue 101 and title
     * 1.
     */
    private ReaderActivity reader;
    /**
     * Page view found under R.id.readerView1; tests read the current page, the document, child
     * views and the presentation mode from it.
     */
    private ReaderViewControl view;

    @Before
    public void setUp() throws Exception {
        AppHarness.setUpDevice();
        ActivityController<MainActivity> libraryController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity library = libraryController.get();
        // Waits up to 30000 ms until the library lists at least five issue names, so the detail
        // screen for 101 can be opened.
        AppHarness.idleUntil(() -> AppStart.issueNames(library).size() >= 5, 30000);
        PublicationDetailActivity detail = AppFlows.openDetail(library, 101);
        AppFlows.obtainAsReader(detail, 101);
        // back in the library, which syncs the logged-in user's catalogue
        libraryController.pause().stop().restart().start().resume();
        // Waits up to 30000 ms for issue 103 to have a download state after the resume sync.
        // anAnchorToAnotherDownloadedIssueOpensItAndJumpBackReturns later downloads 103 and needs
        // it to be known by then.
        AppHarness.idleUntil(() -> AppFlows.downloadState(library, 103) != null, 30000);
        // Keeps only the activity; the controller is dropped because these tests never drive this
        // reader's lifecycle.
        reader = openReader(101, 1).get();
        view = (ReaderViewControl) reader.findViewById(R.id.readerView1);
    }

    @After
    public void tearDown() {
        // Runs after every test, including the ones that stop the backend or change preferences.
        AppHarness.tearDownDevice();
    }

    /**
     * Puts the "issue_id" and "title_id" extras on the intent and runs the activity through
     * setup(). It then idles 300 ms so work posted during opening has run before callers look at
     * the view. The controller is returned so a caller can drive the lifecycle, as
     * backClosesTheReader does with destroy.
     */
    static ActivityController<ReaderActivity> openReader(int issueId, int titleId) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ReaderActivity.class)
                .putExtra("issue_id", issueId).putExtra("title_id", titleId);
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        AppHarness.idleFor(300);
        return controller;
    }

    @Test
    public void opensWithTheDrmPasswordAndPlacesPageOneEnrichments() {
        // Opening succeeded only if the session's DRM password unlocked the PDF: a document is
        // present and the activity is not finishing.
        assertNotNull(view.getDoc());
        assertFalse(reader.isFinishing());
        assertEquals("Daily News 1", reader.getActionBar().getTitle().toString());
        assertEquals(1, view.getCurrentPage());
        // Page 1 carries at least four enrichment buttons, placed as child views of the page view.
        assertTrue("enrichment buttons on page 1: " + view.getChildCount(), view.getChildCount() >= 4);
    }

    @Test
    public void aWrongSaltLeavesThePublicationClosed() {
        // Writes a different "drm_salt" before a second reader opens the same issue. The test
        // expects that reader to end up with no document and to be finishing.
        AppFlows.prefs(reader).edit().putString("drm_salt", "not-the-session-salt").commit();
        ActivityController<ReaderActivity> other = openReader(101, 1);
        assertNull(((ReaderViewControl) other.get().findViewById(R.id.readerView1)).getDoc());
        assertTrue(other.get().isFinishing());
    }

    /**
     * Idles 100 ms so a posted show has happened, then looks the fragment up by tag. Returns null
     * when no fragment has that tag; otherwise returns its Dialog.
     */
    private android.app.Dialog dialog(String tag) {
        AppHarness.idleFor(100);
        android.app.DialogFragment fragment = AppFlows.dialog(reader, tag);
        return fragment == null ? null : fragment.getDialog();
    }

    /**
     * Takes the item from the shadow options menu and calls onOptionsItemSelected directly rather
     * than tapping, then idles 100 ms for posted work.
     */
    private void menu(int id) {
        AppHarness.aSecondLater();
        reader.onOptionsItemSelected(shadowOf(reader).getOptionsMenu().findItem(id));
        AppHarness.idleFor(100);
    }

    /**
     * Builds the row view from the adapter and passes its position and adapter id to
     * performItemClick. The list's OnItemClickListener gets the same arguments as a real tap. The
     * position must be within the adapter's count.
     */
    private static void click(android.widget.AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    @Test
    public void tapsChaptersSliderAndOrientationMoveThroughThePages() {
        View bottomBar = reader.findViewById(R.id.bottomBarButtons);
        // Whichever visibility the bar starts with, one confirmed single tap must flip it; the 600
        // ms idle lets the toggle finish before isShown is read.
        boolean shown = bottomBar.isShown();
        reader.onSingleTapConfirmed(null);
        AppHarness.idleFor(600);
        assertEquals(!shown, bottomBar.isShown());

        AppHarness.aSecondLater();
        // From page 1, next chapter lands on page 3 and previous chapter goes back to page 1, so
        // in this issue chapters start on pages 1 and 3.
        reader.findViewById(R.id.buttonNextChapter).performClick();
        assertEquals(3, view.getCurrentPage());
        AppHarness.aSecondLater();
        reader.findViewById(R.id.buttonPreviousChapter).performClick();
        assertEquals(1, view.getCurrentPage());

        // The SeekBar is the first child of the thumbseekbar container. Its listener is called
        // directly: progress 1 must show page 2, that is page = progress + 1.
        android.widget.SeekBar seekBar = (android.widget.SeekBar) ((android.view.ViewGroup) reader.findViewById(R.id.thumbseekbar)).getChildAt(0);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1, true);
        assertEquals(2, view.getCurrentPage());

        // Portrait starts in SINGLE. After "+land" is applied and the changed configuration is
        // delivered, the reader must switch to FACING_COVER.
        assertEquals(com.pdftron.pdf.PDFViewCtrl.PagePresentationMode.SINGLE, view.getPagePresentationMode());
        org.robolectric.RuntimeEnvironment.setQualifiers("+land");
        reader.onConfigurationChanged(reader.getResources().getConfiguration());
        assertEquals(com.pdftron.pdf.PDFViewCtrl.PagePresentationMode.FACING_COVER, view.getPagePresentationMode());
    }

    @Test
    public void indexListsRubricsAndArticlesAndJumps() {
        AppHarness.aSecondLater();
        reader.findViewById(R.id.buttonIndex).performClick();
        android.widget.ListView index = (android.widget.ListView) dialog("Index").findViewById(R.id.reader_index_dialog_list_view);
        // Looks up the row of the "Harbour festival" article; the rubric row "Culture" must be
        // listed as well.
        int harbour = LibraryScreenTest.indexOf(index, "Harbour festival");
        assertTrue(LibraryScreenTest.indexOf(index, "Culture") >= 0);
        // Clicking the article row must jump to its page, 3.
        click(index, harbour);
        assertEquals(3, view.getCurrentPage());
    }

    @Test
    public void bookmarksAreAddedListedJumpedToAndDeleted() {
        // The bookmark is saved on page 2. The reader then moves to page 4, so the later jump back
        // to page 2 can be seen.
        view.setCurrentPage(2);
        menu(R.id.add_bookmark);
        android.app.Dialog add = dialog("New Bookmark");
        add.findViewById(R.id.reader_bookmarks_dialog_new_bookmark_save).performClick();
        view.setCurrentPage(4);
        AppHarness.aSecondLater();
        reader.findViewById(R.id.buttonBookmarks).performClick();
        android.widget.ListView list = (android.widget.ListView) dialog("Bookmarks").findViewById(R.id.reader_bookmarks_dialog_list_view);
        assertEquals(1, list.getAdapter().getCount());
        // Exactly one bookmark is listed, and its row reads "Bookmark" at position 0.
        assertTrue(LibraryScreenTest.indexOf(list, "Bookmark") == 0);
        click(list, 0);
        assertEquals(2, view.getCurrentPage());

        AppHarness.aSecondLater();
        reader.findViewById(R.id.buttonBookmarks).performClick();
        list = (android.widget.ListView) dialog("Bookmarks").findViewById(R.id.reader_bookmarks_dialog_list_view);
        // Calls the long-click listener directly with a null view for row 0. The delete button in
        // the latest AlertDialog then has to empty the same adapter that is still held.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AppHarness.idleFor(100);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).findViewById(R.id.reader_bookmarks_dialog_delete_bookmark_delete).performClick();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void theEyeButtonHidesAndShowsTheAnnotations() throws Exception {
        AppHarness.aSecondLater();
        reader.findViewById(R.id.buttonHideUserAnnotations).performClick();
        // mAnnotationsVisible is private and is read through LibraryScreenTest.getField. Hiding
        // must also leave the document marked modified.
        assertFalse((Boolean) LibraryScreenTest.getField(reader, "mAnnotationsVisible"));
        assertTrue(view.getDoc().isModified());
        AppHarness.aSecondLater();
        reader.findViewById(R.id.buttonHideUserAnnotations).performClick();
        assertTrue((Boolean) LibraryScreenTest.getField(reader, "mAnnotationsVisible"));
    }

    @Test
    public void searchFindsAWordOnALaterPageAndReportsMisses() {
        menu(R.id.search_action);
        com.evsalia.tabook.pdftron.reader.toolbars.ReaderSearchToolBar bar =
                (com.evsalia.tabook.pdftron.reader.toolbars.ReaderSearchToolBar) getFieldQuietly(reader, "mReaderSearchToolBar");
        android.widget.EditText field = (android.widget.EditText) bar.getContentView().findViewById(R.id.searchField);
        field.setText("harbour");
        // button6 starts the search. Lower-case "harbour" must be found on page 3 with a non-empty
        // selection path.
        bar.getContentView().findViewById(R.id.button6).performClick();
        AppHarness.idleFor(100);
        assertEquals(3, view.getCurrentPage());
        assertFalse(bar.getSelectedTextPath().isEmpty());
        assertEquals(0, ((android.widget.FrameLayout) reader.findViewById(R.id.overlay_fragment_container)).getChildCount() == 0 ? 1 : 0, 0);

        // The capitalised term must end in a dialog tagged "dialog". searchOptionsChangeTheResult
        // shows how a search option changes which spellings match.
        field.setText("Harbour");
        bar.getContentView().findViewById(R.id.button6).performClick();
        assertNotNull(dialog("dialog"));
    }

    /**
     * Turns any exception from getField into an AssertionError, so callers and lambdas need no
     * throws clause and a bad field name fails the test.
     */
    private static Object getFieldQuietly(Object target, String name) {
        try {
            return LibraryScreenTest.getField(target, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void helpOpensTheFaqAndHomeClosesTheReader() {
        menu(R.id.help_action);
        // The help item must start FaqViewActivity.
        assertEquals(FaqViewActivity.class.getName(), AppFlows.nextStarted(reader).getComponent().getClassName());
        AppHarness.aSecondLater();
        // The home item is not part of the inflated options menu, so a RoboMenuItem with
        // android.R.id.home is passed in instead.
        reader.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        assertTrue(reader.isFinishing());
    }

    @Test
    public void backClosesTheReader() {
        // A full down/up pair of BACK is dispatched, as a key press would send it.
        android.view.KeyEvent down = new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK);
        android.view.KeyEvent up = new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK);
        reader.dispatchKeyEvent(down);
        reader.dispatchKeyEvent(up);
        AppHarness.idleFor(100);
        assertTrue(reader.isFinishing());

        // closed readers no longer open the links the reader pages send
        openReader(101, 1).pause().stop().destroy();
        // Counts the dialogs shown so far. A reader that was opened and then destroyed gets the
        // "enrichment-url-event" broadcast, and the count must not change.
        int shown = org.robolectric.shadows.ShadowDialog.getShownDialogs().size();
        android.support.v4.content.LocalBroadcastManager.getInstance(reader.getApplicationContext())
                .sendBroadcast(new Intent("enrichment-url-event").putExtra("url", "http://127.0.0.1:18080/"));
        AppHarness.idleFor(200);
        assertEquals(shown, org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
    }

    /**
     * A chooser intent wraps the real intent in EXTRA_INTENT; this unwraps it so its extras can be
     * checked.
     */
    private static Intent chosen(Intent chooser) {
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareSendsTheLinkTheScreenshotAndTheForm() {
        String[] storage = {android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        reader.findViewById(R.id.buttonShare).performClick();
        android.widget.ListView asking = (android.widget.ListView) dialog("Share").findViewById(R.id.reader_share_options_dialog_list_view);
        click(asking, LibraryScreenTest.indexOf(asking, "Send screenshot"));
        // Choosing the screenshot first triggers a runtime permission request started for result.
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(reader).getNextStartedActivityForResult();
        // Grants both storage permissions, then returns the request's result with the permission
        // names and results {0, 0}. In PackageManager, 0 is PERMISSION_GRANTED.
        shadowOf(reader.getApplication()).grantPermissions(storage);
        shadowOf(reader).receiveResult(request.intent, android.app.Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", storage)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {0, 0}));
        AppHarness.idleFor(200);
        Intent granted = AppFlows.nextStarted(reader);
        // If the next started intent carries the same action as the permission request, it is
        // skipped so the chooser that follows is read.
        granted = request.intent.getAction().equals(granted.getAction()) ? AppFlows.nextStarted(reader) : granted;
        assertEquals("[reader@example.com]", java.util.Arrays.toString(chosen(granted).getStringArrayExtra(Intent.EXTRA_EMAIL)));
        String[] rows = {"Share link", "Send screenshot", "Send form to address 1"};
        Intent[] sent = new Intent[rows.length];
        // Opens the Share dialog once for each row in turn and keeps the intent inside each
        // chooser. sent[i] belongs to rows[i].
        for (int i = 0; i < rows.length; i++) {
            AppHarness.aSecondLater();
            reader.findViewById(R.id.buttonShare).performClick();
            android.widget.ListView options = (android.widget.ListView) dialog("Share").findViewById(R.id.reader_share_options_dialog_list_view);
            click(options, LibraryScreenTest.indexOf(options, rows[i]));
            AppHarness.idleFor(200);
            sent[i] = chosen(AppFlows.nextStarted(reader));
        }
        // The shared link is built from the issue's title id 1, issue id 101 and language "en".
        assertEquals("http://127.0.0.1:18080/share/1/101?lang=en", sent[0].getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("[reader@example.com]", java.util.Arrays.toString(sent[1].getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals("content", ((android.net.Uri) sent[1].getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        assertEquals("[forms@example.com]", java.util.Arrays.toString(sent[2].getStringArrayExtra(Intent.EXTRA_EMAIL)));
        // The form goes to a fixed address and must carry an attachment.
        assertNotNull(sent[2].getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void searchOptionsChangeTheResult() {
        menu(R.id.search_action);
        com.evsalia.tabook.pdftron.reader.toolbars.ReaderSearchToolBar bar =
                (com.evsalia.tabook.pdftron.reader.toolbars.ReaderSearchToolBar) getFieldQuietly(reader, "mReaderSearchToolBar");
        // A long click on the search field opens the "Search Options" list.
        bar.getContentView().findViewById(R.id.searchField).performLongClick();
        android.app.AlertDialog options = (android.app.AlertDialog) dialog("Search Options");
        android.widget.ListView list = options.getListView();
        // Option 0 makes "HARBOUR" match the text on page 3, and no error dialog may appear.
        click(list, 0);
        ((android.widget.EditText) bar.getContentView().findViewById(R.id.searchField)).setText("HARBOUR");
        bar.getContentView().findViewById(R.id.button6).performClick();
        assertEquals(3, view.getCurrentPage());
        assertNull(AppFlows.dialog(reader, "dialog"));

        bar.getContentView().findViewById(R.id.searchField).performLongClick();
        // Option 2 must make "harb(our" fail with the invalid-term message instead of a plain
        // miss.
        click(((android.app.AlertDialog) dialog("Search Options")).getListView(), 2);
        ((android.widget.EditText) bar.getContentView().findViewById(R.id.searchField)).setText("harb(our");
        bar.getContentView().findViewById(R.id.button6).performClick();
        assertEquals("The search term is not valid.", ((android.widget.TextView) dialog("dialog").findViewById(R.id.generic_error_textview)).getText().toString());
    }

    @Test
    public void drawingToolsOpenSwitchToolsAndCloseBringsTheBarsBack() throws Exception {
        View bottomBar = reader.findViewById(R.id.bottomBarButtons);
        menu(R.id.drawing_tools);
        // The annotation toolbar is read from the private mAnnotationToolbar field. Opening it
        // must hide the bottom bar.
        com.pdftron.pdf.controls.AnnotationToolbar toolbar = (com.pdftron.pdf.controls.AnnotationToolbar) getFieldQuietly(reader, "mAnnotationToolbar");
        assertTrue(toolbar.isShowing());
        assertFalse(bottomBar.isShown());
        toolbar.getView().findViewById(R.id.controls_annotation_toolbar_tool_rectangle).performClick();
        // Picking the rectangle tool must put the ToolManager into e_rect_create.
        assertEquals(com.pdftron.pdf.tools.ToolManager.e_rect_create,
                ((com.pdftron.pdf.tools.ToolManager) getFieldQuietly(reader, "mToolManager")).getTool().getMode());
        toolbar.getView().findViewById(R.id.controls_annotation_toolbar_btn_close).performClick();
        // After close and a 600 ms idle, the toolbar is gone and the bottom bar is shown again.
        AppHarness.idleFor(600);
        assertFalse(toolbar.isShowing());
        assertTrue(bottomBar.isShown());
    }

    @Test
    public void synchronizeSavesTheReadersOwnAnnotationsAndMergesAnotherDevicesRevision() throws Exception {
        // a stroke on page 2 leaves an annotation in the open document; closing the tools exports it
        org.apache.pdfbox.pdmodel.PDPage page2 = ((org.apache.pdfbox.pdmodel.PDDocument) LibraryScreenTest.getField(view.getDoc(), "mDocument")).getPage(1);
        java.util.List<org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation> annots = page2.getAnnotations();
        org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquareCircle stroke = new org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquareCircle(
                org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquareCircle.SUB_TYPE_SQUARE);
        // PDRectangle takes x, y, width, height: an 80 by 40 square at 50, 50.
        stroke.setRectangle(new org.apache.pdfbox.pdmodel.common.PDRectangle(50, 50, 80, 40));
        annots.add(stroke);
        page2.setAnnotations(annots);
        // Opens and closes the drawing tools so the export described above runs.
        menu(R.id.drawing_tools);
        ((com.pdftron.pdf.controls.AnnotationToolbar) getFieldQuietly(reader, "mAnnotationToolbar")).getView()
                .findViewById(R.id.controls_annotation_toolbar_btn_close).performClick();
        AppHarness.idleFor(600);

        menu(R.id.synchronize);
        // With the reader's own annotations exported, the dialog offers Save.
        View save = dialog("Synchronize").findViewById(R.id.reader_synchronize_dialog_save_button);
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        AppHarness.idleFor(1000);
        menu(R.id.synchronize);
        android.widget.ListView own = (android.widget.ListView) dialog("Synchronize").findViewById(R.id.reader_synchronize_dialog_list_view);
        // After saving, the list must show exactly one revision, the one just saved.
        AppHarness.idleUntil(() -> own.getAdapter() != null && own.getAdapter().getCount() == 1, 10000);

        // Another device of the same account uploads a square, so the list must reach two rows.
        uploadFromOtherDevice("<square page=\"0\" rect=\"100,100,200,200\" color=\"#FF0000\" name=\"tablet-square\" title=\"Tablet\"/>");
        // Counts annotations before merging; merging the tablet revision must add exactly one.
        int before = view.getDoc().getPage(1).getNumAnnots();
        menu(R.id.synchronize);
        android.widget.ListView list = (android.widget.ListView) dialog("Synchronize").findViewById(R.id.reader_synchronize_dialog_list_view);
        AppHarness.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 10000);
        // The order of the two rows is not fixed, so the row whose description starts with
        // "Tablet" is chosen.
        int tablet = ((android.widget.TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.description)).getText().toString().startsWith("Tablet") ? 0 : 1;
        click(list, tablet);
        // Any exception while the document is read counts as "not yet", and polling goes on for up
        // to 10000 ms.
        AppHarness.idleUntil(() -> {
            try {
                return view.getDoc() != null && view.getDoc().getPage(1).getNumAnnots() == before + 1;
            } catch (Exception e) {
                return false;
            }
        }, 10000);

        // a download the network drops ends with a message
        menu(R.id.synchronize);
        android.widget.ListView again = (android.widget.ListView) dialog("Synchronize").findViewById(R.id.reader_synchronize_dialog_list_view);
        AppHarness.idleUntil(() -> again.getAdapter() != null && again.getAdapter().getCount() == 2, 10000);
        // The backend is stopped before the row is clicked, so the revision download fails and the
        // "Download failed" toast must appear.
        AppHarness.backend.stop();
        click(again, tablet);
        AppHarness.idleUntil(() -> AppFlows.toasts(reader).contains("Download failed"), 10000);
    }

    /** The same account uploads annotations from its other device. */
    private static void uploadFromOtherDevice(String annotation) throws Exception {
        // Logs in with a different uid for the same account. The password is sent as the MD5 hex
        // of "secret1", and session_id is taken from the JSON reply. The XFDF is posted as
        // multipart field "body" with device_name "Tablet", and the call must succeed.
        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
        String base = "http://127.0.0.1:18080/api/1/";
        String login = client.newCall(new okhttp3.Request.Builder().url(base + "authenticate.php?uid=tablet-2&email=reader%40example.com&password="
                + md5("secret1")).build()).execute().body().string();
        String session = new org.json.JSONObject(login).getString("session_id");
        String xfdf = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><xfdf xmlns=\"http://ns.adobe.com/xfdf/\"><annots>" + annotation + "</annots></xfdf>";
        okhttp3.RequestBody body = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("body", "annotations.xfdf", okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/xml"), xfdf)).build();
        assertTrue(client.newCall(new okhttp3.Request.Builder().url(base + "setDeviceAnnotation.php?session_id=" + session
                + "&issue_id=101&device_name=Tablet").post(body).build()).execute().isSuccessful());
    }

    static String md5(String text) throws Exception {
        // Signum 1 keeps the BigInteger non-negative, and "%032x" pads to 32 hex digits. A digest
        // starting with byte 0x0a would otherwise print without its leading zero.
        return String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
    }

    /** The view the reader placed for an enrichment of the shown page. */
    private View enrichmentView(int id) {
        AppHarness.idleFor(100);
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            Object enrichment = child instanceof com.evsalia.tabook.pdftron.reader.enrichments.EnrichmentButton
                    ? getFieldQuietly(child, "mEnrichment") : null;
            if (enrichment != null && ((com.evsalia.tabook.pdftron.reader.enrichments.EnrichmentAbstract) enrichment).getId() == id) {
                return child;
            }
        }
        return null;
    }

    /**
     * Finds the enrichment button, clicks it and idles 200 ms for the dialog or page change it
     * posts.
     */
    private void tapEnrichment(int id) {
        AppHarness.aSecondLater();
        enrichmentView(id).performClick();
        AppHarness.idleFor(200);
    }

    private static android.app.Dialog latestDialog() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /**
     * Takes the content frame's first child and then that view's first child, which is where the
     * enrichment dialogs in these tests hold their view.
     */
    private static View contentOf(android.app.Dialog dialog) {
        return ((android.view.ViewGroup) ((android.view.ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /**
     * The path is built under the external files dir at Publications/1/101/<folder>/<name>.
     * Registering MediaInfo (5000 ms duration, 0 ms preparation delay) lets ShadowMediaPlayer play
     * that path; the path is returned.
     */
    private String media(String folder, String name) {
        String path = new java.io.File(reader.getExternalFilesDir(null), "Publications/1/101/" + folder + "/" + name).getAbsolutePath();
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(path),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(5000, 0));
        return path;
    }

    @Test
    public void pageOneEnrichmentsLinkAnchorsAndComment() {
        // Enrichment 1 opens a ReaderEnrichmentDialog whose WebView has loaded the account link.
        tapEnrichment(1);
        assertTrue(latestDialog() instanceof com.evsalia.tabook.ui.dialogs.ReaderEnrichmentDialog);
        assertEquals("http://127.0.0.1:18080/account/1/council/", shadowOf((android.webkit.WebView) contentOf(latestDialog())).getLastLoadedUrl());
        latestDialog().dismiss();

        // Enrichment 11 adds one tooltip with the comment's title and text; a second tap removes
        // it after a 500 ms idle.
        tapEnrichment(11);
        com.nhaarman.supertooltips.ToolTipRelativeLayout tooltips = view.getToolTipRelativeLayout();
        assertEquals(1, tooltips.getChildCount());
        assertTrue(LibraryScreenTest.indexOfText(tooltips, "Editor's note\nThis issue was printed on recycled paper."));
        tapEnrichment(11);
        AppHarness.idleFor(500);
        assertEquals(0, tooltips.getChildCount());

        // Enrichment 3 links to issue 103, which is not downloaded here, so an error dialog is
        // shown. The last test downloads 103 first.
        tapEnrichment(3);
        assertNotNull(AppFlows.dialog(reader, "errorDialog"));

        // Enrichment 2 anchors to page 3, and jump_back returns to the page the jump started from.
        tapEnrichment(2);
        assertEquals(3, view.getCurrentPage());
        menu(R.id.jump_back);
        assertEquals(1, view.getCurrentPage());
    }

    @Test
    public void pageTwoEnrichmentsAudioVideoAndPdf() {
        // Both media files are registered before the page is shown, so the audio and video
        // enrichments can prepare.
        media("audio", "interview.mp3");
        media("video", "festival.mp4");
        view.setCurrentPage(2);
        tapEnrichment(4);
        com.evsalia.tabook.pdftron.reader.enrichments.AudioView audio = (com.evsalia.tabook.pdftron.reader.enrichments.AudioView) contentOf(latestDialog());
        ((android.view.ViewGroup) audio).getChildAt(0).performClick();
        assertTrue(audio.isPlaying());
        latestDialog().dismiss();
        // Dismissing the audio dialog must stop playback.
        assertFalse(audio.isPlaying());

        tapEnrichment(5);
        // Drawables are compared by the resource they were created from, not by instance: the
        // first tap shows the stop image and the second the inactive one.
        assertEquals(shadowOf(reader.getResources().getDrawable(R.drawable.reader_enrichment_button_audio_stop)).getCreatedFromResId(),
                shadowOf(enrichmentView(5).getBackground()).getCreatedFromResId());
        tapEnrichment(5);
        assertEquals(shadowOf(reader.getResources().getDrawable(R.drawable.reader_enrichment_button_audio_inactive)).getCreatedFromResId(),
                shadowOf(enrichmentView(5).getBackground()).getCreatedFromResId());

        tapEnrichment(6);
        // Enrichment 6 plays video on a SurfaceView inside the dialog.
        assertTrue(contentOf(latestDialog()) instanceof android.view.SurfaceView);
        latestDialog().dismiss();

        tapEnrichment(8);
        com.pdftron.pdf.PDFViewCtrl pdf = (com.pdftron.pdf.PDFViewCtrl) contentOf(latestDialog());
        // Enrichment 8 opens a one-page PDF in its own PDFViewCtrl.
        assertEquals(1, pdf.getPageCount());
    }

    @Test
    public void laterPagesPicturesMapInlineVideoAndMail() {
        media("video", "festival.mp4");
        view.setCurrentPage(3);
        AppHarness.idleFor(200);
        boolean inlineVideo = false;
        // Page 3 must hold an inline VideoView among the page view's children.
        for (int i = 0; i < view.getChildCount(); i++) {
            inlineVideo |= view.getChildAt(i) instanceof android.widget.VideoView;
        }
        assertTrue(inlineVideo);

        tapEnrichment(7);
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) contentOf(latestDialog());
        assertEquals(2, pager.getAdapter().getCount());
        // Six seconds of main-looper time must move the two-picture pager on from item 0 to item 1
        // without a swipe.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        assertEquals(1, pager.getCurrentItem());
        latestDialog().dismiss();

        tapEnrichment(10);
        com.google.android.gms.maps.MapView map = (com.google.android.gms.maps.MapView) contentOf(latestDialog());
        // The map dialog must show its title and the coordinates to five decimals.
        assertTrue(LibraryScreenTest.indexOfText(map, "Map\n53.54610, 9.96610"));
        latestDialog().dismiss();

        view.setCurrentPage(4);
        tapEnrichment(9);
        Intent mail = chosen(AppFlows.nextStarted(reader));
        assertEquals("[letters@example.com]", java.util.Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        // The mail enrichment on page 4 addresses the letters desk and attaches the issue's
        // timetable file.
        assertTrue(((android.net.Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("attachment/timetable.txt"));
    }

    @Test
    public void anAnchorToAnotherDownloadedIssueOpensItAndJumpBackReturns() {
        // Downloads issue 103 from a detail screen started over the reader. Enrichment 3 must then
        // open 103 in this reader, and jump_back must bring 101 back.
        PublicationDetailActivity detail = AppFlows.openDetail(reader, 103);
        detail.onIssueButtonClick(null);
        AppFlows.waitDownloaded(detail, 103);
        tapEnrichment(3);
        assertEquals("Weekly Review 1", reader.getActionBar().getTitle().toString());
        assertEquals(103, view.getPublication().getIssue_id().intValue());
        menu(R.id.jump_back);
        assertEquals(101, view.getPublication().getIssue_id().intValue());
    }
}
