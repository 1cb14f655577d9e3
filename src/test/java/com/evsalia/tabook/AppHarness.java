/*
 * Prepares a fresh device before each test and undoes part of it afterwards. setUpDevice first
 * nulls the static singletons and filter state left by earlier tests, then mounts storage, grants
 * overlay drawing, starts the StandInBackend in-process unless something already answers on its
 * port, registers the backend's store products and binds an unpaid store, which a test may replace
 * through bindStore. The idle helpers advance the main looper in 20 ms steps and also sleep in
 * real time, so network threads can post results for the looper to run.
 */
package com.evsalia.tabook;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import backend.StandInBackend;

import com.android.vending.billing.StandInBillingService;
import com.evsalia.tabook.persistence.FilterParameters;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/**
 * Plays the device's part around the app: the backend stand-in serving, the store's billing
 * service bound as on a device, storage mounted and the overlay permission granted as a user
 * would in Settings. Also clears what outlives one Robolectric test (singletons, filter statics).
 */
public final class AppHarness {

    public static StandInBackend backend;

    private AppHarness() {
    }

    public static void setUpDevice() throws Exception {
        // Nulling each persistence manager's static instance field keeps the database objects of
        // an earlier test's application out of this one.
        for (String manager : new String[] {"DatabaseCreateStatementManager", "DatabaseDeleteStatementManager",
                "DatabaseSelectStatementManager", "DatabaseUpdateStatementManager"}) {
            Field instance = Class.forName("com.evsalia.tabook.persistence." + manager).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The same is done for both SuperToasts managers, each held in the static field named
        // second in its pair.
        for (String[] manager : new String[][] {{"ManagerSuperToast", "mManagerSuperToast"}, {"ManagerSuperActivityToast", "mManagerSuperActivityToast"}}) {
            Field instance = Class.forName("com.github.johnpersano.supertoasts." + manager[0]).getDeclaredField(manager[1]);
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // LocalBroadcastManager keeps its instance, with the receivers registered on it, in a
        // static field; nulling it makes the next getInstance create a new one.
        Field broadcasts = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // The issue filters are static, so selections and sort orders set by one test would
        // otherwise still apply to the next test's library.
        FilterParameters.IssueFilterParameters.mGroupList.clear();
        FilterParameters.IssueFilterParameters.mTitleList.clear();
        FilterParameters.IssueFilterParameters.mLanguageList.clear();
        FilterParameters.IssueFilterParameters.mTopicList.clear();
        FilterParameters.IssueFilterParameters.mSearchString = null;
        FilterParameters.IssueFilterParameters.mFeatured = 0;
        FilterParameters.IssueFilterParameters.mTopseller = 0;
        FilterParameters.IssueFilterParameters.mArrival = 0;
        FilterParameters.IssueFilterParameters.mTitleSort = 0;
        FilterParameters.IssueFilterParameters.mDateSort = 0;
        FilterParameters.IssueFilterParameters.mLanguageSort = 0;
        FilterParameters.IssueFilterParameters.mAuthorSort = 0;

        // Boolean.getBoolean reads a JVM system property, so -Dtabook.log=true sends Robolectric's
        // log output to standard out.
        if (Boolean.getBoolean("tabook.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        // Tests read downloads from the external files folder, and storage reported as mounted
        // keeps that folder usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With this set, Utility.isDrawOverlayPermission returns true on Android M and later
        // instead of opening the settings screen.
        ShadowSettings.setCanDrawOverlays(true);

        // A server already listening on the port is used as it is; in that case backend stays null
        // and no store products are registered.
        if (!listening(StandInBackend.DEFAULT_PORT)) {
            backend = new StandInBackend(new File("stubs/server/data"), StandInBackend.DEFAULT_PORT).start();
        }
        for (String[] product : backend == null ? new java.util.ArrayList<String[]>() : backend.storeProducts()) {
            StandInBillingService.addProduct(product[0], product[1], product[2], product[3]);
        }
        bindStore(new StandInBillingService());
    }

    /** The store the app binds from then on: the unpaid stand-in, or a test's paid one. */
    static void bindStore(StandInBillingService store) {
        // The shadow answers a bind for this action and package with the given service object, and
        // a later call replaces the earlier store.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(StandInBillingService.BIND_ACTION).setPackage(StandInBillingService.PACKAGE),
                new ComponentName(StandInBillingService.PACKAGE, "InAppBillingService"), store);
    }

    public static void tearDownDevice() {
        if (backend != null) {
            backend.stop();
            backend = null;
        }
    }

    private static boolean listening(int port) {
        // A successful connection on the loopback address counts as something serving the port;
        // try-with-resources closes the probe at once, and any failure counts as a free port.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Runs the main looper (and the network threads posting to it) until the condition holds. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
        // Example: with a timeout of 5000 ms, each round idles 20 ms of looper time and then
        // sleeps 20 ms of real time. The condition is checked before the deadline, so a condition
        // met in the last round still passes.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            }
            try {
                // The real sleep gives network threads time to finish and post to the looper,
                // which runs only when idleFor is called.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** A second and more later on the device's clock (past the reader's click debounce). */
    public static void aSecondLater() {
        // Advances only the looper's clock with no real sleep, so work on other threads is not
        // waited for.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
    }

    /** Lets the main looper and the network threads run for a while. */
    public static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
