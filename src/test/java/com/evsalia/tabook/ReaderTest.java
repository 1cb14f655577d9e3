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

    private ReaderActivity reader;
    private ReaderViewControl view;

    @Before
    public void setUp() throws Exception {
        AppHarness.setUpDevice();
        MainActivity library = AppFlows.startLibrary();
        PublicationDetailActivity detail = AppFlows.openDetail(library, 101);
        AppFlows.obtainAsReader(detail, 101);
        reader = openReader(101, 1).get();
        view = (ReaderViewControl) reader.findViewById(R.id.readerView1);
    }

    @After
    public void tearDown() {
        AppHarness.tearDownDevice();
    }

    static ActivityController<ReaderActivity> openReader(int issueId, int titleId) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ReaderActivity.class)
                .putExtra("issue_id", issueId).putExtra("title_id", titleId);
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        AppHarness.idleFor(300);
        return controller;
    }

    @Test
    public void opensWithTheDrmPasswordAndPlacesPageOneEnrichments() {
        assertNotNull(view.getDoc());
        assertFalse(reader.isFinishing());
        assertEquals("Daily News 1", reader.getActionBar().getTitle().toString());
        assertEquals(1, view.getCurrentPage());
        assertTrue("enrichment buttons on page 1: " + view.getChildCount(), view.getChildCount() >= 4);
    }

    @Test
    public void aWrongSaltLeavesThePublicationClosed() {
        AppFlows.prefs(reader).edit().putString("drm_salt", "not-the-session-salt").commit();
        ActivityController<ReaderActivity> other = openReader(101, 1);
        assertNull(((ReaderViewControl) other.get().findViewById(R.id.readerView1)).getDoc());
        assertTrue(other.get().isFinishing());
    }
}
