/*
 * Tests what happens when a channel is tapped: the link chooser, then the player selector with its
 * "Always" and "Just Once" buttons. It checks the token address against the tokens the stub
 * issued, the headers handed to an outside player, and a stored default player that skips the
 * selector. It also covers AndroidPlayerActivity, the failure paths, a StreamLink JSON round trip
 * and the web player's form post. PostRecordingWebView applies only to the test that names it in
 * @Config.
 */
package com.lanvarel.tv;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlaybackTest extends AppTestBase {

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Records what a WebView posts, which Robolectric's WebView leaves out. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * Keeps the last posted URL and body so the test can read them back.
         */
        String postedUrl;
        byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    /** Picks the player at this position in the selector and presses "Always" or "Just Once". */
    private static void choosePlayer(int position, int button) {
        // Idling first lets the selector, posted after the link choice, reach the screen.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        AlertDialog selector = latestDialog();
        assertEquals("Select Player", title(selector));
        GridView players = selector.findViewById(R.id.gridview_players);
        // The position is passed as the id too, matching an adapter whose ids are positions.
        players.performItemClick(null, position, position);
        // BUTTON_POSITIVE ("Always") stores the choice as default_player; BUTTON_NEGATIVE ("Just
        // Once") does not.
        click(selector, button);
    }

    @Test
    public void tokenLinkChosenFromTheChooserStartsThePickedPlayerWithTheTokenAddress() {
        PackageInfo mx = new PackageInfo();
        mx.packageName = "com.mxtech.videoplayer.ad";
        // Installs the MX Player package so the player at position 0 counts as installed.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(mx);
        MainActivity activity = startLoaded();

        tapChannel(activity.findViewById(R.id.container), "City News");
        AlertDialog chooser = latestDialog();
        // A link with a quality shows it in brackets; a link without one shows only its number.
        assertEquals("Link 1 (HD)", chooser.getListView().getAdapter().getItem(0));
        assertEquals("Link 2", chooser.getListView().getAdapter().getItem(1));
        chooser.getListView().performItemClick(null, 0, 0);
        choosePlayer(0, DialogInterface.BUTTON_NEGATIVE);

        // The token is fetched over the network, so the test waits for the started intent.
        waitFor("player intent", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.mxtech.videoplayer.ad", intent.getPackage());
        // The stub's link URL ends in "?sign=", so the token starts right after this prefix.
        String prefix = server.baseUrl + "stream/102-hd.m3u8?sign=";
        String address = intent.getData().toString();
        assertTrue(address, address.startsWith(prefix));
        String issued = server.issuedTokens.get(0);
        String token = address.substring(prefix.length());
        // The token is four characters shorter than the string the stub issued.
        assertEquals(issued.length() - 4, token.length());
        int at = 0;
        // Checks that the token is a subsequence of the issued string. Example: issued "abcdef"
        // accepts token "ace", because each character is found after the one before, but rejects
        // "ca".
        for (char c : token.toCharArray()) {
            at = issued.indexOf(c, at) + 1;
            assertTrue("token is not cut from the issued string", at > 0);
        }
        Map<String, String> tokenRequest = server.received("/token").get(0);
        // The token request carries the link's own referer and agent, not the player's.
        assertEquals("http://stub.local/watch", tokenRequest.get("Referer"));
        assertEquals("StubAgent/1.0", tokenRequest.get("User-Agent"));
        // The player gets its headers as a flat array of alternating names and values.
        assertArrayEquals(new String[]{"User-Agent", "StubPlayer/2.0", "Referer", "http://stub.local/player"},
                intent.getStringArrayExtra("headers"));
        // "Just Once" leaves no default player stored.
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("default_player", null));
    }

    @Test
    public void alwaysStoresTheDefaultPlayerAndTheNextTapSkipsTheSelector() {
        MainActivity activity = startLoaded();
        tapChannel(activity.findViewById(R.id.container), "World News 24");
        choosePlayer(3, DialogInterface.BUTTON_POSITIVE);
        // Position 3 is Android Player, which plays inside the app through AndroidPlayerActivity.
        assertEquals("3", PreferenceManager.getDefaultSharedPreferences(activity).getString("default_player", null));
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(AndroidPlayerActivity.class.getName(), player.getComponent().getClassName());
        // World News 24's link needs no token, so it plays its own URL.
        assertEquals(server.baseUrl + "stream/101.m3u8", player.getStringExtra("url"));
        assertEquals("World News 24", player.getStringExtra("title"));

        Dialog selector = ShadowDialog.getLatestDialog();
        tapChannel(activity.findViewById(R.id.container), "Business Today");
        // The same dialog object is still the newest, so the stored default skipped the selector.
        assertTrue(ShadowDialog.getLatestDialog() == selector);
        assertEquals(server.baseUrl + "stream/103.m3u8", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
        // Starts the in-app player from the intent recorded above.
        AndroidPlayerActivity androidPlayer = Robolectric.buildActivity(AndroidPlayerActivity.class, player).setup().get();
        assertTrue(((android.view.ViewGroup) androidPlayer.findViewById(android.R.id.content)).getChildAt(0) instanceof android.widget.VideoView);
        assertEquals("World News 24", androidPlayer.getTitle().toString());
    }

    @Test
    public void failuresOfTheTapAreReported() {
        MainActivity activity = startLoaded();
        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.container)).setCurrentItem(1);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        tapChannel(activity.findViewById(R.id.container), "Match Day");
        // A channel with no links shows a toast instead of the chooser.
        assertEquals("no links available", ShadowToast.getTextOfLatestToast());

        // token request refused by the server
        server.failing.add("/token");
        tapChannel(activity.findViewById(R.id.container), "Arena Sports");
        choosePlayer(0, DialogInterface.BUTTON_NEGATIVE);
        // The refused token request shows up as status 500 in the error toast.
        waitFor("error toast", () -> "Error Fetching Data (500)".equals(ShadowToast.getTextOfLatestToast()));

        // default player not installed: the "Important" dialog offers the settings
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("default_player", "0").apply();
        server.failing.clear();
        tapChannel(activity.findViewById(R.id.container), "Arena Sports");
        waitFor("important dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && "Important".equals(title(latestDialog())));
        click(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // no network
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // With no active network, NetworkChecker reports offline and the tap stops at the toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tapChannel(activity.findViewById(R.id.container), "Arena Sports");
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withNoPlayerEnabledEitherButtonReportsNoSelection() {
        MainActivity activity = startLoaded();
        java.util.List<Integer> chosen = new java.util.ArrayList<>();
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            // All nine flags are "0", so no player is offered, and each button reports id -1.
            new PlayerSelectorDialog(activity).showPlayerSelector("0,0,0,0,0,0,0,0,0", option -> chosen.add(option.getId()));
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            click(latestDialog(), button);
        }
        assertEquals(Arrays.asList(-1, -1), chosen);
    }

    @Test
    public void linkWithoutQualityComesBackFromJson() throws Exception {
        // A null quality must come back as null after the JSON round trip.
        StreamLink link = new StreamLink(5, "http://stub.local/s.m3u8", 1, null, "r", "u", "", "p", null);
        StreamLink back = StreamLink.fromJson(link.toJson());
        assertNull(back.getQuality());
        assertEquals("http://stub.local/s.m3u8", back.getUrl());
    }

    @Test
    @Config(shadows = PostRecordingWebView.class)
    public void webPlayerPostsLinkAndPosterToThePlayerPage() throws Exception {
        startLoaded();
        String link = "http://stub.local/live.m3u8?tk=q8Zr2&region=north";
        String poster = "http://stub.local/p.png?w=1&h=2";
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), WebViewFullscreenActivity.class)
                .putExtra("url", link).putExtra("poster", poster);
        WebViewFullscreenActivity web = Robolectric.buildActivity(WebViewFullscreenActivity.class, intent).setup().get();
        PostRecordingWebView shadow = Shadow.extract(web.findViewById(R.id.fullscreen_content));
        // The player page address is the base URL followed by "player.nettv/".
        assertEquals(server.baseUrl + "player.nettv/", shadow.postedUrl);
        // The link and poster contain their own ?, & and = characters; they must come back intact
        // from the posted form body.
        Map<String, String> form = StubServer.parseForm(new String(shadow.postedData));
        Map<String, String> expected = new HashMap<>();
        expected.put("link", link);
        expected.put("poster", poster);
        assertEquals(expected, form);
    }
}
