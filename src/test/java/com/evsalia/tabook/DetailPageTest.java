package com.evsalia.tabook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;
import com.evsalia.tabook.persistence.DownloadState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The issue detail page's jobs, opened from the synced library against the backend and store stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DetailPageTest {

    private MainActivity library;

    @Before
    public void setUp() throws Exception {
        AppHarness.setUpDevice();
        library = AppFlows.startLibrary();
    }

    @After
    public void tearDown() {
        AppHarness.tearDownDevice();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void pageShowsTheIssueAndItsRelatedIssues() {
        PublicationDetailActivity detail = AppFlows.openDetail(library, 101);
        assertEquals("Daily News 1", text(detail, R.id.publication_detail_publication_name));
        assertTrue(text(detail, R.id.publication_detail_issue_info_lables).contains("Language:"));
        assertEquals("All about Daily News 1.", text(detail, R.id.publication_detail_publication_description));
        ListView related = (ListView) detail.findViewById(R.id.related_issues_list_view);
        assertEquals(1, related.getAdapter().getCount());
        related.performItemClick(related.getAdapter().getView(0, null, related), 0, 0);
        Intent opened = AppFlows.nextStarted(detail);
        assertEquals(102, opened.getIntExtra("issue_id", 0));
    }

    @Test
    public void obtainingAFreeIssueLogsInFirstThenDownloadsAndOpensIt() {
        PublicationDetailActivity detail = AppFlows.openDetail(library, 103);
        AppFlows.obtainAsReader(detail, 103);
        File folder = new File(detail.getExternalFilesDir(null), "Publications/2/103");
        assertTrue(new File(folder, "publication.pdf").isFile() && new File(folder, "emagic.mif").isFile());
        assertEquals("Open", ((Button) detail.findViewById(R.id.publication_detail_buy_button)).getText().toString());
        detail.onIssueButtonClick(null);
        AppHarness.idleFor(1500);
        Intent reader = AppFlows.nextStarted(detail);
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(103, reader.getIntExtra("issue_id", 0));
    }

    @Test
    public void buyingAPaidIssueEndsUnpaid() {
        PublicationDetailActivity detail = AppFlows.openDetail(library, 102);
        detail.onIssueButtonClick(null);
        AppFlows.logInWithDialog(detail, "reader@example.com", "secret1");
        AppHarness.idleFor(1500);
        assertNotNull(AppFlows.dialog(detail, "errorDialog"));
        assertFalse(AppHarness.backend.owns("reader@example.com", 102));
    }
}
