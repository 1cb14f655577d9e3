/*
 * Drives MainActivity's library screen through its drawer rows, options menu and dialogs, and
 * checks the account side: login and logout, login errors, the device-limit path, account web
 * pages, vouchers, restore, the link and support menus, and push messages. Each test gets a fresh
 * device from AppHarness and a library started by AppFlows. The helpers click a row or menu item
 * and then idle the main looper, so posted work and dialogs settle before the next step reads
 * them. Server-side state, such as owned issues and push tokens, is read through
 * AppHarness.backend.
 */
package com.evsalia.tabook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The library screen's account and menu jobs: login, web pages, voucher, restore, menus, push. */
@RunWith(RobolectricTestRunner.class)
public class LibraryAccountTest {

    /**
     * The library activity that AppFlows started for the current test; every helper reads views,
     * dialogs and menus from it.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The device must be set up before the library starts, because startLibrary runs against
        // it.
        AppHarness.setUpDevice();
        activity = AppFlows.startLibrary();
    }

    @After
    public void tearDown() {
        // Undoes setUpDevice so the next test starts from a fresh device.
        AppHarness.tearDownDevice();
    }

    private ListView drawer() {
        return (ListView) activity.findViewById(R.id.drawer_upper_list);
    }

    /**
     * Finds the row by its exact text through LibraryScreenTest.indexOf, builds that row's view
     * and clicks it, passing the position as the item id too; the 200 ms idle lets the drawer's
     * handler run and any dialog it opens attach before the caller looks it up.
     */
    private void drawerRow(String text) {
        ListView drawer = drawer();
        int position = LibraryScreenTest.indexOf(drawer, text);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        AppHarness.idleFor(200);
    }

    /**
     * Selects an options item by id directly on the activity, using the menu recorded by
     * Robolectric's shadow; the idle lets the resulting dialog or started activity appear.
     */
    private void menu(int id) {
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(id);
        activity.onOptionsItemSelected(item);
        AppHarness.idleFor(200);
    }

    /**
     * Reads the message of the dialog registered under the tag; the voucher results use the same
     * text view, so this serves both.
     */
    private String errorText(String tag) {
        Dialog dialog = AppFlows.dialog(activity, tag).getDialog();
        return ((TextView) dialog.findViewById(R.id.generic_error_textview)).getText().toString();
    }

    /**
     * Opens the login dialog from the drawer, submits the credentials and gives the login 1.5 s to
     * finish before the test reads its result.
     */
    private void logIn(String email, String password) {
        drawerRow("Login");
        AppFlows.logInWithDialog(activity, email, password);
        AppHarness.idleFor(1500);
    }

    @Test
    public void loginShowsTheUserAndTheirDocumentsAndLogoutReturnsToTheDevice() {
        logIn("reader@example.com", "secret1");
        // After login, the list holds only this account's single issue.
        AppHarness.idleUntil(() -> AppStart.issueNames(activity).contains("Weekly Review 2"), 20000);
        assertEquals("[Weekly Review 2]", AppStart.issueNames(activity).toString());
        // Drawer row 0 shows the signed-in e-mail while logged in and the "My account" label after
        // logout.
        assertEquals("reader@example.com", ((TextView) drawer().getAdapter().getView(0, null, drawer())
                .findViewById(R.id.drawer_item_textbox)).getText().toString());
        assertTrue(AppFlows.prefs(activity).getBoolean("isUserLoggedIn", false));

        drawerRow("Logout");
        // With a default of true, a missing key keeps the wait going; only a stored false ends it.
        AppHarness.idleUntil(() -> !AppFlows.prefs(activity).getBoolean("isUserLoggedIn", true), 20000);
        assertEquals("My account", ((TextView) drawer().getAdapter().getView(0, null, drawer())
                .findViewById(R.id.drawer_item_textbox)).getText().toString());
    }

    @Test
    public void loginErrorsShowTheAppsMessages() {
        drawerRow("Login");
        // Empty fields get the same message as the wrong password tried below.
        AppFlows.logInWithDialog(activity, "", "");
        AppHarness.idleFor(300);
        assertEquals("Invalid e-mail address or password.", errorText("errorDialog"));
        // Dismissed so the next lookup by the same tag finds the dialog of the second attempt.
        AppFlows.dialog(activity, "errorDialog").dismiss();
        AppHarness.idleFor(200);

        AppFlows.logInWithDialog(activity, "reader@example.com", "wrong");
        AppHarness.idleUntil(() -> AppFlows.dialog(activity, "errorDialog") != null, 10000);
        assertEquals("Invalid e-mail address or password.", errorText("errorDialog"));
        assertFalse(AppFlows.prefs(activity).getBoolean("isUserLoggedIn", false));
    }

