/*
 * Small tests call app utilities, adapters and persistence managers directly, mostly on the
 * Robolectric application context. The sort-dialog and stored-customer tests bring up the full
 * device through AppHarness and always tear it down in finally. The filter test changes static
 * lists in FilterParameters.IssueFilterParameters and so clears all four first. Other tests set
 * Robolectric shadows, such as overlay permission, Wi-Fi info and secure settings, before calling
 * the code under test.
 */
package com.evsalia.tabook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.evsalia.tabook.device.DeviceUniqueId;
import com.evsalia.tabook.persistence.DatabaseCreateStatementManager;
import com.evsalia.tabook.persistence.DatabaseDeleteStatementManager;
import com.evsalia.tabook.persistence.DatabaseSelectStatementManager;
import com.evsalia.tabook.persistence.FilterParameters;
import com.evsalia.tabook.persistence.dbclasses.Device;
import com.evsalia.tabook.persistence.dbclasses.Group;
import com.evsalia.tabook.persistence.dbclasses.Languages;
import com.evsalia.tabook.persistence.dbclasses.Title;
import com.evsalia.tabook.persistence.dbclasses.Topic;
import com.evsalia.tabook.persistence.dbclasses.User;
import com.evsalia.tabook.ui.listadapter.ReaderIndexDialogListAdapter;
import com.evsalia.tabook.util.Security;
import com.evsalia.tabook.util.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.util.LinkedList;

