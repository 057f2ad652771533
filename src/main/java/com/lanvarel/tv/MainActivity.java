/*
 * Runs the main screen: a fragment container under a navigation drawer whose items swap fragments,
 * show dialogs, open links, or post a channel request through Volley. A channel pick flows from
 * onLinkSelected to playChannel, which may put an ad first, then to startPlayback, which picks a
 * player, then to launchPlayer, which loads the stream and hands it to PlayerLauncher. Ad pacing
 * rests on the static AdConfig.selectionCount and on lastAdTime, which onActivityResult checks to
 * run an ad-only pass. One non-cancelable progressDialog is shared by the request and
 * stream-loading paths.
 */
package com.lanvarel.tv;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ShareCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdListener;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Receives drawer item selections and channel link picks from its fragments; the link callback is
 * the entry point for the whole ad-then-play sequence.
 */
public class MainActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener,
        SearchResultsFragment.OnSearchListener,
        OnChannelSelectedListener {

    private NavigationView navigationView;
    /**
     * Blocking "Please Wait" dialog reused by the channel-request POST and by stream loading; each
     * path dismisses it in both its success and failure callbacks.
     */
    private ProgressDialog progressDialog;
    /**
     * Millis of the most recent player launch; it stays 0 until one happens, so the first
     * onActivityResult interval check always passes.
     */
    private long lastAdTime;
    /**
     * Source of the feedback email, URLs, auth header values, ad thresholds and HTML shown by this
     * screen.
     */
    private AdConfig appConfig;
    private StreamLoader streamLoader;
    private AdManager adManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before the layout is inflated so vector drawables referenced from resources can load
        // on older platforms.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // MainFragment is placed with replace and no back-stack entry, so it is the root that
        // clearFragmentBackStack returns to.
        getSupportFragmentManager().beginTransaction().replace(R.id.frag, new MainFragment()).commit();

        // setup toolbar
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);

        // navigation drawer
        navigationView = (NavigationView) findViewById(R.id.nav_view);

        appConfig = new AdConfig(this);

        // ad manager
        adManager = new AdManager(this.getApplicationContext());

        // Created up front so the request and stream callbacks can dismiss it without null checks;
        // launchPlayer still recreates it if it is missing.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please Wait");
        progressDialog.setCancelable(false);
        streamLoader = new StreamLoader(this.getApplicationContext());

        setSupportActionBar(toolbar);

        // navigation drawer toggle
        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle's own indicator is turned off below, so a custom drawable and click listener
        // take over opening and closing the drawer.
        final ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawerToggle.setDrawerIndicatorEnabled(false);
        //noinspection RestrictedApi
        drawerToggle.setHomeAsUpIndicator(android.support.v4.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu_selector, null));
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the drawer by hand, since a disabled indicator no longer does it for the
                // toolbar button.
                if (drawerLayout.isDrawerVisible(Gravity.START))
                    drawerLayout.closeDrawer(Gravity.START);
                else
                    drawerLayout.openDrawer(Gravity.START);
            }
        });
        // addDrawerListener is tried first; if that call throws, the older setDrawerListener
        // registers the same toggle.
        try {
            if (drawerLayout != null)
                drawerLayout.addDrawerListener(drawerToggle);
        } catch (Exception e) {
            drawerLayout.setDrawerListener(drawerToggle);
        }
        // Brings the toolbar icon state in line with whether the drawer is currently open.
        drawerToggle.syncState();
        // set open Live TV fragment as default
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
            // Menu index 0 is Live TV and index 1 is Favourites; the back-stack listener and
            // onStart rely on the same order.
            navigationView.getMenu().getItem(0).setChecked(true);
        }
        // listen for back stack changes
        getSupportFragmentManager().addOnBackStackChangedListener(new android.support.v4.app.FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Keeps the drawer's checked item in step with whatever fragment now fills
                // R.id.frag; any other fragment type leaves the check unchanged.
                android.support.v4.app.Fragment currentFrag = getSupportFragmentManager().findFragmentById(R.id.frag);
                if (currentFrag instanceof MainFragment)
                    MainActivity.this.navigationView.getMenu().getItem(0).setChecked(true);
                else if (currentFrag instanceof FavouriteFragment)
                    MainActivity.this.navigationView.getMenu().getItem(1).setChecked(true);
            }
        });
    }

    /**
     * Restores the Live TV check each time the activity becomes visible, unless the favourites
     * fragment is on top.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // set open Live TV fragment as default
        if (!(getSupportFragmentManager().findFragmentById(R.id.frag) instanceof FavouriteFragment))
            navigationView.getMenu().getItem(0).setChecked(true);
    }

    @Override
    protected void onDestroy() {
        // Cancels every Volley request tagged with this activity (the channel request sets that
        // tag), so its callbacks are not delivered after destruction.
        LiveNetTV.requestQueue.cancelAll(this);
        // Dismissed here so a still-showing dialog is not left attached to a destroyed window.
        progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Back first closes an open drawer and only otherwise goes to normal back handling; if the
     * drawer layout is absent, back does nothing.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(Gravity.START))
                drawerLayout.closeDrawer(Gravity.START);
            else
                super.onBackPressed();
        }
    }

    /**
     * Forwards permission results to every fragment the support manager holds, not only the
     * visible one.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (android.support.v4.app.Fragment fragment : getSupportFragmentManager().getFragments())
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Pops to and including the first entry, removing every fragment added on top of the root
     * MainFragment; with an empty stack it does nothing.
     */
    private void clearFragmentBackStack() {
        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void onSearch(String query) {

    }

    /**
     * Each branch handles one drawer item; afterwards the drawer is closed for every item and true
     * is returned so the item shows as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_live) {
            clearFragmentBackStack();
        } else if (id == R.id.nav_favourites) {
            // Added on top of the current fragment with a back-stack entry, so Back or Live TV
            // removes it; each selection adds one more instance.
            getSupportFragmentManager().beginTransaction().add(R.id.frag, new FavouriteFragment()).addToBackStack(null).commit();
        } else if (id == R.id.nav_feedback) {
            // Failures while building or showing the dialog are printed and swallowed, and the
            // drawer still closes below.
            try {
                final String message = "Your feedback is very valuable for us, as it helps us to make RedBoxTV better and better so that you get the best experience possible. Please use the button below to send us an email at: " + appConfig.getFeedbackEmail() + " with you comments.";
                new AlertDialog.Builder(this)
                        .setTitle("Feedback")
                        .setMessage(message)
                        .setPositiveButton("Email", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // send email
                                Intent intent = new Intent(Intent.ACTION_SENDTO);
                                // ACTION_SENDTO with a bare mailto: limits handlers to email apps,
                                // while the recipient travels in EXTRA_EMAIL.
                                intent.setData(Uri.parse("mailto:"));
                                Log.i("mytag", appConfig.getFeedbackEmail());
                                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{appConfig.getFeedbackEmail()});
                                intent.putExtra(Intent.EXTRA_SUBJECT, "RedBoxTV App v1.3 Feedback");
                                // Checking for a handler first avoids the exception startActivity
                                // would throw when no email app is installed.
                                if (intent.resolveActivity(getPackageManager()) != null) {
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(MainActivity.this, "No app available for email", Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .setNegativeButton("Not Now", null)
                        .show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == R.id.nav_copyrights) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                View dialogView = View.inflate(this, R.layout.fragment_about, null);
                WebView webView = (WebView) dialogView.findViewById(R.id.webview_content);
                // The About HTML comes from config and is rendered inline rather than loaded from
                // a URL.
                webView.loadData(appConfig.getAboutHtml(), "text/html", "utf-8");
                builder.setView(dialogView)
                        .setPositiveButton("OK", null)
                        .show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == R.id.nav_share) {
            // Builds a plain-text share chooser holding the configured share text.
            ShareCompat.IntentBuilder shareIntentBuilder = ShareCompat.IntentBuilder.from(this);
            shareIntentBuilder
                    .setText(appConfig.getShareText())
                    .setType("text/plain")
                    .setChooserTitle("Sharing RedBoxTV app");
            startActivity(shareIntentBuilder.createChooserIntent());
        } else if (id == R.id.request_channel) {
            // The Submit button gets a null listener so its click can be replaced after showing;
            // the default handling would dismiss the dialog even for an empty name.
            final AlertDialog channelRequestDialog = new AlertDialog.Builder(this)
                    .setTitle("Channel Request")
                    .setMessage("Just provide the name of channel you want. We will try to add it as soon as possible.")
                    .setView(R.layout.request_channel_layout)
                    .setPositiveButton("Submit", null)
                    .setNegativeButton("Cancel", null)
                    .create();
            // The positive button and the inflated EditText only exist once the dialog is shown,
            // so they are wired up in this listener.
            channelRequestDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button okButton = channelRequestDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    final EditText editText = (EditText) ((Dialog) dialog).findViewById(R.id.edittext_1);
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A blank or whitespace-only name keeps the dialog open and only shows
                            // a toast.
                            if (editText.getText().toString().trim().isEmpty()) {
                                Toast.makeText(MainActivity.this, "please enter channel name", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Dismissed only after validation passes; the typed text is still read
                            // from editText when the request body is built.
                            channelRequestDialog.dismiss();
                            // submit data
                            final int userId = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getInt("user_id", 0);
                            // userId above falls back to 0 when no id is stored in preferences.
                            String requestUrl = appConfig.getRequestChannelUrl();
                            // Form-encoded POST: getParams supplies the body fields and getHeaders
                            // adds the Authorization and Referer values from config.
                            com.android.volley.toolbox.StringRequest request = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, requestUrl, new com.android.volley.Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    // Dismisses the dialog shown just before the request was
                                    // queued.
                                    progressDialog.dismiss();
                                    try {
                                        JSONObject jObj = new JSONObject(response);
                                        // Only a JSON reply with code 1 counts as success; any
                                        // other code, or a body that fails to parse, shows the
                                        // failure toast.
                                        int code = jObj.getInt("code");
                                        if (code == 1) {
                                            Toast.makeText(MainActivity.this, "Request submitted successfully", Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(MainActivity.this, "Failed to submit request", Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(MainActivity.this, "Failed to submit request", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }, new com.android.volley.Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(com.android.volley.VolleyError error) {
                                    // Network or HTTP errors close the dialog and report failure
                                    // the same way as a rejected request.
                                    progressDialog.dismiss();
                                    Toast.makeText(MainActivity.this, "Failed to submit request", Toast.LENGTH_SHORT).show();
                                }
                            }) {
                                @Override
                                public Map<String, String> getHeaders() {
                                    Map<String, String> params = new HashMap<>();
                                    params.put("Authorization", appConfig.getAuthToken());
                                    params.put("Referer", appConfig.getReferer());
                                    return params;
                                }

                                @Override
                                protected Map<String, String> getParams() {
                                    Map<String, String> params = new HashMap<>();
                                    params.put("c_name", editText.getText().toString());
                                    params.put("user_id", String.valueOf(userId));
                                    return params;
                                }
                            };
                            // Shown before queueing so it is already visible when any callback
                            // dismisses it.
                            progressDialog.show();
                            // The tag lets onDestroy cancel this request through
                            // requestQueue.cancelAll(this).
                            request.setTag(MainActivity.this);
                            // Caching is off so every submission really reaches the server.
                            request.setShouldCache(false);
                            LiveNetTV.getRequestQueue(getApplicationContext()).add(request);
                        }
                    });
                }
            });
            // Showing can throw, for example when the window is no longer valid; the failure is
            // only printed.
            try {
                channelRequestDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == R.id.report_channel) {
            try {
                final String message = "In order to report a channel that is not streaming properly, long press on that particular channel icon.";
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setTitle("Channel Reporting")
                        .setPositiveButton("OK", null)
                        .show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == R.id.nav_settings) {
            // AppUtils opens the settings screen, which can restart this activity when settings
            // change.
            AppUtils.openSettings(this);
        } else if (id == R.id.nav_facebook) {
            try {
                // With no app able to view the URL, startActivity throws and a toast is shown
                // instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appConfig.getFacebookUrl())));
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "No app available to handle this action", Toast.LENGTH_SHORT).show();
            }
            // Logged whether or not the link opened, unlike the website event, which is logged
            // only after startActivity returns.
            Answers.getInstance().logCustom(new CustomEvent("Facebook Visit")
                    .putCustomAttribute("source", "Main"));
        } else if (id == R.id.nav_website) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appConfig.getWebsiteUrl())));
                Answers.getInstance().logCustom(new CustomEvent("Website Visit")
                        .putCustomAttribute("source", "Main"));
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "No app available to handle this action", Toast.LENGTH_SHORT).show();
            }
        }
        // Closes the drawer after every item, including ones that opened dialogs or left the app.
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null) {
            drawer.closeDrawer(Gravity.START);
        }
        return true;
    }

    @Override
    public void onLinkSelected(final Channel channel, final StreamLink link) {
        // Channel link picks from fragments all go through the ad gate in playChannel.
        playChannel(channel, link);
    }

    /**
     * A null channel marks an ad-only pass from onActivityResult: the counter is not bumped and
     * nothing plays afterwards. With getMaxSelections() of 3, picks 1 and 2 play at once and pick
     * 3 tries ads; a shown ad resets the counter to 0, while no ad leaves it at 3, so pick 4 tries
     * ads again.
     */
    public void playChannel(final Channel channel, final StreamLink link) {
        // The counter is static, so it carries across activity instances for the life of the
        // process.
        if (channel != null)
            AdConfig.selectionCount++;
        if (channel == null || AdConfig.selectionCount >= appConfig.getMaxSelections()) {

            // Up to three ad codes in priority order; a null code skips that slot, and they are
            // logged for diagnosis.
            String firstAdCode = AppUtils.getAdCode(1);
            Log.i("mytag", "first: " + firstAdCode);
            String secondAdCode = AppUtils.getAdCode(2);
            Log.i("mytag", "second: " + secondAdCode);
            String thirdAdCode = AppUtils.getAdCode(3);
            Log.i("mytag", "third: " + thirdAdCode);

            // With an ad showing, playback is deferred until the ad closes; each network's
            // listener resumes it and then notifies adManager.
            AdListener admobListener = new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // Ad-only passes have no channel, so closing the ad only informs adManager.
                    if (channel != null)
                        startPlayback(channel, link);
                    adManager.onAdmobClosed();
                }
            };
            // One-element array so the anonymous listener can change it; after a click, adHidden
            // neither starts playback nor notifies adManager.
            final boolean[] adClicked = {false};
            AdDisplayListener startappListener = new AdDisplayListener() {
                @Override
                public void adHidden(Ad ad) {
                    if (!adClicked[0]) {
                        if (channel != null)
                            startPlayback(channel, link);
                        adManager.onStartAppHidden();
                    }
                }
                @Override public void adDisplayed(Ad ad) {}
                @Override public void adClicked(Ad ad) {adClicked[0] = true;}
                @Override public void adNotDisplayed(Ad ad) {}
            };
            AppLovinAdDisplayListener applovinListener = new AppLovinAdDisplayListener() {
                @Override
                public void adDisplayed(AppLovinAd appLovinAd) {
                    // Drops adManager's AppLovin ad reference as soon as that ad appears on
                    // screen.
                    adManager.applovinAd = null;
                }
                @Override
                public void adHidden(AppLovinAd appLovinAd) {
                    // Playback resumes when the AppLovin ad is hidden, matching the other two
                    // networks.
                    if (channel != null)
                        startPlayback(channel, link);
                    adManager.onAppLovinHidden();
                }
            };

            // first priority
            boolean adManagerCallSuccess = firstAdCode != null && adManager.showAd(firstAdCode, admobListener, startappListener, applovinListener);

            // second priority
            if (!adManagerCallSuccess && secondAdCode != null) {
                // Reached when the first code was null or showAd reported failure; the same
                // listeners are passed, so whichever network shows resumes playback.
                adManagerCallSuccess = adManager.showAd(secondAdCode, admobListener, startappListener, applovinListener);
            }

            // third priority
            if (!adManagerCallSuccess && thirdAdCode != null) {
                // Last fallback; if this also fails or is null, adManagerCallSuccess stays false.
                adManagerCallSuccess = adManager.showAd(thirdAdCode, admobListener, startappListener, applovinListener);
            }

            // Only a real channel selection that showed an ad resets the counter; ad-only passes
            // leave it untouched.
            if (adManagerCallSuccess) {
                if (channel != null)
                    AdConfig.selectionCount = 0;
            } else if (channel != null) {
                // playing without showing any ad
                startPlayback(channel, link);
            }
        } else {
            // Below the threshold the channel plays with no ad at all.
            startPlayback(channel, link);
        }

    }

    /**
     * Uses the stored default player when it is set and enabled for this link, otherwise asks the
     * user. The channel and category events below are logged whether or not a player is ever
     * launched.
     */
    public void startPlayback(final Channel channel, final StreamLink link) {
        // check for default player. if not set show player selector
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        // The player id is stored as a string; "-1" means no default has been chosen.
        String defaultPlayer = preferences.getString(getString(R.string.key_default_player), "-1");
        // Starts true so that any failure in the lookup below falls back to showing the selector.
        boolean playerDisabled = true;
        try {
            // playerCompatibility is a comma list of flags indexed by player id, where "0"
            // disables that player. With "1,0,1" and default "1", index 1 holds "0", so the
            // selector opens; with "-1" the index throws and playerDisabled stays true.
            playerDisabled = link.getPlayerCompatibility().split(",")[Integer.parseInt(defaultPlayer)].equals("0");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (defaultPlayer.equals("-1") || playerDisabled) {
            // Shows only the players the link's compatibility string allows.
            PlayerSelectorDialog dialog = new PlayerSelectorDialog(MainActivity.this);
            dialog.showPlayerSelector(link.getPlayerCompatibility(), new PlayerSelectorDialog.OnPlayerSelectedListener() {
                @Override
                public void onPlayerSelected(PlayerOption option) {
                    // An id of -1 means no player was chosen, so nothing is launched.
                    if (option.getId() == -1)
                        return;
                    launchPlayer(option.getId(), channel, link);
                }
            });
        } else {
            // Parsing is safe here: reaching this branch means the same parse already succeeded in
            // the lookup above.
            launchPlayer(Integer.parseInt(defaultPlayer), channel, link);
        }

        // log channel selection on fabric
        Answers.getInstance().logCustom(new CustomEvent("Channel Selected")
                .putCustomAttribute("name", channel.getName()));
        // also log category selection
        Answers.getInstance().logCustom(new CustomEvent("Category Selection")
                .putCustomAttribute("name", channel.getCategory().getName()));
    }

    /**
     * Checks connectivity, records the launch time, blocks the UI with the progress dialog, and
     * resolves the stream asynchronously before starting the player.
     */
    private void launchPlayer(final int playerId, final Channel channel, final StreamLink link) {
        // check if internet connect is available then proceed otherwise show internet connection not available error
        if (!NetworkChecker.isConnected(MainActivity.this)) {
            Toast.makeText(MainActivity.this, "No Internet Connection", Toast.LENGTH_SHORT).show();
            return;
        }
        // Stamped at launch so onActivityResult measures the ad interval from when playback began.
        lastAdTime = System.currentTimeMillis();
        // progressDialog is recreated here if missing so show() below always has a dialog.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(MainActivity.this);
        }
        progressDialog.setMessage("Please Wait");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The callback can arrive after the user has left, so each branch first checks that the
        // activity is still alive.
        streamLoader.load(link, new StreamLoader.Callback() {
            @Override
            public void onStreamLoaded(StreamLink stream, String html) {
                // isDestroyed exists only from API 17, so older devices rely on the isFinishing
                // check alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed())
                    return;
                if (isFinishing())
                    return;
                // If dismissing fails, the window is gone and the result is dropped instead of
                // launching a player.
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    return;
                }
                // start player
                if (html.isEmpty()) {
                    // An empty HTML payload is treated as a fetch failure, toasted and logged with
                    // channel, stream id and category.
                    Toast.makeText(MainActivity.this, "Error Fetching Data", Toast.LENGTH_SHORT).show();
                    // log error
                    Answers.getInstance().logCustom(new CustomEvent("Error Fetching Data")
                            .putCustomAttribute("Channel", channel.getName())
                            .putCustomAttribute("Stream ID", link.getStreamId())
                            .putCustomAttribute("Category", channel.getCategory().getName()));
                    // PlayerLauncher below receives the StreamLink returned by the loader, not
                    // necessarily the link that was requested.
                    return;
                }
                // switch player based on user choice
                PlayerLauncher.launch(MainActivity.this, playerId, channel, html, stream);
            }

            // Same liveness and dismiss guards as the success path, followed by an error toast and
            // an analytics event.
            @Override
            public void onStreamError(String errorCode) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed())
                    return;
                if (isFinishing())
                    return;
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    return;
                }
                // show error
                String message = "Error Fetching Data";
                // A non-empty code is appended, so "403" becomes "Error Fetching Data (403)"; an
                // empty code leaves the message plain.
                if (!errorCode.isEmpty()) {
                    message = message + " (" + errorCode + ")";
                }
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                // log error
                Answers.getInstance().logCustom(new CustomEvent("Error Fetching Data")
                        .putCustomAttribute("Channel", channel.getName())
                        .putCustomAttribute("Stream ID", link.getStreamId())
                        .putCustomAttribute("Category", channel.getCategory().getName()));
            }
        });
    }

    /**
     * Runs an ad-only pass once enough time has passed since the last launch. With
     * getAdIntervalMinutes() of 10, the threshold is 10 × 60000 = 600000 ms. Any returning
     * activity result triggers the check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // show an ad once the configured interval has passed since playback started
        if (System.currentTimeMillis() - lastAdTime >= (appConfig.getAdIntervalMinutes() * DateUtils.MINUTE_IN_MILLIS)) {
            // Null arguments always take the ad branch of playChannel and never start playback.
            playChannel(null, null);
        }
    }

}