    @Test
    public void pastTheDeviceLimitTheAccountDialogOpens() {
        // This account's login fails at the device limit rather than with bad credentials.
        logIn("limited@example.com", "secret2");
        AppHarness.idleUntil(() -> AppFlows.dialog(activity, "errorDialog") != null, 10000);
        Dialog dialog = AppFlows.dialog(activity, "errorDialog").getDialog();
        assertEquals("This account has reached its device limit. Please remove a device in your account.",
                ((TextView) dialog.findViewById(R.id.generic_error_textview)).getText().toString());
        // Confirming the error leads on to the account page dialog.
        dialog.findViewById(R.id.reader_generic_error_dialog_ok).performClick();
        AppHarness.idleFor(300);
        String url = AppFlows.dialog(activity, "showAccount").getArguments().getString("url");
        assertTrue(url, url.startsWith("http://127.0.0.1:18080/account/1/profile/lang/"));
        // Profile URLs can carry a session id (see accountPagesOpenOnTheBackendsUrls), so the loop
        // checks that no logged message contains this one.
        for (org.robolectric.shadows.ShadowLog.LogItem line : org.robolectric.shadows.ShadowLog.getLogs()) {
            assertFalse(line.msg, line.msg.contains(url));
        }
        // a mail link of the page that lacks its fields sends nothing
        android.webkit.WebView page = (android.webkit.WebView) AppFlows.dialog(activity, "showAccount").getDialog().findViewById(R.id.web_view_dialog_web_view);
        // True means the page's client handled the link itself and the WebView does not load it;
        // the null check below shows it started no mail app either.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "openmail://support@example.com,Device 1"));
        AppHarness.idleFor(100);
        assertTrue(AppFlows.nextStarted(activity) == null);
    }

    @Test
    public void continueWithoutLoginKeepsTheDeviceSession() {
        // Read before the dialog opens, so the test can show the device's customer id stays the
        // same.
        int deviceCustomer = AppFlows.prefs(activity).getInt("customerId", 0);
        drawerRow("Login");
        AppFlows.dialog(activity, "LoginDialog").getDialog().findViewById(R.id.login_dialog_login_without_button).performClick();
        AppHarness.idleFor(1500);
        assertEquals(deviceCustomer, AppFlows.prefs(activity).getInt("customerId", 0));
        // The default of true means only a stored false passes.
        assertFalse(AppFlows.prefs(activity).getBoolean("isUserLoggedIn", true));
    }

    @Test
    public void accountPagesOpenOnTheBackendsUrls() {
        drawerRow("Login");
        Dialog login = AppFlows.dialog(activity, "LoginDialog").getDialog();
        // The create and forgot links both open a web dialog under the tag createAccount, told
        // apart by their URLs; each is dismissed so the next lookup sees the new one.
        login.findViewById(R.id.login_dialog_create_button).performClick();
        AppHarness.idleFor(200);
        assertTrue(AppFlows.dialog(activity, "createAccount").getArguments().getString("url").startsWith("http://127.0.0.1:18080/account/1/register/lang/"));
        AppFlows.dialog(activity, "createAccount").dismiss();
        login.findViewById(R.id.forgot_password_textfield).performClick();
        AppHarness.idleFor(200);
        assertTrue(AppFlows.dialog(activity, "createAccount").getArguments().getString("url").startsWith("http://127.0.0.1:18080/account/1/forgot/lang/"));
        AppFlows.dialog(activity, "createAccount").dismiss();
        // The login dialog is closed so logIn below opens and fills a fresh one.
        AppFlows.dialog(activity, "LoginDialog").dismiss();

        logIn("reader@example.com", "secret1");
        drawerRow("My account");
        String url = AppFlows.dialog(activity, "showAccount").getArguments().getString("url");
        // Once logged in, the profile URL ends in a language code and a hex session id.
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:18080/account/1/profile/lang/[a-zA-Z_]+/session_id/[0-9a-f]+"));
    }

    /**
     * Opens the voucher dialog with the same menu item the voucher test selects first, enters the
     * code and waits for the result dialog tagged dialog; callers dismiss that dialog before the
     * next code.
     */
    private void redeem(String code) {
        menu(300);
        Dialog voucher = AppFlows.dialog(activity, "redeemVoucher").getDialog();
        ((EditText) voucher.findViewById(R.id.voucher_dialog_input_field)).setText(code);
        voucher.findViewById(R.id.voucher_dialog_redeem_button).performClick();
        AppHarness.idleUntil(() -> AppFlows.dialog(activity, "dialog") != null, 10000);
    }