/** Rules the jobs rest on: the DRM password, the overlay gate, the first-run wipe, index pages, filter membership. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void drmPasswordIsStableAndDiffersPerIssueAndSalt() {
        // The same four arguments must give the same password. Changing the second, third or
        // fourth argument must change it; the first argument is not varied.
        String password = Security.generateDRMPassword("1", "101", "1", "salt");
        assertEquals(password, Security.generateDRMPassword("1", "101", "1", "salt"));
        assertNotEquals(password, Security.generateDRMPassword("1", "102", "1", "salt"));
        assertNotEquals(password, Security.generateDRMPassword("1", "101", "1", "pepper"));
        assertNotEquals(password, Security.generateDRMPassword("1", "101", "2", "salt"));
    }

    @Test
    public void overlayGateOpensTheSettingsUntilGranted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With overlays not allowed, the check returns false and starts the system
        // overlay-permission screen. Once allowed, it returns true.
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(Utility.isDrawOverlayPermission(activity));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(Utility.isDrawOverlayPermission(activity));
    }

    @Test
    public void firstRunWipeKeepsPreferencesAndDatabases() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("tabook_preferences", Context.MODE_PRIVATE).edit().putString("publisherId", "1").commit();
        // Creates a preference, a database, an internal file and a downloaded publication. The
        // wipe must delete both files and keep the database and the "tabook_preferences" value.
        context.openOrCreateDatabase("taBook.db", Context.MODE_PRIVATE, null).close();
        File stale = new File(context.getFilesDir(), "stale.bin");
        assertTrue(stale.createNewFile());
        File download = new File(context.getExternalFilesDir(null), "Publications/1/101/publication.pdf");
        download.getParentFile().mkdirs();
        assertTrue(download.createNewFile());

        Utility.clearApplicationData(context);

        assertFalse(stale.exists());
        assertFalse(download.exists());
        assertTrue(context.getDatabasePath("taBook.db").exists());
        assertEquals("1", context.getSharedPreferences("tabook_preferences", Context.MODE_PRIVATE).getString("publisherId", null));
    }

    @Test
    public void indexRowsShowPagesLessTheOffsetAndJumpToTheDocumentPage() {
        Context context = RuntimeEnvironment.getApplication();
        // Empty article and rubric lists with 4 pages and offset 2. The count is 4, one row per
        // page. Row 2 shows page 3 - 2 = 1, and getPage(2) returns document page 3, which is
        // position + 1.
        ReaderIndexDialogListAdapter adapter = new ReaderIndexDialogListAdapter(context, new LinkedList<com.evsalia.tabook.pdftron.reader.Article>(),
                new LinkedList<com.evsalia.tabook.pdftron.reader.Rubric>(), 4, 2);
        assertEquals(4, adapter.getCount());
        ListView parent = new ListView(context);
        TextView title = (TextView) adapter.getView(2, null, parent).findViewById(R.id.title);
        assertTrue(title.getText().toString(), title.getText().toString().endsWith("1"));
        assertEquals(3, adapter.getPage(2));
    }

    @Test
    public void aChosenGroupStaysCheckedWhenTheSortDialogOpensAgain() throws Exception {
        AppHarness.setUpDevice();
        try {
            MainActivity activity = AppFlows.startLibrary();
            // Round 0 checks "Magazines" and dismisses the dialog. Round 1 reopens it, and the
            // row's CheckBox must still be checked.
            for (int round = 0; round < 2; round++) {
                activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.sort_menu));
                AppHarness.idleFor(100);
                ListView groups = (ListView) AppFlows.dialog(activity, "SortDialog").getDialog().findViewById(R.id.filter_group_view);
                int row = LibraryScreenTest.indexOf(groups, "Magazines");
                if (round == 0) {
                    groups.performItemClick(groups.getAdapter().getView(row, null, groups), row, row);
                } else {
                    assertTrue(((CheckBox) groups.getAdapter().getView(row, null, groups).findViewById(R.id.checkBox)).isChecked());
                }
                AppFlows.dialog(activity, "SortDialog").dismiss();
                AppHarness.idleFor(100);
            }
        } finally {
            AppHarness.tearDownDevice();
        }
    }

    @Test
    public void removingAFilterThatIsNotSetLeavesTheSetOnes() {
        // These lists are static and outlive a test, so they are emptied first.
        FilterParameters.IssueFilterParameters.mGroupList.clear();
        FilterParameters.IssueFilterParameters.mLanguageList.clear();
        FilterParameters.IssueFilterParameters.mTitleList.clear();
        FilterParameters.IssueFilterParameters.mTopicList.clear();
        // Removing from an empty list and removing entries never added must keep each list at
        // exactly the one entry added.
        FilterParameters.IssueFilterParameters.removeFromGroupList(new Group(2, 0, "Magazines"));
        FilterParameters.IssueFilterParameters.addToGroupList(new Group(1, 0, "Newspapers"));
        FilterParameters.IssueFilterParameters.removeFromGroupList(new Group(2, 0, "Magazines"));
        FilterParameters.IssueFilterParameters.addToLanguageList(new Languages("de", "Deutsch"));
        FilterParameters.IssueFilterParameters.removeFromLanguageList(new Languages("en", "English"));
        FilterParameters.IssueFilterParameters.addToTitleList(new Title(1, "Daily News", "", 1));
        FilterParameters.IssueFilterParameters.removeFromTitleList(new Title(3, "Travel Guide", "", 3));
        FilterParameters.IssueFilterParameters.addToTopicList(new Topic(11, "News", "0", 0, 1));
        FilterParameters.IssueFilterParameters.removeFromTopicList(new Topic(12, "Leisure", "0", 0, 2));
        assertEquals(1, FilterParameters.IssueFilterParameters.mGroupList.size());
        assertEquals(1, FilterParameters.IssueFilterParameters.mLanguageList.size());
        assertEquals(1, FilterParameters.IssueFilterParameters.mTitleList.size());
        assertEquals(1, FilterParameters.IssueFilterParameters.mTopicList.size());
    }

    @Test
    public void storedCustomersKeepTheirPublisherAndDeletingWhatTheyDoNotHoldChangesNothing() throws Exception {
        AppHarness.setUpDevice();
        try {
            MainActivity activity = AppFlows.startLibrary();
            Context context = activity.getApplicationContext();
            DatabaseCreateStatementManager create = DatabaseCreateStatementManager.getInstance(context);
            // Two users share customer id 4242 with publisher "1". The lookup by customer id must
            // report publisher "1".
            create.createNewUser(new User("1", "uid-a", "hash", 4242, 7, "other@example.com", "pw"));
            create.createNewUser(new User("1", "uid-b", "hash", 4242, 8, "other@example.com", "pw"));
            assertEquals("1", DatabaseSelectStatementManager.getInstance(context).getUserByCustomerId(4242).getPublisher_id());
            create.createNewDevice(new Device("1", "uid-c", 4343, 9));
            // Deletes issue 101 for a user and for a device that hold nothing. There is no
            // assertion, so the test passes as long as neither call throws.
            DatabaseDeleteStatementManager.getInstance(context).deleteIssue(101, 1, 4242, context, true);
            DatabaseDeleteStatementManager.getInstance(context).deleteIssue(101, 1, 4343, context, false);
        } finally {
            AppHarness.tearDownDevice();
        }
    }

    @Test
    public void devicesThatAllReportTheFixedMacStillGetTheirOwnIds() {
        Context context = RuntimeEnvironment.getApplication();
        android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        android.net.wifi.WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        // Every device here reports the same MAC. Two different ANDROID_ID values must still give
        // different unique ids.
        shadowOf(info).setMacAddress("02:00:00:00:00:00");
        shadowOf(wifi).setConnectionInfo(info);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a91c0d4e5b617");
        String first = DeviceUniqueId.getUniqueDeviceId(context).getId();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9c41e07b2d6a5f38");
        assertNotEquals(first, DeviceUniqueId.getUniqueDeviceId(context).getId());
    }
}
