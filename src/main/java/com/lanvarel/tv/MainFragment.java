/*
 * Shows the main screen as a tabbed pager of channel categories, with one grid page per category,
 * and keeps it filled from a cached or freshly fetched channel list. On creation it loads any
 * cached channel JSON into the tabs. It then asks the Backendless persistence API for the first
 * AppConfigCharlie record and builds an AdConfig from it. Next it registers the device once
 * through a Volley POST, and finally it POSTs for the channel list. A successful channel reply is
 * cached, reloaded into the tabs, checked for an update or news dialog, and posted on the app's
 * event bus so registered grid pages repopulate. The static sections list is shared by the pager
 * adapter and the nested grid fragments, and the static listener routes each chosen stream link to
 * the host activity.
 */
package com.lanvarel.tv;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.applovin.sdk.AppLovinSdk;
import com.backendless.Backendless;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.coolerfall.download.DownloadCallback;
import com.coolerfall.download.DownloadManager;
import com.coolerfall.download.DownloadRequest;
import com.coolerfall.download.Priority;
import com.coolerfall.download.URLDownloader;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be attached to a context that implements OnChannelSelectedListener, because onAttach throws
 * a RuntimeException otherwise. Its own state is rebuilt on every onCreateView, and the static
 * fields are shared with the nested grid fragments.
 */
public class MainFragment extends android.support.v4.app.Fragment {

    private android.support.v4.app.FragmentActivity activity;
    private TextView errorText;
    private TextView statusText;
    private ProgressBar progressBar;
    private RelativeLayout statusLayout;
    private SharedPreferences prefs;
    private ViewPager viewPager;
    /**
     * Set to true only after a loadChannels call completes without an exception. Once it is true,
     * later reloads keep the tab that is showing instead of choosing the start tab again.
     */
    private boolean initialized = false;
    /**
     * Static so the nested static ChannelGridFragment can read its category by page index. It is
     * reset to empty in onCreateView and rebuilt in loadChannels. Page positions index straight
     * into it, so it must hold more entries than any page index whenever a grid page populates.
     */
    private static List<Category> sections;
    private SectionsPagerAdapter pagerAdapter;
    TabLayout tabLayout;
    /**
     * Static so the static selectLink can reach the host from inside the nested grid fragments. It
     * is set in onAttach and cleared in onDetach, so a link chosen while this fragment is detached
     * is silently dropped.
     */
    private static OnChannelSelectedListener channelSelectedListener;
    /**
     * Created only when the user accepts an update and the storage permission is granted. onStop
     * cancels and releases it when it exists.
     */
    private DownloadManager downloadManager;

    /**
     * First built from the activity alone, then replaced in onAppConfigReceived by one built from
     * the backend map. Its URLs, auth token and referer feed every Volley request in this file,
     * including the nested fragment's own instance.
     */
    private AdConfig apiConfig;
    private AdManager adManager;
    private android.support.v4.widget.SimpleCursorAdapter suggestionsAdapter;
    private ProgressDialog progressDialog;

    /**
     * Forwards a channel and the stream the user picked to the attached host. When no host is
     * attached the listener is null and the call does nothing.
     */
    public static void selectLink(Channel channel, StreamLink streamLink) {
        if (channelSelectedListener != null) {
            channelSelectedListener.onLinkSelected(channel, streamLink);
        }
    }

