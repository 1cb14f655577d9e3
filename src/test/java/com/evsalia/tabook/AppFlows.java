/*
 * Drives the app the way a reader would inside Robolectric: it starts the synced library, opens an
 * issue's detail page with the extras a list tap sends, fills the login dialog and waits for
 * downloads. Waits go through AppHarness.idleUntil, so each step keeps the main looper and network
 * threads running until its condition holds or the timeout throws. The customer id stored in the
 * app's preferences is the shared state: openDetail passes it on, and downloadState uses it to
 * choose the user's or the device's document row.
 */
package com.evsalia.tabook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.evsalia.tabook.persistence.DatabaseSelectStatementManager;
import com.evsalia.tabook.persistence.DownloadState;
import com.evsalia.tabook.persistence.dbclasses.Issue;
import com.evsalia.tabook.persistence.dbclasses.User;

import org.robolectric.Robolectric;

/** Steps a reader takes, as the app offers them. */
final class AppFlows {

    private AppFlows() {
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("tabook_preferences", Context.MODE_PRIVATE);
    }

    static DialogFragment dialog(Activity activity, String tag) {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /** Fills the open login dialog and presses login. */
    static void logInWithDialog(Activity activity, String email, String password) {
        // The fragment is shown through a fragment transaction, so the fragment and its Dialog
        // exist only after the looper has run; if the dialog never appears, this throws after 5
        // seconds.
        AppHarness.idleUntil(() -> dialog(activity, "LoginDialog") != null && dialog(activity, "LoginDialog").getDialog() != null, 5000);
        android.app.Dialog login = dialog(activity, "LoginDialog").getDialog();
        ((EditText) login.findViewById(R.id.username_textfield)).setText(email);
        ((EditText) login.findViewById(R.id.password_textfield)).setText(password);
        // This only presses the button; callers wait for whatever the login leads to.
        login.findViewById(R.id.login_download_dialog_login_button).performClick();
    }

    /** The library screen, synced. */
    static MainActivity startLibrary() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Five or more bound issues are taken as the end of the catalogue sync; a slower sync
        // fails after 30 seconds.
        AppHarness.idleUntil(() -> AppStart.issueNames(activity).size() >= 5, 30000);
        return activity;
    }

    /** The detail page of an issue, as a tap in the library list opens it. */
    static PublicationDetailActivity openDetail(Activity from, int issueId) {
        // With no one logged in, the stored customer id falls back to 0.
        Intent intent = new Intent(from, PublicationDetailActivity.class).putExtra("issue_id", issueId)
                .putExtra("customer_id", prefs(from).getInt("customerId", 0));
        PublicationDetailActivity detail = Robolectric.buildActivity(PublicationDetailActivity.class, intent).setup().get();
        AppHarness.idleFor(300);
        return detail;
    }

    /** Logs in as the reader account through the obtain button and downloads a free issue. */
    static void obtainAsReader(PublicationDetailActivity detail, int issueId) {
        // Relies on this click opening the login dialog; if it does not, logInWithDialog throws
        // after 5 seconds.
        detail.onIssueButtonClick(null);
        logInWithDialog(detail, "reader@example.com", "secret1");
        waitDownloaded(detail, issueId);
    }

    static void waitDownloaded(Context context, int issueId) {
        AppHarness.idleUntil(() -> downloadState(context, issueId) == DownloadState.DOWNLOADED, 30000);
    }

    static DownloadState downloadState(Context context, int issueId) {
        DatabaseSelectStatementManager db = DatabaseSelectStatementManager.getInstance(context);
        Issue issue = db.getIssueByIssueId(issueId);
        int customerId = prefs(context).getInt("customerId", 0);
        User user = db.getUserByCustomerId(customerId);
        // Null is returned here and also for a missing document row, so waitDownloaded keeps
        // polling instead of failing at once.
        if (issue == null) {
            return null;
        }
        // A logged-in user's own document row is used when a user exists for the customer id;
        // otherwise the device's row for that same id is used.
        com.evsalia.tabook.Interface.CustomerHasDocumentsInterface document = user != null ? db.getUserDocument(issue, user)
                : db.getDeviceDocument(issue, db.getDeviceByCustomerId(customerId));
        return document == null ? null : document.getDownloadState();
    }

    static Intent nextStarted(Activity activity) {
        // Robolectric hands out started intents in order and removes each one it returns, so two
        // calls give two successive activity starts.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Texts of the SuperToasts on screen (windows added through the application's window manager). */
    static java.util.List<String> toasts(Context context) {
        java.util.List<String> texts = new java.util.ArrayList<String>();
        android.view.WindowManager windowManager = (android.view.WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        org.robolectric.shadows.ShadowWindowManagerImpl shadow = org.robolectric.shadow.api.Shadow.extract(windowManager);
        for (android.view.View view : shadow.getViews()) {
            collectTexts(view, texts);
        }
        return texts;
    }

    /**
     * Depth-first: each TextView, including subclasses such as Button, adds its text, groups are
     * searched child by child, and any other view adds nothing; a toast holding one TextView
     * yields one entry.
     */
    private static void collectTexts(android.view.View view, java.util.List<String> texts) {
        if (view instanceof android.widget.TextView) {
            texts.add(((android.widget.TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collectTexts(((android.view.ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
