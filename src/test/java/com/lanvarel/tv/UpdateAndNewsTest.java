/*
 * Drives the update offer and the news dialog through MainActivity, and the background update
 * check through ConnectivityReceiver, all against the stub server. When a test needs an update it
 * first raises the server's new_version_code, then grants or denies storage permission on
 * Robolectric's shadow application. It then waits for dialogs, started intents, toasts, system
 * download requests or notifications. The default shared preferences carry state between the app
 * and the checks: last_update_check_time marks when the server was last asked, and
 * last_update_download_id records the system download the check started.
 */
package com.lanvarel.tv;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateAndNewsTest extends AppTestBase {

    /**
     * The permission the update path requests; each test denies or grants it before the code that
     * needs it runs.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same default preferences the app reads and writes, so tests can preset the check time
     * and inspect what the app stored.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    // A newer version on the channel list offers the update; Update Now asks for storage and installs it.
    @Test
    public void updateNowAsksForStorageThenDownloadsTheFileAndStartsItsInstaller() throws Exception {
        // Must run before the activity starts, so the data the app loads already carries the newer
        // version.
        newVersion();
        // Denied first so that Update Now has to ask; the request is then answered by hand below.
        shadowOf(app).denyPermissions(STORAGE);
        MainActivity activity = startLoaded();
        click(updateDialog(null), DialogInterface.BUTTON_POSITIVE);

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {STORAGE}, asked.requestedPermissions);
        // Robolectric does not answer permission requests itself. The grant is recorded on the
        // shadow application, and the result is dispatched to the activity under the
        // requestPermissions result key with the request code the activity used.
        shadowOf(app).grantPermissions(STORAGE);
        Intent granted = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, granted);

        // The activity finishes once it has launched the installer, so finishing marks the end of
        // the download.
        waitFor("installer", activity::isFinishing);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer gets a content URI from the app's provider, which is why the read-grant
        // flag is checked next.
        assertEquals("content://com.lanvarel.tv.provider/downloads/update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ProgressDialog progress = null;
        // Keeps the last ProgressDialog among the shown dialogs; the update offer itself is an
        // AlertDialog and is skipped.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog) progress = (ProgressDialog) d;
        }
        assertEquals(200, progress.getMax()); // the stub server's 200 KB file, fully written
        assertEquals(200, progress.getProgress());
    }

    @Test
    public void failingUpdateDownloadToastsAndStartsNoInstaller() throws Exception {
        newVersion();
        // Requests for the update file fail on every attempt, so the download ends in failure and
        // a toast.
        server.failing.add("/update.apk");
        shadowOf(app).grantPermissions(STORAGE);
        MainActivity activity = startLoaded();
        click(updateDialog(null), DialogInterface.BUTTON_POSITIVE);

        waitFor("failure toast", () -> "Update Download Failed".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void downloadOpensTheLinkAndExitFinishes() throws Exception {
        newVersion();
        MainActivity first = startLoaded();
        AlertDialog offered = updateDialog(null);
        // The negative button is Download: it opens the file URL in a browser and finishes the
        // activity.
        click(offered, DialogInterface.BUTTON_NEGATIVE);
        Intent browser = shadowOf(first).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.baseUrl + "update.apk", browser.getDataString());
        assertTrue(first.isFinishing());

        MainActivity second = startLoaded();
        // Passing the first dialog makes the wait skip it, because ShadowDialog's latest dialog
        // still points at it until the second start shows its own. The neutral button is Exit,
        // which finishes without starting anything.
        click(updateDialog(offered), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(second.isFinishing());
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    // Without a newer version the news shows once; its button opens the link and marks it read.
    @Test
    public void newsOpensItsLinkPostsItsIdAndShowsOnlyOnce() {
        MainActivity activity = startLoaded();
        // Without newVersion the server's version is not newer, so the latest dialog is the news.
        AlertDialog news = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Welcome", title(news));
        click(news, DialogInterface.BUTTON_POSITIVE);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(server.baseUrl + "news-page", open.getDataString());
        waitFor("news post", () -> server.received("/news").size() == 1);
        // The post to /news must carry the news item's id as n_id; this is what marks it read.
        assertEquals("7", server.received("/news").get(0).get("n_id"));

        // Clearing the check time makes the next start run its check again. Once that start has
        // stored a new time, no new dialog may have appeared.
        prefs.edit().remove("last_update_check_time").commit();
        startLoaded();
        waitFor("second check", () -> prefs.getLong("last_update_check_time", 0) != 0);
        assertSame(news, ShadowDialog.getLatestDialog());
    }

    // A network change a day after the last check asks the server and downloads the update.
    @Test
    public void networkChangeADayLaterDownloadsTheUpdate() throws Exception {
        newVersion();
        shadowOf(app).grantPermissions(STORAGE);
        long before = System.currentTimeMillis();
        // 25 × 3600 × 1000 = 90,000,000 ms, which is 25 hours ago and more than a day, enough for
        // the receiver to ask the server.
        receive(before - 25 * 3600 * 1000L);

        waitFor("download id", () -> prefs.contains("last_update_download_id")); // the shadow's first id is 0
        DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE))
                .getRequest(prefs.getLong("last_update_download_id", 0));
        // The request handed to the system DownloadManager must point at the stub server's update
        // file.
        assertEquals(server.baseUrl + "update.apk", shadowOf(request).getUri().toString());
        // The check stores its own time, which is at or after the moment the test began.
        assertTrue(prefs.getLong("last_update_check_time", 0) >= before);
    }

    @Test
    public void withoutStoragePermissionTheCheckNotifies() throws Exception {
        newVersion();
        shadowOf(app).denyPermissions(STORAGE);
        receive(System.currentTimeMillis() - 25 * 3600 * 1000L);

        waitFor("notification", () -> !notifications().getAllNotifications().isEmpty());
        Notification n = notifications().getAllNotifications().get(0);
        assertEquals("Update Available! Click To Download", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Without permission no download is started, so the notification is the only outcome.
        assertFalse(prefs.contains("last_update_download_id"));
    }

    @Test
    public void sameDayNoStoredTimeOrNoNetworkChecksNothing() throws Exception {
        newVersion();
        shadowOf(app).grantPermissions(STORAGE);
        // The current time counts as the same day, so no check runs.
        receive(System.currentTimeMillis());
        assertNothingHappens("same day");
        // A stored 0 counts as no check time at all, and the receiver does nothing.
        receive(0);
        assertNothingHappens("no stored time");
        // With no active network the receiver skips the check, even though more than a day has
        // passed.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        receive(System.currentTimeMillis() - 25 * 3600 * 1000L);
        assertNothingHappens("no network");
    }

    private void newVersion() throws Exception {
        // Raises the version the stub server reports so the app sees an update; call it before
        // anything loads the server data.
        server.data.getJSONObject("app_version").put("new_version_code", 32);
    }

    /** Waits for a dialog other than the previous one, and checks it is the update offer. */
    private AlertDialog updateDialog(Dialog previous) {
        // A null previous means any shown dialog counts.
        waitFor("update dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != previous);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Update Available", title(dialog));
        assertEquals("A new version is available.", ((TextView) dialog.findViewById(R.id.textview_1)).getText().toString());
        return dialog;
    }

    private void receive(long lastCheck) throws Exception {
        // The receiver is driven directly, so the config the app would have loaded is built here
        // first from the stub server's data.
        new AdConfig(app, server.data.getJSONObject("config"));
        // commit rather than apply, so the time is written before onReceive reads it.
        prefs.edit().putLong("last_update_check_time", lastCheck).commit();
        // Calls onReceive on the test thread with the platform's connectivity action, as the
        // system would deliver it on a network change.
        new ConnectivityReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void assertNothingHappens(String when) throws InterruptedException {
        // The check runs in the background, so absence can only be shown by waiting. The main
        // looper is idled every 20 ms for 1.5 s so any posted work runs, and only then is it
        // asserted that there is no download id and no notification.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertFalse(when, prefs.contains("last_update_download_id"));
        assertTrue(when, notifications().getAllNotifications().isEmpty());
    }
}
