/*
 * Launches a stream URL either in an installed external video player app or in one of this app's
 * own player activities, with one method per player. Each external-player method first calls
 * isPackageInstalled. If the package is there, it builds an intent carrying the URL, the title
 * and, for some players, the stream's user agent and referer, then starts it with request code 1.
 * If not, it reads the default-player preference and shows an alert that offers a store install,
 * plus a settings shortcut in most cases. The in-app methods skip the install check, and all
 * methods are static and share no state.
 */
package com.lanvarel.tv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.util.ArrayList;

public class MediaPlayerLauncher {

    public static void playWithXmtvPlayer(final Activity activity, String title, String url, final StreamLink stream) {

        final String XMTV_PLAYER = "com.xmtvplayer.watch.live.streams";


        // Only an installed package gets the explicit-component launch; otherwise the user is
        // shown the install prompt instead.
        if(isPackageInstalled(activity, XMTV_PLAYER)){
            String userAgent = stream.getPlayerUserAgent();
            String playerReferer = stream.getPlayerReferer();

            final Bundle bundle = new Bundle();
            // XMTV takes the request headers appended to the path
            if (!userAgent.isEmpty()) {
                url += " user-agent=" + userAgent;
            }
            // Runs after the user-agent step, so the suffix order is always user-agent first, then
            // referer, each preceded by a single space.
            if(!playerReferer.isEmpty()){
                url += " referer=" + playerReferer;
            }
            // The player reads the URL from the "path" key and the title from "name", so these
            // keys must match what it expects.
            bundle.putString("path", url);
            bundle.putString("name", title);

            final Intent intent = new Intent();
            // An explicit class name inside the package makes the intent reach that one activity,
            // with no chooser and no matching on data or type.
            intent.setClassName(XMTV_PLAYER, "org.zeipel.videoplayer.XMTVPlayer");
            intent.putExtras(bundle);
            // Request code 1 is shared by every launcher in this class, so a result handler cannot
            // tell the players apart by code.
            activity.startActivityForResult(intent, 1);
        } else {
            // "-1" is the fallback when no default player is stored. It chooses the message
            // wording and whether a settings button is added.
            String defaultPlayer = PreferenceManager.getDefaultSharedPreferences(activity)
                    .getString(activity.getString(R.string.key_default_player), "-1");
            final AlertDialog.Builder alert = new  AlertDialog.Builder(activity);
            alert.setTitle("Important");
            if(defaultPlayer.equals("-1"))
            {
                alert.setMessage("XMTV Player is not installed. Click the button below to download it or choose some other player");
            }
            else
            {
                // The settings button is added only in this branch, where the user has already
                // picked a default player and may want to change it.
                alert.setMessage("XMTV Player is selected as the default player but it is not installed in your device. Click the button below to download it or go to settings to change default player")
                .setNeutralButton("Go to Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.openSettings(activity);

                    }
                });
            }

