/*
 * Static helpers shared across the app. The main path parses the channel JSON cached in the
 * default SharedPreferences into Channel, StreamLink and Category objects. The result is kept in a
 * static list that later calls reuse until a refresh is asked for. collectChannelsByCategory
 * filters that list, while loadCategories parses the same cache on its own. Other helpers handle a
 * password-gated settings screen, a Volley update check that downloads the update or posts a
 * notification, hashing and identifier helpers, query parsing, day counting and building Volley
 * requests.
 */
package com.lanvarel.tv;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AlertDialog;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.Toast;

import com.anthonycr.grant.PermissionsManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

    /**
     * Process-wide cache of parsed channels. It is null until the first loadChannels call.
     */
    private static List<Channel> channels;

    /**
     * Returns the cached list unless newJsonFromPanel is true or nothing has been parsed yet.
     * Otherwise it rebuilds the list from the "channelCache" preference.
     */
    static List<Channel> loadChannels(Context context, boolean newJsonFromPanel) {

        if (!newJsonFromPanel) {
            if (channels != null) {
                return channels;
            }
        }

        // The list is reset before parsing. After a JSON error it keeps the channels parsed before
        // the failure. With no cached JSON it stays empty, and that empty list is cached too.
        channels = new ArrayList<>();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String cachedJson = prefs.getString("channelCache", null);

        if (cachedJson != null) {
            try {
                JSONObject jsonObject = new JSONObject(cachedJson);
                JSONArray jsonArrayChannels = jsonObject.getJSONArray(FallbackText.orDefault("eY2hhbm5lbHNfbGlzdA=="));

                for (int i = 0; i < jsonArrayChannels.length(); i++) {

                    JSONObject obj = jsonArrayChannels.getJSONObject(i);
                    // Only JSONException is caught by the outer handler, so a value that decodes
                    // to a non-number throws NumberFormatException out of this method.
                    int id = Integer.parseInt(SuffixBase64Decoder.decode(obj.getString(FallbackText.orDefault("rY19pZA=="))));
                    String name = SuffixBase64Decoder.decode(obj.getString(FallbackText.orDefault("ZY19uYW1l")));
                    String altName = "";

                    // The alternate name is optional. Any failure while reading it leaves it as an
                    // empty string.
                    try {
                        altName = SuffixBase64Decoder.decode(obj.getString(FallbackText.orDefault("Xd2l6X25hbWU=")));
                    } catch (Exception e) {

                    }

                    String img = PrefixBase64Decoder.decode(obj.getString(FallbackText.orDefault("abG9nb191cmw=")));
                    // Each channel gets its own Category object built from its cat_id and
                    // cat_name, so categories are matched by id, not by reference.
                    int categoryId = obj.getInt(FallbackText.orDefault("cat_id"));
                    String categoryName = obj.getString(FallbackText.orDefault("cat_name"));
                    JSONArray streamsJsonArray = obj.getJSONArray(FallbackText.orDefault("Qc3RyZWFtX2xpc3Q="));

                    List<StreamLink> streamLinks = new ArrayList<>();
                    for (int j = 0; j < streamsJsonArray.length(); j++) {
                        JSONObject sObj = streamsJsonArray.getJSONObject(j);
                        int sid;
                        try {
                            // A missing stream id gives 0.
                            sid = Integer.parseInt(SuffixBase64Decoder.decode(sObj.getString(FallbackText.orDefault("cc3RyZWFtX2lk"))));
                        } catch (JSONException e) {
                            sid = 0;
                            e.printStackTrace();
                        }

                        String sLink = PrefixBase64Decoder.decode(sObj.getString(FallbackText.orDefault("Bc3RyZWFtX3VybA==")));

                        String quality;

                        try {
                            // Unlike the other optional fields, a missing quality becomes the
                            // literal text "null", not an empty string.
                            quality = sObj.getString(FallbackText.orDefault("quality"));
                        } catch (JSONException e) {
                            quality = "null";
                            e.printStackTrace();
                        }

                        int token;
                        try {
                            token = Integer.parseInt(SuffixBase64Decoder.decode(sObj.getString(FallbackText.orDefault("AdG9rZW4="))));
                        } catch (JSONException e) {
                            token = 0;
                            e.printStackTrace();
                        }

                        String referer = "";
                        try {
                            referer = sObj.getString(FallbackText.orDefault("referer"));
                            // org.json returns the text "null" for a JSON null. That text is
                            // mapped to an empty string here and in the fields below.
                            if(referer.equals("null")){
                                referer = "";
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        String userAgent = "";
                        try {
                            userAgent = sObj.getString(FallbackText.orDefault("user_agent"));
                            if(userAgent.equals("null")){
                                userAgent = "";
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        String playerUserAgent = "";
                        try {
                            playerUserAgent = sObj.getString(FallbackText.orDefault("player_user_agent"));
                            if(playerUserAgent.equals("null")){
                                playerUserAgent = "";
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The default holds six comma-separated values. It is also used when the
                        // field is a JSON null.
                        String playerCompatibility = "1,1,1,1,1,1";
                        try {
                            playerCompatibility = sObj.getString(FallbackText.orDefault("player_compatibility"));
                            if(playerCompatibility.equals("null")){
                                playerCompatibility = "1,1,1,1,1,1";
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        String playerReferer = "";
                        try {
                            playerReferer = sObj.getString(FallbackText.orDefault("player_referer"));
                            if(playerReferer.equals("null")){
                                playerReferer = "";
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        streamLinks.add(new StreamLink(sid, sLink, token, quality, referer, userAgent, playerReferer, playerUserAgent, playerCompatibility));
                    }

                    Channel channel = new Channel(id, name, altName, img, streamLinks, new Category(categoryId, categoryName));
                    channels.add(channel);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // On a parse error, clears the preference named by R.string.channel_cache and asks
                // the user to restart.
                prefs.edit().putString(context.getString(R.string.channel_cache), null).apply();

                Toast.makeText(context, "please restart the app", Toast.LENGTH_LONG).show();
            }
        }

        return channels;
    }

    /**
     * Appends matches to the caller's list without clearing it. It reloads first when a refresh is
     * asked for or nothing is cached. For example, categoryId 3 appends only channels whose
     * category id is 3, in cache order.
     */
    static void collectChannelsByCategory(Context context, int categoryId, List<Channel> channelsList, boolean newJsonFromPanel) {
        if (newJsonFromPanel || channels == null) {
            loadChannels(context, newJsonFromPanel);
        }

        for (int i = 0; i < channels.size(); i++) {
            Channel channel = channels.get(i);
            if (channel.getCategory().getId() == categoryId) {
                channelsList.add(channel);
            }
        }
    }

    /**
     * Parses the categories on every call, with no caching. Any exception is swallowed, and the
     * categories parsed before it are returned, which may be none.
     */
    static List<Category> loadCategories(Context context) {
        List<Category> categories = new ArrayList<>();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String cachedJson = prefs.getString("channelCache", null);

        if (cachedJson != null) {
            try {
                JSONObject jsonObject = new JSONObject(cachedJson);
                JSONArray jarray = jsonObject.getJSONArray(FallbackText.orDefault("categories_list"));

                for (int i = 0; i < jarray.length(); i++) {
                    JSONObject obj = jarray.getJSONObject(i);
                    int id = obj.getInt(FallbackText.orDefault("cat_id"));
                    String name = obj.getString(FallbackText.orDefault("cat_name"));
                    categories.add(new Category(id, name));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return categories;
    }

    /**
     * Opens SettingsActivity directly unless the lock flag is set. With the lock set, it first
     * asks for a password in a dialog.
     */
    static void openSettings(final Context context) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean lockSettings = sp.getBoolean(context.getString(R.string.key_lock_settings), false);

        if (!lockSettings) {
            Intent intent = new Intent(context, SettingsActivity.class);
            context.startActivity(intent);
        } else {

            try {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                new AlertDialog.Builder(context)
                        .setTitle("Authentication Required")
                        .setMessage("Enter password to access settings")
                        .setView(R.layout.input_alert_layout)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                EditText et = (EditText) ((Dialog) dialog)
                                        .findViewById(R.id.edittext_1);
                                String value = et.getText().toString();
                                // Input is trimmed first, so input made only of spaces counts as
                                // empty.
                                value = value.trim();

                                if (!value.isEmpty()) {
                                    // The input is compared with the stored password, which has a
                                    // built-in default if none was saved.
                                    String categoryPassword = prefs.getString(context.getString(R.string.key_category_password), "1234");
                                    if (value.equals(categoryPassword)) {

                                        Intent intent = new Intent(context, SettingsActivity.class);
                                        context.startActivity(intent);
                                    } else {
                                        Toast.makeText(context, "invalid password", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(context, "no password entered", Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .setNegativeButton("CANCEL", null).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes of s, or an empty string if
     * the digest or encoding is unavailable.
     */
    static String md5(final String s) {
        try {
            // Create MD5 Hash
            byte[] bytes = MessageDigest
                    .getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder digest = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                int i = b & 0xFF;
                // Pads single-digit values, so a byte 0x0A becomes "0a" rather than "a" and the
                // output keeps two characters per byte.
                if (i < 0x10)
                    digest.append('0');
                digest.append(Integer.toHexString(i));
            }
            return digest.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Returns the MD5 of the device's ANDROID_ID, or a fixed placeholder string when no id is
     * returned.
     */
    static String getDeviceId(Context context) {
        if (android.provider.Settings.System.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID) != null) {
            return md5(android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
        } else {
            return "Droid_Emulator";
        }
    }

    /**
     * Splits the query on "&" and at the first "=" only, and URL-decodes both sides. For example,
     * "a=1=2&b" gives {a: "1=2", b: ""}. A repeated key keeps its first position but takes the
     * last value. With no query, the map is empty.
     */
    static Map<String, String> parseQuery(URL url) throws UnsupportedEncodingException {
        Map<String, String> queryPairs = new LinkedHashMap<String, String>();

        String query = url.getQuery();
        if (query == null) {
            return queryPairs;
        }
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            if (idx < 0) {
                queryPairs.put(URLDecoder.decode(pair, "UTF-8"), "");
                continue;
            }
            queryPairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
        }
        return queryPairs;
    }

    /**
     * Does nothing when offline or when no update URL is stored. Otherwise it sends a GET carrying
     * the stored credentials and reacts to the JSON reply asynchronously.
     */
    static void checkForUpdate(final Context context) {
        if (!NetworkChecker.isConnected(context)) {
            return;
        }

        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String checkUpdatePath = defaultSharedPreferences.getString(context.getString(R.string.check_update_path), null);
        final String creds = defaultSharedPreferences.getString(context.getString(R.string.check_update_creds), null);

        if (checkUpdatePath == null) {
            return;
        }

        com.android.volley.toolbox.StringRequest request = new com.android.volley.toolbox.StringRequest(checkUpdatePath, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ////that means version have been checked/////
                try {

                    // The check time is saved before the reply is parsed, so a malformed reply
                    // still counts as a completed check.
                    defaultSharedPreferences.edit().putLong(context.getString(R.string.last_update_check_time),
                            System.currentTimeMillis()).apply();

                    JSONObject jsonObject = new JSONObject(response);
                    int newVersionCode = jsonObject.getInt("new_version_code");
                    String link = jsonObject.getString("link");

                    // An update is taken only when the server's version is strictly greater. For
                    // example, with VERSION_CODE 31, a reply of 32 triggers it and 31 does not.
                    if (BuildInfo.VERSION_CODE < newVersionCode) {
                        // new update is available
                        if (PermissionsManager.getInstance().hasPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(link));
                            request.setDescription("Downloading Update");
                            request.setTitle("Live NetTV");
                            // The downloaded file name is guessed from the link and saved in the
                            // public Downloads directory.
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(link, null, null));
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            long downloadId = downloadManager.enqueue(request);

                            // Saves the download id so other code can look up this download later.
                            defaultSharedPreferences.edit().putLong(context.getString(R.string.last_update_download_id), downloadId)
                                    .apply();

                        } else {
                            // Without storage permission, the user only gets a notification, and
                            // nothing is downloaded.
                            showUpdateNotification(context);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, new com.android.volley.Response.ErrorListener() {
            // Network errors are ignored, and the last check time is not updated for them.
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                HashMap<String, String> hashMap = new HashMap<>();
                // The Authorization value is whatever credentials are stored, which may be null if
                // none were saved.
                hashMap.put("Authorization", creds);
                return hashMap;
            }
        };

        com.android.volley.toolbox.Volley.newRequestQueue(context).add(request);
    }

    /**
     * Posts an auto-cancelling notification that opens MainActivity when tapped.
     */
    private static void showUpdateNotification(Context context) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context);
        notification.setTicker("Live NetTV");
        notification.setContentTitle("Live NetTV");
        notification.setContentText("Update Available! Click To Download");
        notification.setAutoCancel(true);
        notification.setDefaults(Notification.DEFAULT_ALL);
        notification.setSmallIcon(R.drawable.noti_small_icon);
        notification.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));

        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1002, resultIntent, 0);
        notification.setContentIntent(pendingIntent);

        // The fixed id 1001 means a repeated notification replaces the earlier one instead of
        // adding another.
        notificationManager.notify(1001, notification.build());

    }

    /**
     * Counts calendar days by truncating both times to local midnight. For example, 23:00 on one
     * day to 01:00 the next day gives 1.
     */
    static int daysBetween(long startMillis, long endMillis) {

        Calendar startDate = Calendar.getInstance();
        startDate.setTimeInMillis(startMillis);
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 0);
        startDate.set(Calendar.MILLISECOND, 0);

        Calendar endDate = Calendar.getInstance();
        endDate.setTimeInMillis(endMillis);
        endDate.set(Calendar.HOUR_OF_DAY, 0);
        endDate.set(Calendar.MINUTE, 0);
        endDate.set(Calendar.SECOND, 0);
        endDate.set(Calendar.MILLISECOND, 0);

        int daysBetween = 0;
        // Steps one day at a time, so an end at or before the start gives 0.
        while (startDate.before(endDate)) {
            startDate.add(Calendar.DAY_OF_MONTH, 1);
            daysBetween++;
        }
        return daysBetween;
    }

    /**
     * The exception argument is not used. The token depends only on the checksum value.
     */
    static String fallbackToken(Exception exception, Checksum checksum) {
        return TokenHelper.scrambleA(String.valueOf(checksum.value()));
    }

    /**
     * Returns the SHA-1 of the app's first signing certificate as colon-separated uppercase hex,
     * cached in preferences under "sha1".
     */
    public static String getSignatureSha1(Context c) throws NullPointerException {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
        String alreadyCachedHash = sharedPreferences.getString("sha1", null);

        if (alreadyCachedHash != null) {
            return alreadyCachedHash;
        }

        PackageManager pm = c.getPackageManager();
        String packageName = c.getPackageName();
        int flags = PackageManager.GET_SIGNATURES;
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // If the package lookup failed, packageInfo is null and this line throws the declared
        // NullPointerException.
        Signature[] signatures = packageInfo.signatures;
        byte[] cert = signatures[0].toByteArray();
        InputStream input = new ByteArrayInputStream(cert);
        CertificateFactory cf = null;
        try {
            cf = CertificateFactory.getInstance("X509");
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        X509Certificate c_cert = null;
        try {
            c_cert = (X509Certificate) cf.generateCertificate(input);
        } catch (CertificateException e) {
            e.printStackTrace();
        }

        MessageDigest md = null;
        String hexString = null;
        try {
            md = MessageDigest.getInstance("SHA1");
            byte[] publicKey = md.digest(c_cert.getEncoded());
            hexString = bytesToColonHex(publicKey);
        } catch (NoSuchAlgorithmException | CertificateEncodingException e1) {
            e1.printStackTrace();
        }

        // If hashing failed, hexString is null, and storing null removes the key, so the next call
        // computes the hash again.
        sharedPreferences.edit().putString("sha1", hexString).apply();

        return hexString;
    }

    /**
     * Turns each byte into two uppercase hex digits joined by colons. For example, bytes {-1, 10}
     * give "FF:0A".
     */
    private static String bytesToColonHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            String appendString = Integer.toHexString(bytes[i]);
            int length = appendString.length();
            if (length == 1) {
                appendString = "0" + appendString;
            }
            // Integer.toHexString sign-extends negative bytes, so -1 gives "ffffffff". Keeping the
            // last two characters leaves "ff".
            if (length > 2) {
                appendString = appendString.substring(length - 2, length);
            }

            hexString.append(appendString.toUpperCase());
            if (i < bytes.length - 1) {
                hexString.append(':');
            }
        }
        return hexString.toString();
    }

    /**
     * Returns null until LiveNetTV.adPriorities is set. After that it returns that collection's
     * entry for the given priority.
     */
    static String getAdCode(int priority) {
        if (LiveNetTV.adPriorities == null)
            return null;
        return LiveNetTV.adPriorities.get(priority);
    }

    /**
     * Builds a Volley StringRequest without queueing it. It sends the given headers when they are
     * non-null, and the form params only for POST requests.
     */
    static com.android.volley.toolbox.StringRequest createRequest(final int method, final String url, com.android.volley.Response.Listener<String> listener,
                               com.android.volley.Response.ErrorListener errorListener, final Map<String, String> headers, final Map<String, String> params) {

        com.android.volley.toolbox.StringRequest request = new com.android.volley.toolbox.StringRequest(method, url, listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                if (headers != null) {
                    return headers;
                }
                return super.getHeaders();
            }

            @Override
            protected Map<String, String> getParams() throws com.android.volley.AuthFailureError {
                if (method == com.android.volley.Request.Method.POST && params != null) {
                    return params;
                }
                return super.getParams();
            }
        };
        return request;
    }
}