    /**
     * Builds the views, starts the ad SDKs, resets the shared static lists and starts the
     * asynchronous chain of config fetch, registration and channel fetch. A cached channel
     * response, if present, fills the tabs before any network reply arrives.
     */
    @Override
    public View onCreateView (final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        activity = getActivity();

        View rootView = inflater
                .inflate(R.layout.fragment_main, container, false);

        prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // This is a one-time step. The first run that finds the flag unset removes the stored
        // first-tab choice and sets the flag, so later runs keep whatever start tab the user picks
        // afterwards.
        if(!prefs.getBoolean("favTabCleared1.1", false)) {
            prefs.edit().remove(getString(R.string.key_first_tab)).putBoolean("favTabCleared1.1", true).apply();
        }

            // The ad SDKs are started on every view creation, and the StartApp splash ad is turned
            // off right after its init.
            StartAppSDK.init(activity, "YOUR_STARTAPP_APP_ID", false);
            StartAppAd.disableSplash();
            AppLovinSdk.initializeSdk(activity.getApplicationContext());

        statusLayout = (RelativeLayout) rootView.findViewById(R.id.relativelayout_status);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        errorText = (TextView) rootView.findViewById(R.id.textview_error);
        statusText = (TextView) rootView.findViewById(R.id.textview_status);
        viewPager = (ViewPager) rootView.findViewById(R.id.container);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Please Wait");
        progressDialog.setCancelable(false);
        apiConfig = new AdConfig(activity);
        // Resets the static ad display counter each time the main view is built.
        AdConfig.displayCount = 0;
        // Both static lists start empty here, so the pager shows no tabs until loadChannels fills
        // sections.
        sections = new ArrayList<>();
        LiveNetTV.channelList = new ArrayList<>();
        adManager = new AdManager(activity.getApplicationContext());
        // Uses the child fragment manager so the grid pages are owned by this fragment rather than
        // by the activity.
        pagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

        if (viewPager != null) {
            viewPager.setAdapter(pagerAdapter);
        }
        if (tabLayout != null) {
            tabLayout.setupWithViewPager(viewPager);
        }
        // A cached channel response lets the tabs appear at once. Malformed cached JSON is only
        // logged, and the screen then waits for the network. With no cache at all, the full-screen
        // progress bar is shown.
        if (prefs.getString(getString(R.string.channel_cache), null) != null) {
            try {
                loadChannels(new JSONObject(prefs.getString(getString(R.string.channel_cache), null)));
                } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
        // Tints the indeterminate drawable of the secondary spinner white. The null checks keep
        // this step from throwing when the view or its drawable is missing.
        final ProgressBar loadingBar = (ProgressBar) rootView.findViewById(R.id.progressbar_2);
        if(loadingBar != null && loadingBar.getIndeterminateDrawable() != null) {
            loadingBar.getIndeterminateDrawable().setColorFilter(Color.WHITE,
                    PorterDuff.Mode.SRC_IN);
        }

        // With an empty pager the full-screen progress bar shows. When tabs already exist, only
        // the smaller status layout appears, so the cached content stays usable while the refresh
        // runs.
        if (pagerAdapter.getCount() == 0) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            statusLayout.setVisibility(View.VISIBLE);
        }


        // Starts the chain fetchAppConfig, then registerUser, then fetchChannelList. Each step
        // begins in the callback of the one before, so the lines below run before any reply
        // arrives.
        fetchAppConfig();

        // These setters act on the current apiConfig instance. onAppConfigReceived later assigns a
        // new AdConfig built from the backend map, and the following requests read that new
        // instance.
        apiConfig.setApiKey("");
        apiConfig.setAppId("");
        apiConfig.setBaseUrl("");
        apiConfig.setUserAgent("");
        apiConfig.setSessionId(0);
        apiConfig.setSecret("");
        apiConfig.setDeviceKey("");

        // Registers the host activity, not this fragment, as an event bus subscriber.
        LiveNetTV.eventBus.register(activity);

        // Needed so onCreateOptionsMenu is called and the search and settings items are added.
        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * Shows a loading indicator, then asks the backend for the first AppConfigCharlie record. On
     * success the map is wrapped in a JSONObject to build a new AdConfig, and registration starts.
     * On failure a toast shows, both indicators hide and an analytics event is logged. No channel
     * fetch follows a failure, so any cached tabs stay as they are.
     */
    private void fetchAppConfig() {
        if (pagerAdapter.getCount() == 0) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            statusLayout.setVisibility(View.VISIBLE);
        }
        statusText.setText("Refreshing...");
        Backendless.Persistence.of("AppConfigCharlie").findFirst(new AsyncCallback<Map>() {
            public void handleResponse(Map map) {
                onAppConfigReceived(map);
            }

            @Override
            public void handleFault(BackendlessFault backendlessFault) {

                Toast.makeText(activity, "Failed To Get Data From Backend", Toast.LENGTH_SHORT).show();
                statusLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);

                Answers.getInstance().logCustom(new CustomEvent("Backendless Fetch Failed").putCustomAttribute("dummy", "fake"));
            }

            // Hides every status view first. If building the config or starting registration
            // throws, the error text appears only when there are no tabs, so cached channels are
            // never covered by an error.
            public void onAppConfigReceived(Map response) {
                statusLayout.setVisibility(View.GONE);
                errorText.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                try {
                    apiConfig = new AdConfig(activity,new JSONObject(response));
                    // Build.SERIAL is passed on as the device id that the register request sends.
                    registerUser("x59A68z", Build.SERIAL);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (pagerAdapter.getCount() == 0) {
                        errorText.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Registers this device once. A stored non-zero user_id sets it as the Crashlytics identifier
     * and goes straight to fetchChannelList. Otherwise it POSTs the device details to the register
     * URL and stores the id the server returns. Both the success and error paths end in
     * fetchChannelList, so channels load even when registration fails. A returned id of 0, or JSON
     * that cannot be parsed, stores nothing, so registration runs again on the next launch.
     */
    private void registerUser(final String deviceKey, final String deviceId) {
        final int userId = prefs.getInt("user_id", 0);
        final int apiLevel = Build.VERSION.SDK_INT;
        final String deviceName = DeviceUtils.getDeviceName();
        // getAccountEmail gives an empty string without the GET_ACCOUNTS permission and null when
        // no matching account exists. Only the null case skips the Crashlytics email here and
        // leaves out the gmail parameter below.
        final String gMail = getAccountEmail();
        if(gMail != null) {
            Crashlytics.setUserEmail(gMail);
        }
        // The ANDROID_ID value is captured here, and the final locals are read later from inside
        // the request's getParams.
        final String androidId = Settings.Secure.getString(activity.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        if(userId != 0) {
            Crashlytics.setUserIdentifier("" + userId);
            fetchChannelList();
            return;
        }
        String registerUserUrl = apiConfig.getRegisterUrl();

        com.android.volley.toolbox.StringRequest stringRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST,
                registerUserUrl,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse (String response) {
                        try {
                            JSONObject jObject = new JSONObject(response);
                            // getInt throws when user_id is absent. The catch only logs it, and
                            // the channel fetch still follows.
                            int userId = jObject.getInt("user_id");
                            if(userId != 0) {
                                prefs.edit().putInt("user_id", userId).apply();
                                Crashlytics.setUserIdentifier("" + userId);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        fetchChannelList();
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse (com.android.volley.VolleyError error) {
                fetchChannelList();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", apiConfig.getAuthToken());
                params.put("Referer", apiConfig.getReferer());
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("device_id", deviceId);
                params.put("device_name", deviceName);
                params.put("api_level", String.valueOf(apiLevel));
                params.put("version", BuildInfo.VERSION_NAME + " (" + BuildInfo.VERSION_CODE + ")");
                if(gMail != null)
                    params.put("gmail", gMail);
                if(androidId != null)
                    params.put("android_id", androidId);
                return params;
            }
        };
        stringRequest.setTag(activity);

        // Response caching is turned off so every registration attempt reaches the server.
        stringRequest.setShouldCache(false);
        LiveNetTV.getRequestQueue(activity.getApplicationContext()).add(stringRequest);
    }

    /**
     * Returns the name of the first account of type com.google. It returns an empty string when
     * GET_ACCOUNTS is not granted, and null when the permission is granted but no such account
     * exists.
     */
    private String getAccountEmail() {
        if(android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        Account[] accounts = AccountManager.get(activity).getAccountsByType("com.google");
        if (accounts.length > 0) {
            return accounts[0].name;
        }
        return null;
    }

    /**
     * POSTs the stored user id, the version code and a check flag to the channels URL. A non-empty
     * reply is cached under channelCache, loaded into the tabs, checked for updates, broadcast on
     * the event bus and used to start ads. An empty reply only hides the indicators. Any exception
     * while handling the reply clears the cache and asks the user to restart, while an
     * OutOfMemoryError only shows a toast.
     */
    private void fetchChannelList() {
        String getChannelsUrl = apiConfig.getChannelsUrl();
        if (pagerAdapter.getCount() == 0) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            statusLayout.setVisibility(View.VISIBLE);
        }
        com.android.volley.toolbox.StringRequest stringRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST,
                getChannelsUrl,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse (String response) {
                        statusLayout.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        errorText.setVisibility(View.GONE);
                        // An empty body leaves the current tabs and the cache untouched.
                        if (!response.equals("")) {
                            JSONObject jObject;
                            try {
                                jObject = new JSONObject(response);
                                // The raw reply is stored before it is handled further.
                                // updateSearchSuggestions builds suggestions only when this entry
                                // exists.
                                prefs.edit().putString("channelCache", response).apply();
                                loadChannels(jObject);
                                checkForUpdate(jObject);
                                // Posting the JSON reaches the update method of each registered
                                // ChannelGridFragment, which then repopulates with getFromServer
                                // set to true.
                                LiveNetTV.eventBus.post(jObject);
                                adManager.loadAdmob();
                                // A banner is attached only when the config's ads flag is
                                // non-zero. AdMob loading above happens either way.
                                if(apiConfig.getAdsEnabled() != 0) {
                                adManager.attachBanner(activity, getView());
                            }
                            } catch (Exception e) {
                                // A failure anywhere above clears the cached reply, so a cache
                                // that makes handling fail is not loaded again.
                                prefs.edit().putString("channelCache", null).apply();
                                Toast.makeText(activity, "please restart the app", Toast.LENGTH_LONG).show();
                                e.printStackTrace();

                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                                Toast.makeText(activity, "Out of memory. Please free some RAM space by closing other applications running in background", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse (com.android.volley.VolleyError error) {
                statusLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                if (pagerAdapter.getCount() == 0) {
                    errorText.setVisibility(View.VISIBLE);
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", apiConfig.getAuthToken());
                params.put("Referer", apiConfig.getReferer());
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", String.valueOf(prefs.getInt("user_id", 0)));
                params.put("version", String.valueOf(BuildInfo.VERSION_CODE));

                // The first request after install, when the flag is still unset, sends check=8 and
                // clears the flag. Every later request sends check=1. The flag is flipped inside
                // getParams, at the moment Volley builds the body.
                if(prefs.getBoolean("is_4.2_first", true)) {
                    prefs.edit().putBoolean("is_4.2_first", false).apply();
                    params.put("check", "8");
                } else {
                    params.put("check", "1");
                }
                try {
                    AppUtils.getSignatureSha1(activity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return params;
            }
        };

        // Sets a 10,000 ms timeout with one retry. Volley grows the timeout by timeout times
        // multiplier, so with a multiplier of 1 the retry waits 20,000 ms.
        stringRequest.setRetryPolicy(
                new com.android.volley.DefaultRetryPolicy(10 * 1000, 1, 1f));
        stringRequest.setTag(activity);

        stringRequest.setShouldCache(false);
        LiveNetTV.getRequestQueue(activity.getApplicationContext()).add(stringRequest);
    }

    /**
     * Records the check time, then compares the server's new_version_code with this build's code.
     * When the server's code is newer, any earlier system download is removed and a non-cancelable
     * dialog offers three choices: Update Now (download and install in the app), Exit, or Download
     * (open the link in a browser). Otherwise showNews runs. A missing app_version object or field
     * throws and is only logged, so neither dialog appears.
     */
    private void checkForUpdate(final JSONObject jObject) {
        prefs.edit().putLong(getString(R.string.last_update_check_time), System.currentTimeMillis()).apply();
        try {
            JSONObject update = jObject.getJSONObject("app_version");
            int newVersionCode = update.getInt("new_version_code");
            String message = update.getString("message");
            final String link = update.getString("link");
            if (BuildInfo.VERSION_CODE < newVersionCode) {
                // A non-zero stored id names an earlier download in the system DownloadManager,
                // and that download is removed before the new offer is shown.
                long lastDownload = prefs.getLong(getString(R.string.last_update_download_id), 0);
                if(lastDownload != 0) {
                    android.app.DownloadManager manager = (android.app.DownloadManager)
                            activity.getSystemService(Context.DOWNLOAD_SERVICE);
                    if(manager != null) {
                        manager.remove(lastDownload);
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Update Available");
                View view = android.view.View.inflate(activity, R.layout.update_dialog_layout, null);
                TextView tv = (TextView) view.findViewById(R.id.textview_1);

                // Setting LinkMovementMethod and the HTML-parsed message makes the links inside
                // the server's message tappable.
                tv.setMovementMethod(LinkMovementMethod.getInstance());
                tv.setText(Html.fromHtml(message));
                builder.setView(view)
                        .setCancelable(false)
                        .setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The storage write permission is requested before downloading. A
                                // denial falls back to opening the link in a browser and then
                                // finishing the activity.
                                PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(activity, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionsResultAction() {

                                    @Override
                                    public void onGranted() {
                                        try {
                                            // This local dialog shadows the field of the same name
                                            // and exists only for the download's progress.
                                            final ProgressDialog progressDialog = new ProgressDialog(activity);
                                            progressDialog.setTitle("Downloading...");
                                            progressDialog.setCancelable(false);
                                            progressDialog.setIndeterminate(false);
                                            // Progress is counted in KB. For example, a
                                            // 5,242,880-byte file gives a maximum of 5120, and
                                            // after 1,048,576 bytes the dialog shows 1024/5120.
                                            progressDialog.setProgressNumberFormat("%1d KB/%2d KB");
                                            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

                                            downloadManager = new DownloadManager.Builder().context(activity)
                                                    .downloader(URLDownloader.create())
                                                    .build();

                                            // The request is given a retry count of 4, a 2-second
                                            // retry interval and high priority. Each retry shows a
                                            // toast.
                                            final DownloadRequest downloadRequest = new DownloadRequest.Builder()
                                                    .url(link)
                                                    .retryTime(4)
                                                    .retryInterval(2, TimeUnit.SECONDS)
                                                    .priority(Priority.HIGH)
                                                    .downloadCallback(new DownloadCallback() {
                                                        @Override
                                                        public void onStart(int downloadId, long totalBytes) {
                                                            // Integer division drops the remainder, so a total
                                                            // of 1,500 bytes gives a maximum of 1 KB.
                                                            int totalKb = (int) (totalBytes / 1024);
                                                            progressDialog.setMax(totalKb);
                                                            progressDialog.show();
                                                            Toast.makeText(activity, "Download Started", Toast.LENGTH_SHORT).show();
                                                        }

                                                        @Override
                                                        public void onRetry(int retryCount) {
                                                            Toast.makeText(activity, "Retrying Download", Toast.LENGTH_SHORT).show();
                                                        }

                                                        @Override
                                                        public void onProgress(int downloadId, long bytesWritten, long totalBytes) {
                                                            int writtenKb = (int) (bytesWritten / 1024);
                                                            progressDialog.setProgress(writtenKb);
                                                        }

                                                        @Override
                                                        public void onSuccess(int downloadId, String filePath) {
                                                            progressDialog.dismiss();
                                                            try {
                                                                File myFile = new File(filePath);
                                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                                                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                                    Uri apkURI = FileProvider.getUriForFile(activity,
                                                                            activity.getPackageName() + ".provider", myFile);

                                                                    intent.setDataAndType(apkURI, "application/vnd.android.package-archive");
                                                                } else {
                                                                    intent.setDataAndType(Uri.fromFile(myFile), "application/vnd.android.package-archive");
                                                                }
                                                                // The activity finishes once the installer has been
                                                                // started.
                                                                startActivity(intent);
                                                                activity.finish();
                                                            } catch (Exception e) {
                                                                // If the installer cannot be started, the link opens
                                                                // in a browser instead. In both cases the activity
                                                                // then finishes.
                                                                e.printStackTrace();
                                                                try {
                                                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                                                    startActivity(browserIntent);
                                                                } catch (Exception ex) {
                                                                    e.printStackTrace();
                                                                    Toast.makeText(activity, "Unable to open: " + link, Toast.LENGTH_SHORT).show();
                                                                }
                                                                activity.finish();
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(int downloadId, int statusCode, String errMsg) {
                                                            // A failed download closes the progress dialog and
                                                            // finishes the activity, so the user leaves on an
                                                            // outdated build.
                                                            progressDialog.dismiss();
                                                            Toast.makeText(activity, "Update Download Failed", Toast.LENGTH_SHORT).show();
                                                            activity.finish();
                                                        }
                                                    })
                                                    .build();
                                            downloadManager.add(downloadRequest);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                            startActivity(browserIntent);
                                        }
                                    }

                                    @Override
                                    public void onDenied(String message) {

                                        try {
                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                            startActivity(browserIntent);
                                        } catch (Exception e) {
                                            Toast.makeText(activity, "Unable to open: " + link, Toast.LENGTH_SHORT).show();
                                        }
                                        activity.finish();
                                    }
                                });
                            }
                                })
                        .setNeutralButton("Exit", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                activity.finish();
                            }
                        })
                        .setNegativeButton("Download", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                    startActivity(browserIntent);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(activity, "Unable to open: " + link, Toast.LENGTH_SHORT).show();
                                }
                                activity.finish();
                            }
                        })
                        .show();
            } else {
            // News is shown only when no update is offered, so at most one of the two dialogs
            // comes from each channel load.
            showNews(jObject);
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a one-time news dialog keyed by n_id. The preference "news" plus n_id is set only when
     * its button is tapped. For example, n_id 7 reappears on every channel load until the tap
     * stores news7, because the dialog cannot be cancelled any other way. Any missing field throws
     * and is logged, and then nothing shows. An empty btn_name becomes OK.
     */
    private void showNews (JSONObject response) {
        try {
            JSONObject news = response.getJSONObject("news");
            final int nid = news.getInt("n_id");
            String title = news.getString("title");
            String text = news.getString("text");
            String btnName = news.getString("btn_name");
            String btnLink = news.getString("btn_link");

            if(btnName == null || btnName.isEmpty()){
                btnName = "OK";
            }

            if(btnLink == null) {
                btnLink = "";
            }

            final String link = btnLink;
            if(!prefs.getBoolean("news" + nid, false)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                View view = android.view.View.inflate(activity, R.layout.update_dialog_layout, null);
                TextView tv = (TextView) view.findViewById(R.id.textview_1);
                tv.setMovementMethod(LinkMovementMethod.getInstance());
                tv.setText(Html.fromHtml(text));
                builder.setView(view)
                        .setCancelable(false)
                        .setPositiveButton(btnName, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                prefs.edit().putBoolean("news" + nid, true).apply();
                                // An empty link only records that the news was seen. No browser is
                                // opened.
                                if(!link.isEmpty()) {
                                    try {
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                        startActivity(browserIntent);
                                    } catch (Exception e) {
                                        Toast.makeText(activity, "Unable to open: " + link, Toast.LENGTH_SHORT).show();
                                    }
                                }

                                // The tap also POSTs the n_id to the news URL. The reply and any
                                // error are ignored, and a failure here does not undo the stored
                                // flag.
                                try {
                                    String newsApi = apiConfig.getNewsUrl();
                                    com.android.volley.toolbox.StringRequest stringRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST,
                                            newsApi,
                                            new com.android.volley.Response.Listener<String>() {
                                                @Override
                                                public void onResponse (String response) {

                                                }
                                            }, new com.android.volley.Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse (com.android.volley.VolleyError error) {

                                        }
                                    }) {

                                        @Override
                                        public Map<String, String> getHeaders() {
                                            Map<String, String> params = new HashMap<>();
                                            params.put("Authorization", apiConfig.getAuthToken());
                                            params.put("Referer", apiConfig.getReferer());
                                            return params;
                                        }

                                        @Override
                                        protected Map<String, String> getParams() {
                                            Map<String, String> params = new HashMap<>();
                                            params.put("n_id", String.valueOf(nid));
                                            return params;
                                        }
                                    };
                                    stringRequest.setTag(activity);
                                    stringRequest.setShouldCache(false);
                                    LiveNetTV.getRequestQueue(activity.getApplicationContext()).add(stringRequest);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, @android.support.annotation.NonNull String[] permissions,
            @android.support.annotation.NonNull int[] grantResults) {
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }

    /**
     * Rebuilds the tabs from AppUtils.loadCategories, skipping locked categories, then rebinds the
     * pager and the tab strip. It also rebuilds the global ad priority map from ad_priority, or
     * from a default order of admob, applovin, startapp. On the first successful load it picks the
     * start tab from the first-tab preference, and later loads restore the tab that was showing.
     * The response is read only for ad priorities.
     */
    @SuppressLint("UseSparseArrays")
    private void loadChannels(JSONObject response) {
        // Cleared before the try block, so an exception below leaves the sections empty.
        sections.clear();
        int currentItem = -1;
        if(initialized) {
            currentItem = viewPager.getCurrentItem();
        }
        try {
            List<Category> categories = AppUtils.loadCategories(activity);
            Set<String> lockedCategories = prefs.getStringSet(getString(R.string.key_category_lock), new HashSet<String>());
            for(Category category : categories) {
                // The lock set stores ids as strings. For example, category 12 is hidden when "12"
                // is in the set.
                if(!lockedCategories.contains("" + category.getId())) {
                    sections.add(category);
                }
            }

            // Setting the adapter again and re-linking the tabs makes the pager rebuild its pages
            // and titles for the new sections.
            pagerAdapter.notifyDataSetChanged();
            viewPager.setAdapter(pagerAdapter);
            tabLayout.setupWithViewPager(viewPager);

            LiveNetTV.adPriorities = new HashMap<>();
            JSONObject priorities = response.optJSONObject("ad_priority");
            if(priorities != null) {
                Iterator<String> iter = priorities.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    // Keys are parsed as integers, so {"1":"startapp"} maps 1 to startapp. A key
                    // that is not a number throws NumberFormatException, which skips the rest of
                    // the load and leaves initialized unchanged.
                    LiveNetTV.adPriorities.put(Integer.valueOf(key), priorities.getString(key));
                }
            } else {
                LiveNetTV.adPriorities.put(1, "admob");
                LiveNetTV.adPriorities.put(2, "applovin");
                LiveNetTV.adPriorities.put(3, "startapp");
            }

            // On a reload the earlier index is restored and the method returns, since initialized
            // is already true. ViewPager clamps an index that is past the new page count.
            if(currentItem != -1) {
                viewPager.setCurrentItem(currentItem);
                return;
            }
            // The preference holds a category id as a string, and -1 means the user has not chosen
            // a start tab.
            int firstTabId = Integer.parseInt(prefs.getString(getString(R.string.key_first_tab), "-1"));
            if (firstTabId != -1) {
                // The id is turned into a category name, and that name is then matched against the
                // page titles. An id not found among the visible sections leaves the name empty,
                // so no title matches.
                String firstTabCat = "";
                for (int i = 0; i < sections.size(); i++) {
                    if (sections.get(i).getId() == firstTabId) {
                        firstTabCat = sections.get(i).getName();
                        break;
                    }
                }
                int i;
                for (i = 0; i < viewPager.getAdapter().getCount(); i++) {
                    if (viewPager.getAdapter().getPageTitle(i).equals(firstTabCat)) {
                        viewPager.setCurrentItem(i);
                        break;
                    }
                }
                if(i == viewPager.getAdapter().getCount()) {
                    // When no title matched, the loop ends with i equal to the count, and the
                    // pager falls back to the second tab (index 1). This happens, for example,
                    // when the chosen category is now locked.
                    viewPager.setCurrentItem(1);
                }
            } else {
                viewPager.setCurrentItem(0);
            }
            // Reached only when nothing above threw, so a failed first load keeps start-tab
            // selection active for the next load.
            initialized = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.activity_main, menu);
        SearchManager manager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        final MenuItem searchItem = menu.findItem(R.id.search);

        final SearchView searchView = (SearchView) searchItem.getActionView();
        SearchableInfo info = manager.getSearchableInfo(getActivity().getComponentName());
        searchView.setSearchableInfo(info);

        // Only the channelName column is displayed. The cursor's third column carries the channel
        // id, which is read back on click.
        String[] columnNames = new String[]{"channelName"};
        int[] columnIds = {R.id.text1};

        suggestionsAdapter = new android.support.v4.widget.SimpleCursorAdapter(activity,
                R.layout.search_list_item, null, columnNames, columnIds, android.support.v4.widget.CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        searchView.setSuggestionsAdapter(suggestionsAdapter);

        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect (int position) {
                return false;
            }

            @Override
            public boolean onSuggestionClick (int position) {
                Cursor cursor = (Cursor) suggestionsAdapter.getItem(position);

                // Column 2 is SUGGEST_COLUMN_INTENT_DATA, which updateSearchSuggestions fills with
                // the channel id.
                int cid = cursor.getInt(2);
                android.support.v4.app.Fragment f = getFragmentManager().findFragmentById(R.id.frag);
                // Results already on screen are refreshed for this channel id. Otherwise a new
                // results fragment with a cid argument is added on the back stack, so Back returns
                // to the tabs.
                if (f instanceof SearchResultsFragment) {
                    ((SearchResultsFragment) f).showSearchResults(null, cid);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putInt("cid", cid);
                    SearchResultsFragment frag = new SearchResultsFragment();
                    frag.setArguments(bundle);
                    getFragmentManager().beginTransaction().add(R.id.frag, frag).addToBackStack(null).commit();
                }
                // Clearing focus and collapsing the action view hides the keyboard and the search
                // field once results are requested.
                searchView.clearFocus();
                searchItem.collapseActionView();
                return true;
            }
        });

        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit (String s) {
                android.support.v4.app.Fragment f = getFragmentManager().findFragmentById(R.id.frag);
                // A submitted query passes 0 as the channel id, which tells the results screen to
                // search by text instead.
                if (f instanceof SearchResultsFragment) {
                    ((SearchResultsFragment) f).showSearchResults(s, 0);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("query", s);
                    SearchResultsFragment frag = new SearchResultsFragment();
                    frag.setArguments(bundle);
                    getFragmentManager().beginTransaction().add(R.id.frag, frag).addToBackStack(null).commit();
                }
                searchView.clearFocus();
                searchItem.collapseActionView();
                return true;
            }

            @Override
            public boolean onQueryTextChange (String s) {
                // Single characters build no suggestions, and the previous cursor stays. Returning
                // false leaves the SearchView's default handling in place.
                if (s.length() > 1) {
                    updateSearchSuggestions(s);
                }
                return false;
            }
        };
        searchView.setOnQueryTextListener(queryTextListener);


    }

    /**
     * Builds a MatrixCursor of _id, channelName and intent data from the cached channels, matching
     * names by prefix without regard to case. For example, typing "ne" matches "News 24" but not
     * "Channel News". changeCursor closes the previous cursor. Without a cached reply it shows a
     * restart toast, and the old suggestions stay.
     */
    private void updateSearchSuggestions (String s) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if(prefs.getString("channelCache", null) != null) {
            List<Channel> channels = AppUtils.loadChannels(activity, false);
            MatrixCursor cursor = new MatrixCursor(new String[]{BaseColumns._ID, "channelName", SearchManager.SUGGEST_COLUMN_INTENT_DATA});
            for (int i = 0; i < channels.size(); i++) {
                Channel channel = channels.get(i);
                String channelName = channel.getName();
                int channelId = channel.getId();

                if (channelName.toUpperCase().startsWith(s.toUpperCase())) {
                    cursor.addRow(new Object[]{channelId, channelName, channelId});
                }
            }
            suggestionsAdapter.changeCursor(cursor);
        } else {
            prefs.edit().putString("channelCache", null).apply();
            Toast.makeText(activity, "please restart the app", Toast.LENGTH_LONG).show();

        }
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // Only the settings item is handled here. Every item still goes on to the superclass.
        if (item.getItemId() == R.id.action_settings) {
            AppUtils.openSettings(activity);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The pages mirror the static sections list: each position gets a ChannelGridFragment for that
     * index, titled with its category name. FragmentPagerAdapter calls getItem only for positions
     * it holds no fragment for, so pages already created are reused by position.
     */
    public class SectionsPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

        SectionsPagerAdapter (android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public android.support.v4.app.Fragment getItem (int position) {
            return ChannelGridFragment.newInstance(position);
        }

        @Override
        public int getCount () {
            return sections.size();
        }

        @Override
        public CharSequence getPageTitle (int position) {
            return sections.get(position).getName();
        }
    }

    @Override
    public void onStop () {
        super.onStop();
        try {
            if(downloadManager != null) {
                downloadManager.cancelAll();
                downloadManager.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(LiveNetTV.getRequestQueue(activity.getApplicationContext()) != null) {
            LiveNetTV.getRequestQueue(activity.getApplicationContext())
                    .cancelAll(this);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (!(context instanceof OnChannelSelectedListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnChannelSelectedListener");
        }

        channelSelectedListener = (OnChannelSelectedListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        channelSelectedListener = null;
    }

    /**
     * One page of the pager, showing the channels of the category at its section index in a grid.
     * Tapping plays a channel and asks which link to use when there are several. Long-pressing
     * offers to add or remove a favourite, or to report a problem. The page listens on the event
     * bus between onResume and onPause, refreshing on favourite changes and on new channel data.
     */
    public static class ChannelGridFragment extends android.support.v4.app.Fragment {

        private static final String SECTION_NUMBER_KEY = "section_number";
        /**
         * Shared by reference with the adapter, so it is cleared and refilled in place and never
         * replaced.
         */
        private List<Channel> channels = new ArrayList<>();
        private GridView gridView;
        private SharedPreferences prefs;
        private ChannelAdapter adapter;
        private AdConfig apiConfig;

        /**
         * The section index is stored in the arguments so it survives re-creation of the fragment.
         */
        static ChannelGridFragment newInstance (int sectionNumber) {
            ChannelGridFragment fragment = new ChannelGridFragment();
            Bundle args = new Bundle();
            args.putInt(SECTION_NUMBER_KEY, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            apiConfig = new AdConfig(getActivity());
            View rootView = inflater.inflate(R.layout.fragment_channels, container, false);
            gridView = (GridView) rootView.findViewById(R.id.gridview_channels);
            adapter = new ChannelAdapter(getActivity(), channels, true);
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            gridView.setAdapter(adapter);
            // The first fill passes getFromServer as false. Later broadcasts from fetchChannelList
            // pass true.
            populateChannels(false);

            return rootView;
        }

        @com.squareup.otto.Subscribe
        public void onFavouritesUpdate(RefreshEvent event) {
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registration is paired with unregistering in onPause, so the bus never holds a
            // paused page.
            LiveNetTV.eventBus.register(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            LiveNetTV.eventBus.unregister(this);
        }

        @com.squareup.otto.Subscribe
        public void update(JSONObject response) {
            populateChannels(true);
        }

        /**
         * Refills the shared list for this page's category through AppUtils, then notifies the
         * adapter. It reads sections by the stored index, so it throws if sections has no entry at
         * that index. Both click listeners are set again on each call, replacing the earlier ones.
         */
        private void populateChannels(boolean getFromServer) {
            channels.clear();
            int sectionNumber = getArguments().getInt(SECTION_NUMBER_KEY);
            int categoryId = sections.get(sectionNumber).getId();
            AppUtils.collectChannelsByCategory(getActivity(), categoryId, channels ,getFromServer);

            adapter.notifyDataSetChanged();

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
                    // The guard ignores clicks that arrive while the list is empty.
                    if (channels.size() != 0 && position >= 0) {
                        gridView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                        final Channel channel = channels.get(position);
                        final List<StreamLink> links = channel.getStreams();
                        // With several links, the labels read Link 1, Link 2 and so on, with the
                        // quality in parentheses unless it is empty or the text "null". For
                        // example, the second link with quality HD shows as "Link 2 (HD)".
                        if (links.size() > 1) {
                            String[] streams = new String[links.size()];
                            for (int i = 0; i < links.size(); i++) {
                                streams[i] = "Link " + (i + 1);
                                String label = links.get(i).getQuality();
                                if (!label.equals("null") && !label.isEmpty()) {
                                    streams[i] += " (" + label + ")";
                                }
                            }
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("We have got multiple links for " + channel.getName() + ". Please select one")
                                    .setItems(streams, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick (DialogInterface dialog, int which) {
                                            // The index of the item chosen in the dialog matches
                                            // the link index, because the labels were built in
                                            // link order.
                                            selectLink(channel, links.get(which));
                                        }
                                    })
                                    .show();
                        } else if (links.size() == 1) {
                            selectLink(channel, links.get(0));
                        } else {
                            Toast.makeText(getActivity(), "no links available", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                }
            });
            // Returning true consumes the long press, so the normal click handler does not also
            // fire.
            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick (AdapterView<?> parent, View view, final int position, long id) {
                    if (channels.size() != 0 && position >= 0) {
                        final Channel channel = channels.get(position);

                        String title, message;
                        // Favourite ids are stored as strings, and the dialog wording depends on
                        // whether this channel's id is already in the set.
                        Set<String> favoriteChannels = PreferenceManager.getDefaultSharedPreferences(getActivity())
                                .getStringSet(getString(R.string.key_favourite_channel_ids), new HashSet<String>());
                        if(favoriteChannels.contains(channel.getId() + "")) {
                            title = "Remove From Favourites";
                            message = "Do you want to remove " + channel.getName() + " from favourites?";
                        } else {
                            title = "Add To Favourites";
                            message = "Do you want to add " + channel.getName() + " to favourites?";
                        }

                        new AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage(message)
                                .setIcon(R.drawable.ic_favorite_black_24dp)
                                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                    public void onClick (DialogInterface dialog,
                                            int whichButton) {
                                        toggleFavourite(channel);
                                    }
                                })
                                .setNegativeButton("NO", null)
                                .setNeutralButton("Report", new DialogInterface.OnClickListener() {
                                    public void onClick (DialogInterface dialog, int whichButton) {
                                        showReportDialog(channel);
                                    }
                                })
                                .show();

                        return true;
                    }
                    return true;
                }
            });
        }

        /**
         * Shows a report form. When there are several links, a spinner lets the user pick one.
         * Submit POSTs the channel id, stream id, comment text and user id to the report URL,
         * locking the orientation and showing a progress dialog until a reply comes. A JSON code
         * of 1 means success, and anything else shows a failure toast.
         */
        private void showReportDialog(final Channel channel) {

            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Please Wait");
            progressDialog.setCancelable(false);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Report Channel: " + channel.getName())
                    .setMessage("Add some description about your problem or simply tap on submit");
            View view = android.view.View.inflate(getActivity(), R.layout.report_channel_layout, null);
            final List<StreamLink> links = channel.getStreams();
            TextView linkTV = (TextView) view.findViewById(R.id.textview_1);
            final Spinner linkSpinner = (Spinner) view.findViewById(R.id.spinner_1);

            if(links.size() > 1) {
                linkTV.setVisibility(View.VISIBLE);
                linkSpinner.setVisibility(View.VISIBLE);

                String[] streams = new String[links.size()];
                for(int i = 0; i < links.size(); i++) {
                    streams[i] = "Link " + (i+1);
                    // The quality is added in parentheses unless it is the text "null".
                    if(!links.get(i).getQuality().equals("null")) {
                        streams[i] += " (" + links.get(i).getQuality() + ")";
                    }
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                        android.R.layout.simple_spinner_item, streams);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                linkSpinner.setAdapter(adapter);
            }

            builder.setView(view)
                    .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick (DialogInterface dialog, int which) {

                            // The comment field is looked up through the clicked dialog, which
                            // holds the inflated form view.
                            Dialog d = (Dialog) dialog;
                            final EditText editText = (EditText) d.findViewById(R.id.edittext_1);
                            int sid;
                            if(links.size() > 1) {
                                // The spinner entries were built in link order, so the selected
                                // position indexes straight into links.
                                sid = links.get(linkSpinner.getSelectedItemPosition()).getStreamId();
                            } else {
                                sid = links.get(0).getStreamId();
                            }

                            final int userId = PreferenceManager.getDefaultSharedPreferences(getActivity())
                                    .getInt("user_id", 0);

                            String submitReportUrl = apiConfig.getReportUrl();

                            com.android.volley.toolbox.StringRequest stringRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST,
                                    submitReportUrl,
                                    new com.android.volley.Response.Listener<String>() {
                                        @Override
                                        public void onResponse (String response) {
                                            // Both outcomes close the progress dialog and unlock
                                            // the orientation before handling the reply.
                                            progressDialog.dismiss();
                                            toggleLoading(false);
                                            try {
                                                JSONObject jObject = new JSONObject(response);
                                                int code = jObject.getInt("code");
                                                if (code == 1) {
                                                    Toast.makeText(getActivity(), "Report submitted successfully", Toast.LENGTH_SHORT)
                                                            .show();
                                                    Answers.getInstance().logCustom(new CustomEvent("Channel Reported")
                                                            .putCustomAttribute("name", channel.getName())
                                                            .putCustomAttribute("Category", channel.getCategory().getName()));
                                                } else {
                                                    Toast.makeText(getActivity(), "Failed to submit report", Toast.LENGTH_SHORT)
                                                            .show();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }, new com.android.volley.Response.ErrorListener() {
                                @Override
                                public void onErrorResponse (com.android.volley.VolleyError error) {
                                    progressDialog.dismiss();
                                    toggleLoading(false);
                                    Toast.makeText(getActivity(), "Failed to submit report", Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }) {

                                @Override
                                public Map<String, String> getHeaders() {
                                    Map<String, String> params = new HashMap<>();
                                    params.put("Authorization", apiConfig.getAuthToken());
                                    params.put("Referer", apiConfig.getReferer());
                                    return params;
                                }

                                @Override
                                protected Map<String, String> getParams() {
                                    Map<String, String> params = new HashMap<>();
                                    params.put("c_id", String.valueOf(channel.getId()));
                                    params.put("s_id", String.valueOf(sid));
                                    params.put("comment", editText.getText().toString());
                                    params.put("user_id", String.valueOf(userId));
                                    return params;
                                }
                            };
                            // Locking the orientation stops a rotation from recreating the
                            // activity while the request runs, so the progress dialog and the
                            // callbacks keep a live host.
                            toggleLoading(true);
                            progressDialog.show();
                            stringRequest.setShouldCache(false);
                            LiveNetTV.getRequestQueue(getActivity().getApplicationContext()).add(stringRequest);
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        }

        /**
         * Copies the stored set before editing it, because the set returned by getStringSet must
         * not be modified. For example, with {"3","9"} stored, toggling channel 9 saves {"3"}. A
         * RefreshEvent is posted afterwards so every registered grid redraws its favourite
         * markers.
         */
        private void toggleFavourite(Channel channel) {
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                Set<String> favChannels = new HashSet<>(prefs.getStringSet(getActivity()
                        .getString(R.string.key_favourite_channel_ids), new HashSet<String>()));
                String channelId = channel.getId() + "";
                if (favChannels.contains(channelId)) {
                    favChannels.remove(channelId);
                    adapter.notifyDataSetChanged();
                    prefs.edit()
                            .putStringSet(getActivity()
                                            .getString(R.string.key_favourite_channel_ids),
                                    favChannels).apply();
                    Toast.makeText(getActivity(), "Channel removed successfully from favourites", Toast.LENGTH_SHORT)
                            .show();
                    Answers.getInstance().logCustom(new CustomEvent("Favourite Removed").putCustomAttribute("name", channel.getName()));
                } else {
                    favChannels.add(channelId);
                    adapter.notifyDataSetChanged();
                    prefs.edit()
                            .putStringSet(getActivity()
                                            .getString(R.string.key_favourite_channel_ids),
                                    favChannels).apply();
                    Toast.makeText(getActivity(), "Channel added successfully to favourites", Toast.LENGTH_SHORT)
                            .show();
                    Answers.getInstance().logCustom(new CustomEvent("Favourite Added").putCustomAttribute("name", channel.getName()));
                }
                LiveNetTV.eventBus.post(new RefreshEvent());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void toggleLoading(boolean lock) {
            // true locks the current rotation. false hands orientation back to the user's setting.
            if(lock) {
                lockToCurrentRotation();
            } else {
                getActivity().setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_USER);
            }
        }

        // Locks the screen orientation to the current one, taking the device's natural orientation into account.
        private void lockToCurrentRotation() {
            int currentRotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();

            int orientation;
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

            int width = dm.widthPixels;
            int height = dm.heightPixels;

            // A device is naturally portrait when rotations 0 and 180 show height greater than
            // width, or rotations 90 and 270 show width greater than height. For example, a phone
            // at ROTATION_90 reporting 1920 by 1080 uses the first table and maps to LANDSCAPE.
            // Devices that are naturally landscape use the second table, shifted by a quarter
            // turn.
            if (
                    ((currentRotation ==Surface.ROTATION_0
                            || currentRotation ==Surface.ROTATION_180) && (height > width))
                            || ((currentRotation ==Surface.ROTATION_90
                            || currentRotation ==Surface.ROTATION_270) && (width > height))) {

                switch(currentRotation) {
                    case Surface.ROTATION_0:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        break;
                    case Surface.ROTATION_90:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                    case Surface.ROTATION_180:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        break;
                    case Surface.ROTATION_270:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        break;
                    default:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        break;
                }
            } else {
                switch(currentRotation) {
                    case Surface.ROTATION_0:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                    case Surface.ROTATION_90:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        break;
                    case Surface.ROTATION_180:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        break;
                    case Surface.ROTATION_270:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        break;
                    default:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                }
            }
            // Applying the computed orientation pins the activity until toggleLoading(false)
            // restores the user's setting.
            getActivity().setRequestedOrientation(orientation);
        }
    }
}