            // Unlike the other prompts, this one does not open a store page. It opens a direct
            // download link with ACTION_VIEW, so whichever app handles the URL fetches the file.
            alert.setPositiveButton("Download", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String url = "http://download.xmtvplayer.com:8080/apk/xmtvplayer.apk";
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // NEW_TASK starts the handler in its own task, and EXCLUDE_FROM_RECENTS keeps
                    // that task out of the recent-apps list.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    intent.setData(Uri.parse(url));
                    activity.startActivity(intent);
                }
            })
                    .setNegativeButton(android.R.string.no, null).show();
        }
    }

    /**
     * Returns mxProPlayerPackage when it is installed; otherwise it returns mxPlayerPackage
     * without checking it. Callers must already know that one of the two exists. Example: if only
     * the second is installed, the first check fails and the second package is returned.
     */
    private static String resolveMxPlayerPackage(final Activity activity)
    {
        final String mxProPlayerPackage = "com.mxtech.videoplayer.pro";
        final String mxPlayerPackage = "com.mxtech.videoplayer.ad";
        String chosenPackage = "";

        if ( isPackageInstalled(activity, mxProPlayerPackage) )
        {
            chosenPackage = mxProPlayerPackage;
        }
        else
        {
            chosenPackage = mxPlayerPackage;
        }

        return chosenPackage;
    }

    /**
     * Proceeds if either package is installed and lets resolveMxPlayerPackage pick which one
     * receives the intent. Request headers are sent as a flat array of alternating names and
     * values.
     */
    public static void playWithMxPlayer(final Activity activity, String title, String url, StreamLink stream) {
        final String MX_PRO_PLAYER_PACKAGE = "com.mxtech.videoplayer.pro";
        final String MX_PLAYER_PACKAGE = "com.mxtech.videoplayer.ad";

        if(isPackageInstalled(activity, MX_PRO_PLAYER_PACKAGE) || isPackageInstalled(activity, MX_PLAYER_PACKAGE)) {

            String userAgent = stream.getPlayerUserAgent();
            String referer = stream.getPlayerReferer();

            Bundle bundle = new Bundle();
            // All player options go into one Bundle, which is then merged into the intent's
            // extras.
            bundle.putString("title", title);
            bundle.putBoolean("secure_uri", true);
            bundle.putInt("position", 0);
            bundle.putInt("video_zoom", 0);
            bundle.putBoolean("sticky", false);
            // Entries alternate name and value. With both set, the list is ["User-Agent", ua,
            // "Referer", ref]; with neither set, it stays empty.
            ArrayList<String> headers = new ArrayList<>();
            if (!userAgent.isEmpty()) {
                headers.add("User-Agent");
                headers.add(userAgent);
            }
            if (!referer.isEmpty()) {
                headers.add("Referer");
                headers.add(referer);
            }
            // The extra is left out entirely when there are no headers, so the player sees no
            // "headers" key rather than an empty array.
            if (headers.size() > 0) {
                bundle.putStringArray("headers", headers.toArray(new String[headers.size()]));
            }
            Intent i = new Intent("android.intent.action.VIEW");
            i.putExtras(bundle);
            // setDataAndType sets both at once, because calling setData and setType separately
            // would each clear the other.
            i.setDataAndType(Uri.parse(url), "video/*");
            // Pins resolution to the chosen package. If that package has no matching activity,
            // startActivityForResult throws ActivityNotFoundException, which the catch turns into
            // a toast.
            i.setPackage(resolveMxPlayerPackage(activity));
            try {
                activity.startActivityForResult(i, 1);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, "Unable to start MX player. Please try another player", Toast.LENGTH_SHORT).show();
            }
        } else {
            String defaultPlayer = PreferenceManager.getDefaultSharedPreferences(activity)
                    .getString(activity.getString(R.string.key_default_player), "-1");
            final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle("Important");
            if(defaultPlayer.equals("-1"))
            {
                alert.setMessage("MX Player is not installed. We recommend you to install it. BUT if you do not want to use MX player then you can select any other player. If you face issues such as no video/audio, continuous buffering etc then please try MX or XMTV player.");
            }
            else
            {
                alert.setMessage("MX Player is selected as the default player but it is not installed in your device. We recommend you to install it. BUT if you do not want to use MX player then you can select any other player. If you face issues such as no video/audio, continuous buffering etc then please try MX or XMTV player.");
            }
            // The store lookup always uses MX_PLAYER_PACKAGE, even though MX_PRO_PLAYER_PACKAGE
            // also counts as installed. This prompt adds its settings button whatever the stored
            // default is.
            alert.setPositiveButton("Install", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // The market: scheme is handled only by a store app. The catch below falls
                        // back to the https store page when nothing handles it.
                        Intent playMarket = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + MX_PLAYER_PACKAGE));
                        // NO_HISTORY drops the store activity once the user leaves it.
                        // NEW_DOCUMENT with MULTIPLE_TASK opens it as a fresh task even if one
                        // already exists.
                        playMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        activity.startActivity(playMarket);
                    }
                    // Google Play not found
                    catch (android.content.ActivityNotFoundException e1) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + MX_PLAYER_PACKAGE)));
                    }
                }
            })
                    .setNegativeButton("Cancel", null)
                    .setNeutralButton("Go to settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppUtils.openSettings(activity);

                        }
                    }).show();
        }

    }

    /**
     * Uses a custom action rather than VIEW and sets no package, so any activity declaring that
     * action can receive it. The URL travels in the "path" extra rather than as intent data.
     */
    static void playWithXyzPlayer(final Activity activity, String title, String url, StreamLink stream) {

        final String packageName = "com.raddixcore.xyzplayer";

        if(isPackageInstalled(activity, packageName)){
            String userAgent = stream.getPlayerUserAgent();
            String playerReferer = stream.getPlayerReferer();

            Intent i = new Intent("com.raddixcore.xyzplayer.PLAY_VIDEO");
            i.putExtra("path", url);
            i.putExtra("title", title);
            // Uses the same alternating name/value layout as the other header arrays, and the
            // extra is added only when the list is non-empty.
            ArrayList<String> headers = new ArrayList<>();
            if (!userAgent.isEmpty()) {
                headers.add("User-Agent");
                headers.add(userAgent);
            }
            if (!playerReferer.isEmpty()) {
                headers.add("Referer");
                headers.add(playerReferer);
            }
            if (headers.size() > 0)
                i.putExtra("headers", headers.toArray(new String[headers.size()]));
            try {
                // A missing handler for the custom action ends up in the catch below, not in the
                // install prompt, because the prompt is chosen only by package presence.
                activity.startActivityForResult(i, 1);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, "Unable to start XYZ player. Please try another player", Toast.LENGTH_SHORT).show();
            }
        } else {
            String defaultPlayer = PreferenceManager.getDefaultSharedPreferences(activity)
                    .getString(activity.getString(R.string.key_default_player), "-1");
            final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle("Important");
            // A stored default player chooses the longer message and adds the settings button;
            // "-1" gives the plain message with only the Install and Cancel buttons.
            if(defaultPlayer.equals("-1"))
            {
                alert.setMessage("XYZ Player is not installed. BUT if you do not want to use XYZ player then you can select any other player. If you face issues such as no video/audio, continuous buffering etc then please try MX or XMTV player.");
            }
            else
            {
                alert.setMessage("XYZ Player is selected as the default player but it is not installed in your device. We recommend you to install it. BUT if you do not want to use XYZ player then you can select any other player. If you face issues such as no video/audio, continuous buffering etc then please try MX or XMTV player.").setNeutralButton("Go to settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.openSettings(activity);
                    }
                });
            }

            // Store install follows the same pattern: the market: URI first, then the https page
            // if no store app handles it.
            alert.setPositiveButton("Install", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Intent playMarket = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + packageName));
                        playMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        activity.startActivity(playMarket);
                    }
                    // Google Play not found
                    catch (android.content.ActivityNotFoundException e1) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                    }
                }
            })
                    .setNegativeButton("Cancel", null).show();
        }
    }

    public static void playWithLocalCast(final Activity activity, final String title, final String url) {
        final String packageName = "de.stefanpledl.localcast";
        final String playerName = "LocalCast Player";

        if(isPackageInstalled(activity, packageName)){

            Bundle bundle = new Bundle();
            bundle.putString("title", title);

            Intent intent = new Intent("android.intent.action.VIEW");
            intent.putExtras(bundle);
            intent.setDataAndType(Uri.parse(url), "video/*");
            intent.setPackage(packageName);
            try {
                // Pinned to packageName. A package present without a matching VIEW activity gives
                // ActivityNotFoundException, which is logged and shown as a toast.
                activity.startActivityForResult(intent, 1);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(activity, "Unable to start " + playerName + ". Please try another player", Toast.LENGTH_SHORT).show();
            }
        } else {
            String defaultPlayer = PreferenceManager.getDefaultSharedPreferences(activity)
                    .getString(activity.getString(R.string.key_default_player), "-1");
            final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle("Important");
            // The "-1" fallback means no default player is stored, so the prompt skips the
            // settings button.
            if(defaultPlayer.equals("-1"))
            {
                alert.setMessage(playerName + " is not installed. Click the button below to download it or choose some other player");
            }
            else
            {
                alert.setMessage(playerName + " is selected as the default player but it is not installed in your device. Click the button below to download it or go to settings to change default player")
                .setNeutralButton("Go to settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.openSettings(activity);
                    }
                });
            }
            // The package id goes into both the market: URI and the fallback web URI, so both open
            // the same listing.
            alert.setPositiveButton("Install", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Intent playMarket = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + packageName));
                        playMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        activity.startActivity(playMarket);
                    }
                    // Google Play not found
                    catch (android.content.ActivityNotFoundException e1) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                    }
                }
            })
                    .setNegativeButton("Cancel", null).show();
        }
    }

    /**
     * Puts the extras straight onto the intent rather than through a Bundle, and adds "secure_uri"
     * plus a header array built the same way as the other launchers.
     */
    static void playWithWebCastPlayer(final Activity activity, String title, String url, StreamLink stream) {
        final String WEB_CAST_PLAYER = "com.instantbits.cast.webvideo";
        final String PLAYER_NAME = "Web Cast Video Player";

        if(isPackageInstalled(activity, WEB_CAST_PLAYER)){

            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setPackage(WEB_CAST_PLAYER);
            intent.setDataAndType(Uri.parse(url), "video/*");
            intent.putExtra("title", title);
            intent.putExtra("secure_uri", true);


            // Headers are read after the intent is set up, but they must still be attached before
            // startActivityForResult, which is the last step.
            String userAgent = stream.getPlayerUserAgent();
            String playerReferer = stream.getPlayerReferer();
            ArrayList<String> headers = new ArrayList<String>();
            if (!userAgent.isEmpty()) {
                headers.add("User-Agent");
                headers.add(userAgent);
            }
            if (!playerReferer.isEmpty()) {
                headers.add("Referer");
                headers.add(playerReferer);
            }
            // An empty header list means no "headers" extra at all.
            if (headers.size() > 0)
                intent.putExtra("headers", headers.toArray(new String[headers.size()]));

            try {
                activity.startActivityForResult(intent, 1);
            } catch (ActivityNotFoundException e) {
                // The stack trace is logged before the toast, so the failure can be seen in logs
                // as well as by the user.
                e.printStackTrace();
                Toast.makeText(activity, "Unable to start "+PLAYER_NAME+". Please try another player", Toast.LENGTH_SHORT).show();
            }
        } else {
            String defaultPlayer = PreferenceManager.getDefaultSharedPreferences(activity)
                    .getString(activity.getString(R.string.key_default_player), "-1");
            final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle("Important");
            // Same two-way wording as the other prompts: a settings button only when a default
            // player is stored.
            if(defaultPlayer.equals("-1"))
            {
                alert.setMessage(PLAYER_NAME + " is not installed. Click the button below to download it or choose some other player");
            }
            else
            {
                alert.setMessage(PLAYER_NAME + " is selected as the default player but it is not installed in your device. Click the button below to download it or go to settings to change default player")
                        .setNeutralButton("Go to settings", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppUtils.openSettings(activity);
                            }
                        });
            }
            // The install flow falls back from the store app to the web page when the market:
            // scheme cannot be handled.
            alert.setPositiveButton("Install", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Intent playMarket = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + WEB_CAST_PLAYER));
                        playMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        activity.startActivity(playMarket);
                    }
                    // Google Play not found
                    catch (android.content.ActivityNotFoundException e1) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + WEB_CAST_PLAYER)));
                    }
                }
            })
                    .setNegativeButton("Cancel", null).show();
        }
    }

    /**
     * Thin wrapper: title and stream are not used, and only the URL reaches launchOrPromptInstall,
     * so the player gets no title or headers.
     */
    static void playWithBubbleUpnp(Activity activity, String title, String url, StreamLink stream) {
        launchOrPromptInstall(activity, "com.bubblesoft.android.bubbleupnp", "BubbleUPnP Player", url);
    }

    /**
     * Same package as playWithLocalCast, but it goes through launchOrPromptInstall, so the title
     * extra that playWithLocalCast sends is not passed.
     */
    static void playWithLocalCastPlayer(Activity activity, String title, String url, StreamLink stream) {

        launchOrPromptInstall(activity, "de.stefanpledl.localcast", "LocalCast Player", url);
    }

    /**
     * Another wrapper that forwards only the package, the display name and the URL.
     */
    static void play321MediaPlayer(Activity activity, String title, String url, StreamLink stream) {
        launchOrPromptInstall(activity, "my.bhul.video.player", "321 Media Player", url);
    }

    /**
     * Only the URL is forwarded here as well, so the title and stream are not used.
     */
    static void playWithKmPlayer(Activity activity, String title, String url, StreamLink stream) {
        launchOrPromptInstall(activity, "com.kmplayer", "KMPlayer", url);
    }

    private static void launchOrPromptInstall(final Activity activity, final String packageName, final String playerName, String url) {
        if(isPackageInstalled(activity, packageName)){

            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setPackage(packageName);
            intent.setDataAndType(Uri.parse(url), "video/*");

            try {
                activity.startActivityForResult(intent, 1);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(activity, "Unable to start "+playerName+". Please try another player", Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            String defaultPlayer = PreferenceManager.getDefaultSharedPreferences(activity)
                    .getString(activity.getString(R.string.key_default_player), "-1");
            final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle("Important");
            // Any stored value other than "-1" counts as a chosen default and brings in the
            // settings button.
            if(defaultPlayer.equals("-1"))
            {
                alert.setMessage(playerName + " is not installed. Click the button below to download it or choose some other player");
            }
            else
            {
                alert.setMessage(playerName + " is selected as the default player but it is not installed in your device. Click the button below to download it or go to settings to change default player")
                        .setNeutralButton("Go to settings", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppUtils.openSettings(activity);
                            }
                        });
            }
            // The market: URI is tried first; ActivityNotFoundException switches to the https
            // store page built from the same packageName.
            alert.setPositiveButton("Install", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Intent playMarket = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + packageName));
                        playMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        activity.startActivity(playMarket);
                    }
                    // Google Play not found
                    catch (android.content.ActivityNotFoundException e1) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                    }
                }
            })
                    .setNegativeButton("Cancel", null).show();
        }
    }

    /**
     * Treats the package as installed when PackageManager returns its info, and as absent when it
     * throws NameNotFoundException. This shows only that the package exists, not that it handles
     * the intent, which is why the launchers still catch ActivityNotFoundException.
     */
    static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        boolean installed;
        try {
            // The returned PackageInfo is discarded; only whether the call throws matters.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Takes a Context rather than an Activity, so it uses plain startActivity with no result, and
     * the Context also serves as the dialog and settings context.
     */
    public static void playWithVlc(final Context context, String title, String url) {
        if(isPackageInstalled(context, "org.videolan.vlc")){

            Bundle bundle = new Bundle();
            bundle.putString("title", title);

            Intent intent = new Intent("android.intent.action.VIEW");
            intent.putExtras(bundle);
            intent.setDataAndType(Uri.parse(url), "video/*");
            intent.setPackage("org.videolan.vlc");

            // startActivity is used because a Context has no result API, so the caller never gets
            // a result from this launch.
            context.startActivity(intent);
        }
        else
        {
            String defaultPlayer = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(context.getString(R.string.key_default_player), "-1");
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle("Important");
            // "-1" means no default player is stored, so the message offers only install or
            // another player and no settings button is added.
            if(defaultPlayer.equals("-1"))
            {
                alert.setMessage("VLC Player" + " is not installed. You can either install it or select another player");
            }
            else
            {
                alert.setMessage("VLC Player" + " is selected as the default player but it is not installed in your device. You can either install it or go to settings to change default player");
                // The neutral button is set in a separate call here rather than chained onto
                // setMessage; the effect is the same.
                alert.setNeutralButton("Go to settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.openSettings(context);
                    }
                });
            }
            alert.setPositiveButton("Install", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // The package id is written into both this URI and the fallback web URI
                        // below, so a change must be made in both.
                        Intent playMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.videolan.vlc"));
                        playMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        context.startActivity(playMarket);
                    } catch (ActivityNotFoundException e) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=org.videolan.vlc")));
                    }
                }
            })
                    .setNegativeButton("Cancel", null).show();
        }
    }


    /**
     * Opens this app's own player activity, so no install check is needed. The user agent and
     * referer are passed as they are, even when empty, so AndroidPlayerActivity must handle empty
     * strings.
     */
    static void playInAndroidPlayer(final Activity activity, String title, String url, final StreamLink stream){

        String userAgent = stream.getPlayerUserAgent();
        String playerReferer = stream.getPlayerReferer();

        // An explicit class intent keeps the launch inside this app; request code 1 matches the
        // external launchers.
        Intent i = new Intent(activity, AndroidPlayerActivity.class);
        i.putExtra("url", url);
        i.putExtra("title", title);
        i.putExtra("userAgent", userAgent);
        i.putExtra("playerReferer", playerReferer);
        activity.startActivityForResult(i, 1);
    }

    /**
     * Differs from playInAndroidPlayer in taking a Channel. The title comes from channel.getName()
     * instead of a string argument, and a "poster" extra carries channel.getImageUrl().
     */
    static void playInWebViewFullscreen(final Activity activity, Channel channel, String url, final StreamLink stream){

        String userAgent = stream.getPlayerUserAgent();
        String playerReferer = stream.getPlayerReferer();

        // Extra keys "url", "title", "userAgent" and "playerReferer" match those used by
        // playInAndroidPlayer, so both activities can read the same names.
        Intent i = new Intent(activity, WebViewFullscreenActivity.class);
        i.putExtra("url", url);
        i.putExtra("title", channel.getName());
        i.putExtra("userAgent", userAgent);
        i.putExtra("playerReferer", playerReferer);
        i.putExtra("poster", channel.getImageUrl());
        activity.startActivityForResult(i, 1);
    }
}
