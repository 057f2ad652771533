/*
 * Maps a player choice index from 0 to 8 to the matching MediaPlayerLauncher call for the given
 * channel, token and stream link, then logs a "Player Selected" event with a short label for that
 * player.
 */
package com.lanvarel.tv;

import android.app.Activity;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

@SuppressWarnings("SpellCheckingInspection")
public class PlayerLauncher {
    @SuppressWarnings("SpellCheckingInspection")
    public static void launch(Activity activity, int selectedIndex, Channel channel, String token,
                              StreamLink streamLink) {
        // Stays empty when the index is outside 0 to 8, in which case no player starts but the
        // event is still logged with an empty name.
        String label = "";

        if (selectedIndex == 0) {
            label = "MX";
            MediaPlayerLauncher.playWithMxPlayer(activity, channel.getName(), token, streamLink);
        } else if (selectedIndex == 1) {
            label = "XYZ";
            MediaPlayerLauncher.playWithXyzPlayer(activity, channel.getName(), token, streamLink);
        } else if (selectedIndex == 2) {
            label = "321";
            MediaPlayerLauncher.play321MediaPlayer(activity, channel.getName(), token, streamLink);
        } else if (selectedIndex == 3) {
            label = "Android";
            MediaPlayerLauncher.playInAndroidPlayer(activity, channel.getName(), token, streamLink);
        } else if (selectedIndex == 4) {
            label = "VLC";
            // The VLC path is the only one that does not pass the stream link, only the channel
            // name and token.
            MediaPlayerLauncher.playWithVlc(activity, channel.getName(), token);
        } else if (selectedIndex == 5) {
            label = "XMTV";
            MediaPlayerLauncher.playWithXmtvPlayer(activity, channel.getName(), token, streamLink);
        } else if (selectedIndex == 6) {
            label = "Webcast";
            MediaPlayerLauncher.playWithWebCastPlayer(activity, channel.getName(), token, streamLink);
        } else if (selectedIndex == 7) {
            label = "Bubble";
            MediaPlayerLauncher.playWithBubbleUpnp(activity, channel.getName(), token, streamLink);
        } else if (selectedIndex == 8) {
            label = "Localcast";
            MediaPlayerLauncher.playWithLocalCastPlayer(activity, channel.getName(), token, streamLink);
        }

        Answers.getInstance().logCustom(new CustomEvent("Player Selected").putCustomAttribute("name", label));
    }
}