    @Test
    public void vouchersGrantTheirIssueAndReportErrors() {
        // Selecting the item while logged out brings up login first; after logging in, the test
        // waits for the voucher dialog to follow, then closes it so redeem opens its own.
        menu(300);
        AppFlows.logInWithDialog(activity, "reader@example.com", "secret1");
        AppHarness.idleUntil(() -> AppFlows.dialog(activity, "redeemVoucher") != null, 10000);
        AppFlows.dialog(activity, "redeemVoucher").dismiss();
        // Each pair is a code and the exact message it must produce; the last code succeeds and
        // grants issue 104.
        String[][] cases = {{"", "Please enter a voucher code."}, {"NOPE", "This voucher code is invalid."},
                {"SPENT102", "This voucher code has been used up."}, {"FREE104", "The voucher was redeemed."}};
        for (String[] c : cases) {
            redeem(c[0]);
            // The code is the assertion message, so a failure names its case.
            assertEquals(c[0], c[1], errorText("dialog"));
            AppFlows.dialog(activity, "dialog").dismiss();
            AppHarness.idleFor(100);
        }
        // Success is also checked on the server side, not only through the message.
        assertTrue(AppHarness.backend.owns("reader@example.com", 104));
    }

    @Test
    public void restoreWithTheUnpaidStoreReportsNothingRestored() {
        menu(320);
        // The wait for this toast is the test's only check.
        AppHarness.idleUntil(() -> AppFlows.toasts(activity).contains("Purchases restored"), 10000);
    }

    @Test
    public void faqWifiLinksAndSupportMenus() {
        menu(280);
        // Each menu selection is checked by the intent or dialog it leaves behind, read right
        // after the idle in menu.
        assertEquals(FaqViewActivity.class.getName(), AppFlows.nextStarted(activity).getComponent().getClassName());

        menu(260);
        Dialog wifi = AppFlows.dialog(activity, "Wifi").getDialog();
        ((android.widget.Switch) wifi.findViewById(R.id.wi_fi_download_switch)).setChecked(true);
        wifi.findViewById(R.id.wi_fi_download_dialog_save_button).performClick();
        assertTrue(AppFlows.prefs(activity).getBoolean("wifiOnlyDownload", false));

        menu(220);
        Intent link = AppFlows.nextStarted(activity);
        // Link items start an activity with the page URL in the url extra.
        assertEquals("http://127.0.0.1:18080/account/1/about/", link.getStringExtra("url"));
        menu(240);
        assertEquals("http://127.0.0.1:18080/account/1/partner/", AppFlows.nextStarted(activity).getStringExtra("url"));

        menu(340);
        // The support item starts an intent that carries the mail intent in EXTRA_INTENT, as a
        // chooser does; the mail body includes the device ID.
        Intent mail = AppFlows.nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("[support@example.com]", java.util.Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals("Support request", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Device ID"));
    }

    @Test
    public void pushRegistrationReachesTheBackendAndAMessagePostsANotification() throws Exception {
        logIn("reader@example.com", "secret1");
        // Logging in leads to push registration; the wait ends once the server holds a token for
        // this user.
        AppHarness.idleUntil(() -> AppHarness.backend.pushTokenOf("reader@example.com") != null, 20000);
        assertTrue(AppHarness.backend.pushTokenOf("reader@example.com").startsWith("APA91b"));

        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "New issue out now").putExtra("from", "104729");
        // An ordered broadcast with the GCM receive action reaches the app's receiver the way a
        // push from the named sender would.
        activity.getApplication().sendOrderedBroadcast(push, null);
        AppHarness.idleFor(200);
        // Started services without a component are skipped until the test reaches the explicit one
        // the receiver started.
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        while (service != null && service.getComponent() == null) {
            service = shadowOf(activity.getApplication()).getNextStartedService();
        }
        assertEquals(com.evsalia.tabook.communications.messaging.GcmIntentService.class.getName(), service.getComponent().getClassName());
        // Robolectric only records started services, so the test builds the service with that
        // intent and runs handleIntent itself.
        org.robolectric.Robolectric.buildIntentService(com.evsalia.tabook.communications.messaging.GcmIntentService.class, service)
                .create().handleIntent();
        android.app.NotificationManager notifications = (android.app.NotificationManager) activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        android.app.Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("New issue out now", shadowOf(notification).getContentText().toString());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // A copy of the same intent with another sender shows that the sender id reaches
        // MainActivity as NOTIFICATION_SENDER.
        org.robolectric.Robolectric.buildIntentService(com.evsalia.tabook.communications.messaging.GcmIntentService.class,
                new Intent(service).putExtra("from", "271828")).create().handleIntent();
        notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("271828", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("NOTIFICATION_SENDER"));
    }

    @Test
    public void anAccountCreatedOnTheRegisterPageCanLogIn() throws Exception {
        // Posts the register form straight to the account server, as the register page would
        // submit it, so the account exists before the app logs in.
        okhttp3.Response created = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url("http://127.0.0.1:18080/account/1/register/lang/en_US/")
                .post(new okhttp3.FormBody.Builder().add("email", "new@example.com").add("password", "fresh1").build()).build()).execute();
        assertTrue(created.body().string().contains("was created"));
        logIn("new@example.com", "fresh1");
        AppHarness.idleUntil(() -> AppFlows.prefs(activity).getBoolean("isUserLoggedIn", false), 10000);
        // The app stores the login name it used in preferences.
        assertEquals("new@example.com", AppFlows.prefs(activity).getString("loginUsername", ""));
    }
}
