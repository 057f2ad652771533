/*
 * Covers the navigation drawer. It checks the request-channel dialog's validation and what the
 * server receives, the feedback, about, share, report, Facebook and website items, and switching
 * between the live and favourites screens. It also checks the password lock on settings, the
 * settings lists built from the cached channels, and the first-tab choice carried back to the main
 * screen. Expected texts come from the stub server's config row, and server.failing makes chosen
 * endpoints answer with errors.
 */
package com.lanvarel.tv;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DrawerAndSettingsTest extends AppTestBase {

    private static SharedPreferences prefs() {
        // The same default preferences that AdConfig and the app use.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Taps a drawer item and returns the newest dialog. */
    private static AlertDialog tap(MainActivity activity, int itemId) {
        openDrawerItem(activity, itemId);
        // Returns null when the newest dialog is not an AlertDialog. The newest dialog may also be
        // left over from an earlier tap when this item shows none.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    private static void submit(AlertDialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.edittext_1)).setText(text);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    private String config(String key) throws Exception {
        // Reads the value the stub server sent in its config row, which the app stored while
        // loading.
        return server.data.getJSONObject("config").getString(key);
    }

    private static ListPreference settingsList(SettingsActivity settings, String key) {
        // SettingsActivity puts its preference fragment into android.R.id.content.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        return (ListPreference) fragment.findPreference(key);
    }

    // Request a channel

    @Test
    public void requestChannelNeedsANameThenTheServerKeepsItWithTheUserId() {
        MainActivity activity = startLoaded();
        AlertDialog dialog = tap(activity, R.id.request_channel);
        // A name of only spaces counts as empty: the app shows a toast and the dialog stays open
        // for another try.
        submit(dialog, "  ");
        assertEquals("please enter channel name", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        submit(dialog, "Cartoon World");
        // The request goes out through Volley, so the answer's toast shows up only after waiting.
        waitFor("request answer", () -> "Request submitted successfully".equals(ShadowToast.getTextOfLatestToast()));
        // The first form the stub received at /request, keyed by field name.
        Map<String, String> kept = server.received("/request").get(0);
        assertEquals("Cartoon World", kept.get("c_name"));
        // user_id must match the id the app keeps in preferences, read here with a fallback of 0.
        assertEquals(String.valueOf(prefs().getInt("user_id", 0)), kept.get("user_id"));
    }

    @Test
    public void requestChannelServerErrorSaysFailed() {
        MainActivity activity = startLoaded();
        // Added after the load, so only the request call fails and not the channel list.
        server.failing.add("/request");
        submit(tap(activity, R.id.request_channel), "Cartoon World");
        waitFor("failure toast", () -> "Failed to submit request".equals(ShadowToast.getTextOfLatestToast()));
    }

    // Drawer actions

    @Test
    public void drawerActionsOpenTheirDialogsAndIntents() throws Exception {
        MainActivity activity = startLoaded();
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        // Registers a mail app for mailto SENDTO intents, so the feedback intent can resolve in
        // Robolectric's package manager.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);

        // The feedback dialog's positive button starts the mail intent.
        click(tap(activity, R.id.nav_feedback), AlertDialog.BUTTON_POSITIVE);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The address goes in EXTRA_EMAIL as a one-element array.
        assertArrayEquals(new String[]{config("feedback_email")}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        WebView about = tap(activity, R.id.nav_copyrights).findViewById(R.id.webview_content);
        // The about HTML is put into the dialog's WebView through loadData.
        assertEquals(config("about_html"), shadowOf(about).getLastLoadData().data);

        tap(activity, R.id.nav_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent travels wrapped inside the chooser intent.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(config("share_text"), share.getStringExtra(Intent.EXTRA_TEXT));

        // The report item opens the "Channel Reporting" dialog.
        assertEquals("Channel Reporting", title(tap(activity, R.id.report_channel)));

        tap(activity, R.id.nav_facebook);
        Intent facebook = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertEquals(Uri.parse(config("facebook_url")), facebook.getData());
        tap(activity, R.id.nav_website);
        Intent website = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals(Uri.parse(config("website_url")), website.getData());

        NavigationView nav = activity.findViewById(R.id.nav_view);
        // The favourites screen replaces the content of R.id.frag and its menu item becomes
        // checked; nav_live switches both back.
        tap(activity, R.id.nav_favourites);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frag) instanceof FavouriteFragment);
        assertTrue(nav.getMenu().findItem(R.id.nav_favourites).isChecked());
        tap(activity, R.id.nav_live);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frag) instanceof MainFragment);
        assertTrue(nav.getMenu().findItem(R.id.nav_live).isChecked());
    }

    // Settings

    @Test
    public void settingsItemStartsSettings() {
        MainActivity activity = startLoaded();
        tap(activity, R.id.nav_settings);
        // Without the lock flag, the item starts SettingsActivity straight away.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lockedSettingsOpenOnlyWithThePassword() {
        MainActivity activity = startLoaded();
        // The flag is set after the load, and apply updates the in-memory value the activity
        // reads.
        prefs().edit().putBoolean("lock_settings", true).apply();

        // In order: a wrong password, then an empty one, each with its own toast, then "1234",
        // which is the only one here that opens settings.
        submit(tap(activity, R.id.nav_settings), "0000");
        assertEquals("invalid password", ShadowToast.getTextOfLatestToast());
        submit(tap(activity, R.id.nav_settings), "");
        assertEquals("no password entered", ShadowToast.getTextOfLatestToast());
        // Neither failed attempt may have started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        submit(tap(activity, R.id.nav_settings), "1234");
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsListTheCachedCategoriesAsFirstTabsAndTheNinePlayers() {
        startLoaded();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListPreference firstTab = settingsList(settings, "first_tab");
        // The first entry is "None" with value "-1", followed by the cached categories with their
        // ids. startLoaded is what put those categories in the cache.
        assertEquals(Arrays.asList("None", "News", "Sports", "Movies"), Arrays.asList(firstTab.getEntries()));
        assertEquals(Arrays.asList("-1", "1", "2", "3"), Arrays.asList(firstTab.getEntryValues()));
        // The order matters because default_player stores the position: "3" means "Android
        // Player", as PlaybackTest checks.
        assertEquals(Arrays.asList("MX Player", "XYZ Player", "321 Player", "Android Player", "VLC Player",
                        "XMTV Player", "WebVideoCast", "BubbleUPnPCast", "LocalCast"),
                Arrays.asList(settingsList(settings, "default_player").getEntries()));
    }

    @Test
    public void settingsWithoutCachedChannelsSayNoDataAndClose() {
        // No load has happened in this test, so no channel cache exists yet.
        assertFalse(prefs().contains("channelCache"));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("No Data Available", ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void chosenFirstTabReloadsTheMainScreenOnBack() {
        startLoaded();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListPreference firstTab = settingsList(settings, "first_tab");
        // The test calls the change listener itself and keeps the value only when the listener
        // accepts it, the same as a real pick in the list.
        if (firstTab.getOnPreferenceChangeListener().onPreferenceChange(firstTab, "2")) {
            firstTab.setValue("2");
        }
        // Back from settings starts MainActivity again, with returnFromSettings set, rather than
        // just returning.
        settings.onBackPressed();
        Intent reload = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), reload.getComponent().getClassName());
        assertTrue(reload.getBooleanExtra("returnFromSettings", false));
        ViewPager pager = startLoaded().findViewById(R.id.container);
        // The fresh main screen opens on "Sports", the category whose entry value is "2".
        assertEquals("Sports", pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString());
    }
}
