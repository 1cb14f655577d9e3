/*
 * Each test starts from a synced library made in setUp and opens one issue's detail page through
 * AppFlows.openDetail, then works the page's buttons by calling their click handlers directly.
 * Results are checked through dialogs found by tag, the next started intent, files in the external
 * files folder and the ownership and credit records kept by the StandInBackend. As used below,
 * issue 101 has a related issue and a subscription, 102 is paid, 103 is free and 104 downloads
 * once the reader is logged in.
 */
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

    /**
     * The synced library that detail pages are opened from and that logInFromLibrary logs in on.
     */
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

    /**
     * Precondition: the id names a TextView on the activity; otherwise the cast or a null view
     * throws.
     */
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
        // Issue 101 has exactly one related issue, and tapping it starts the detail screen for
        // issue 102.
        assertEquals(1, related.getAdapter().getCount());
        related.performItemClick(related.getAdapter().getView(0, null, related), 0, 0);
        Intent opened = AppFlows.nextStarted(detail);
        assertEquals(102, opened.getIntExtra("issue_id", 0));
        // Pressing the menu button on a fresh row view opens the issue actions dialog, tagged
        // "dialog", once the looper runs.
        related.getAdapter().getView(0, null, related).findViewById(R.id.small_list_action_menu).performClick();
        AppHarness.idleFor(200);
        assertNotNull(AppFlows.dialog(detail, "dialog"));
    }

    @Test
    public void obtainingAFreeIssueLogsInFirstThenDownloadsAndOpensIt() {
        PublicationDetailActivity detail = AppFlows.openDetail(library, 103);
        // No one is logged in yet, so obtaining the issue goes through the login dialog before the
        // download starts.
        AppFlows.obtainAsReader(detail, 103);
        File folder = new File(detail.getExternalFilesDir(null), "Publications/2/103");
        // A finished download leaves both files in the issue's folder, and the same button then
        // reads Open.
        assertTrue(new File(folder, "publication.pdf").isFile() && new File(folder, "emagic.mif").isFile());
        assertEquals("Open", ((Button) detail.findViewById(R.id.publication_detail_buy_button)).getText().toString());
        detail.onIssueButtonClick(null);
        // The second click opens the issue instead of obtaining it again, and 1.5 seconds gives
        // the reader screen time to start.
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
        // setUpDevice bound the unpaid store, so buying 102 ends in the error dialog and the
        // backend records no ownership.
        AppHarness.idleFor(1500);
        assertNotNull(AppFlows.dialog(detail, "errorDialog"));
        assertFalse(AppHarness.backend.owns("reader@example.com", 102));
    }

    /**
     * Precondition: a fragment tagged errorDialog is showing.
     */
    private String errorText(android.app.Activity activity) {
        return ((TextView) AppFlows.dialog(activity, "errorDialog").getDialog().findViewById(R.id.generic_error_textview)).getText().toString();
    }

    private void logInFromLibrary() {
        ListView drawer = (ListView) library.findViewById(R.id.drawer_upper_list);
        // The Login row is found by its label, not by a fixed position.
        int login = LibraryScreenTest.indexOf(drawer, "Login");
        drawer.performItemClick(drawer.getAdapter().getView(login, null, drawer), login, login);
        AppFlows.logInWithDialog(library, "reader@example.com", "secret1");
        // After login the library list must be exactly Weekly Review 2, compared as the list's
        // string form, within 20 seconds.
        AppHarness.idleUntil(() -> AppStart.issueNames(library).toString().equals("[Weekly Review 2]"), 20000);
    }

    @Test
    public void anOwnedIssueDownloadsUnlessOnlyWifiIsAllowedWithoutWifi() {
        logInFromLibrary();
        // commit() writes synchronously, so the setting is in effect before the next click.
        AppFlows.prefs(library).edit().putBoolean("wifiOnlyDownload", true).commit();
        PublicationDetailActivity detail = AppFlows.openDetail(library, 104);
        detail.onIssueButtonClick(null);
        AppHarness.idleFor(200);
        assertEquals("Please check your Wi-Fi or internet connection.", errorText(detail));

        AppFlows.prefs(library).edit().putBoolean("wifiOnlyDownload", false).commit();
        // The same page is clicked again once the setting is off, and this time the download must
        // complete.
        detail.onIssueButtonClick(null);
        AppFlows.waitDownloaded(detail, 104);
    }

    @Test
    public void withTheStoreSwitchedToPaidThePurchaseIsCreditedGrantedAndDownloaded() {
        // The paid store is bound before login and before the page opens, so the page's bind
        // receives it.
        AppHarness.bindStore(new PaidStore(library));
        logInFromLibrary();
        PublicationDetailActivity detail = AppFlows.openDetail(library, 102);
        AppHarness.idleFor(500);
        detail.onIssueButtonClick(null);
        // The purchase flow starts a screen for a result, and the test returns RESULT_OK to it
        // with the request intent itself as data.
        AppHarness.idleUntil(() -> shadowOf(detail).peekNextStartedActivityForResult() != null, 10000);
        Intent purchaseScreen = shadowOf(detail).getNextStartedActivityForResult().intent;
        shadowOf(detail).receiveResult(purchaseScreen, android.app.Activity.RESULT_OK, purchaseScreen);
        AppFlows.waitDownloaded(detail, 102);
        // The backend must now hold both a credit for issue 102's product id and ownership of the
        // issue.
        assertTrue(AppHarness.backend.creditsOf("reader@example.com").contains("com.evsalia.tabook.issue102"));
        assertTrue(AppHarness.backend.owns("reader@example.com", 102));
    }

    @Test
    public void subscribingListsTheIssuesSubscriptionsAndTheUnpaidStoreRefuses() {
        PublicationDetailActivity detail = AppFlows.openDetail(library, 101);
        detail.onSubscriptionButtonClick(null);
        AppHarness.idleFor(100);
        // The subscription choices are filled in after the dialog opens, so the wait is for the
        // frame's radio group to have at least one button.
        android.app.DialogFragment fragment = AppFlows.dialog(detail, "SubscriptionDialog");
        android.view.ViewGroup frame = (android.view.ViewGroup) fragment.getDialog().findViewById(R.id.subscription_frame_layout);
        AppHarness.idleUntil(() -> frame.getChildCount() > 0 && ((android.view.ViewGroup) frame.getChildAt(0)).getChildCount() > 0, 10000);
        android.widget.RadioGroup group = (android.widget.RadioGroup) frame.getChildAt(0);
        assertEquals(1, group.getChildCount());
        assertTrue(((TextView) group.getChildAt(0)).getText().toString().contains("Daily News monthly"));
        ((android.widget.RadioButton) group.getChildAt(0)).setChecked(true);
        fragment.getDialog().findViewById(R.id.subscription_dialog_buy_button).performClick();
        AppHarness.idleFor(300);
        // After exactly one offer is selected and bought, the unpaid store refuses and the page
        // reports the issue as unavailable.
        assertEquals("This issue is not available.", errorText(detail));
    }

    @Test
    public void theVoucherButtonAsksForLoginFirst() {
        PublicationDetailActivity detail = AppFlows.openDetail(library, 104);
        detail.onVoucherButtonClick(null);
        // The test passes once the redeemVoucher dialog appears within 10 seconds after login, and
        // fails by timeout otherwise.
        AppFlows.logInWithDialog(detail, "reader@example.com", "secret1");
        AppHarness.idleUntil(() -> AppFlows.dialog(detail, "redeemVoucher") != null, 10000);
    }

    @Test
    public void backAndHomeAskToWaitWhileADownloadRuns() {
        // Downloads are slowed by 3000 ms, so back and home arrive while a download is still
        // running.
        AppHarness.backend.slowDownloads(3000);
        PublicationDetailActivity detail = AppFlows.openDetail(library, 103);
        detail.onIssueButtonClick(null);
        AppFlows.logInWithDialog(detail, "reader@example.com", "secret1");
        // A disabled obtain button is taken as the sign that the download has started.
        AppHarness.idleUntil(() -> !detail.findViewById(R.id.publication_detail_buy_button).isEnabled(), 10000);
        detail.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        // Home is sent as an options item with android.R.id.home, the id the action bar's up
        // button sends.
        detail.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        AppHarness.idleFor(50);
        // Neither key finished the page, and the wait message is shown instead; the test then ends
        // only after the slowed download completes.
        assertFalse(detail.isFinishing());
        assertEquals("Please wait until the download has finished.", errorText(detail));
        AppFlows.waitDownloaded(detail, 103);
    }
}
