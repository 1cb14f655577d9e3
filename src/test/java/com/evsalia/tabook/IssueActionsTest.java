/*
 * Each test starts from a synced library whose ActivityController is kept, so the screen can be
 * taken through its lifecycle. downloaded103 obtains issue 103 on its detail page and brings the
 * library back to the front. openActions taps an issue row's menu button and returns the dialog's
 * action list, and choose taps an action by its label. The tests then check started screens,
 * files, download state, toasts and the update flow, and separately that the FAQ screen keeps its
 * PDF across a rotation.
 */
package com.evsalia.tabook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evsalia.tabook.persistence.DownloadState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** The issue row's action menu in the library (read, details, delete, update) and the FAQ screen. */
@RunWith(RobolectricTestRunner.class)
public class IssueActionsTest {

    private MainActivity library;
    /**
     * Kept from setUp so downloaded103 can pause, stop and restart the same activity.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        AppHarness.setUpDevice();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        library = controller.get();
        AppHarness.idleUntil(() -> AppStart.issueNames(library).size() >= 5, 30000);
    }

    @After
    public void tearDown() {
        AppHarness.tearDownDevice();
    }

    /** Issue 103 obtained and downloaded, back in the library's my documents. */
    private void downloaded103() {
        PublicationDetailActivity detail = AppFlows.openDetail(library, 103);
        AppFlows.obtainAsReader(detail, 103);
        // Takes the library through pause, stop, restart, start and resume, as a return from the
        // detail page would, so that it lists the new download.
        controller.pause().stop().restart().start().resume();
        // Weekly Review 1 is the name issue 103 has in the list.
        AppHarness.idleUntil(() -> AppStart.issueNames(library).contains("Weekly Review 1"), 30000);
    }

    private ListView openActions(String issueName) {
        AdapterView<?> list = (AdapterView<?>) ((ViewGroup) library.findViewById(R.id.issues_list_placeholder)).getChildAt(0);
        // Precondition: the name is listed and no non-document item comes before it, because the
        // index in the name list is used as the adapter position.
        int position = AppStart.issueNames(library).indexOf(issueName);
        View row = list.getAdapter().getView(position, null, (ViewGroup) list);
        row.findViewById(R.id.tile_list_action_menu).performClick();
        AppHarness.idleFor(200);
        return (ListView) AppFlows.dialog(library, "dialog").getDialog().findViewById(R.id.issue_action_dialog_list_view);
    }

    private void choose(ListView actions, String label) {
        // Actions are looked up by label, so the test does not depend on their order in the
        // dialog.
        int position = LibraryScreenTest.indexOf(actions, label);
        actions.performItemClick(actions.getAdapter().getView(position, null, actions), position, position);
        AppHarness.idleFor(200);
    }

    @Test
    public void readAndDetailsOpenTheirScreens() {
        downloaded103();
        choose(openActions("Weekly Review 1"), "Read");
        // Each nextStarted call consumes one started intent, so the reader start is read before
        // Details starts another screen.
        Intent reader = AppFlows.nextStarted(library);
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(103, reader.getIntExtra("issue_id", 0));
        choose(openActions("Weekly Review 1"), "Details");
        assertEquals(PublicationDetailActivity.class.getName(), AppFlows.nextStarted(library).getComponent().getClassName());
    }

    @Test
    public void deleteRemovesTheFilesAndTheState() {
        downloaded103();
        File folder = new File(library.getExternalFilesDir(null), "Publications/2/103");
        assertTrue(new File(folder, "publication.pdf").exists());
        choose(openActions("Weekly Review 1"), "Delete");
        // Deleting removes the PDF from disk and sets the document's state back to NOT_DOWNLOADED,
        // and the toast naming the issue is waited for separately, for up to 10 seconds.
        assertFalse(new File(folder, "publication.pdf").exists());
        assertEquals(DownloadState.NOT_DOWNLOADED, AppFlows.downloadState(library, 103));
        AppHarness.idleUntil(() -> AppFlows.toasts(library).contains("Weekly Review 1 was deleted"), 10000);
    }

    @Test
    public void anIssueTheBackendUpdatedDownloadsAgain() throws Exception {
        downloaded103();
        // The backend now reports issue 103 as updated, and the refresh is triggered by calling
        // the library's mIssueDisplayHandler as the swipe-refresh listener, reached by reflection
        // through LibraryScreenTest.getField.
        AppHarness.backend.markUpdated(103);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) LibraryScreenTest.getField(library, "mIssueDisplayHandler")).onRefresh();
        // Waits until the shown document for 103 carries the update flag before its actions are
        // opened.
        AppHarness.idleUntil(() -> {
            for (com.evsalia.tabook.Interface.CustomerHasDocumentsInterface doc : AppStart.shownDocuments(library)) {
                if (doc.getIssue().getIssueId() == 103 && doc.isHasUpdate()) {
                    return true;
                }
            }
            return false;
        }, 20000);
        choose(openActions("Weekly Review 1"), "Update");
        AppFlows.waitDownloaded(library, 103);
        // An update_ts of 2 in the rewritten emagic.mif shows that the updated download replaced
        // the old file.
        assertEquals(2, new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(
                new File(library.getExternalFilesDir(null), "Publications/2/103/emagic.mif").toPath()))).getInt("update_ts"));
    }

    @Test
    public void faqOpensItsPdfAndKeepsItWhenRotated() {
        FaqViewActivity faq = Robolectric.buildActivity(FaqViewActivity.class).setup().get();
        com.pdftron.pdf.PDFViewCtrl viewer = (com.pdftron.pdf.PDFViewCtrl) faq.findViewById(R.id.readerView);
        assertNotNull(viewer.getDoc());
        assertEquals(1, viewer.getPageCount());
        // setQualifiers("+land") changes only the configuration, so the activity's
        // onConfigurationChanged is called directly and the viewer is looked up again by id.
        org.robolectric.RuntimeEnvironment.setQualifiers("+land");
        faq.onConfigurationChanged(faq.getResources().getConfiguration());
        viewer = (com.pdftron.pdf.PDFViewCtrl) faq.findViewById(R.id.readerView);
        assertNotNull(viewer.getDoc());
    }
}
