/*
 * Keeps a remote configuration row in the app's default SharedPreferences, under keys that start
 * with "config_". An instance holds no values of its own, so every AdConfig reads and writes the
 * same persisted store. The two-argument constructor writes a whole row at once; the getters read
 * single strings back, and the int getters parse them with a fallback default. The setters
 * overwrite one key each, in the same prefixed form.
 */
package com.lanvarel.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * The remote config row. Its values are kept in the default SharedPreferences, so every
 * new AdConfig(context) sees the row last received.
 */
public class AdConfig {

    static int selectionCount = 0;
    static int displayCount = 0;

    private SharedPreferences prefs;

    public AdConfig(Context context) {
        // The default preferences are shared by the whole app, so a value written through one
        // instance is seen at once by every other instance and by code that reads the same file.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Stores every value of the row; check_update_path and check_update_creds are also kept under
     * the keys that AppUtils.checkForUpdate reads.
     */
    public AdConfig(Context context, JSONObject row) {
        this(context);
        SharedPreferences.Editor editor = prefs.edit();
        Iterator<String> keys = row.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Each value is stored as a string, whatever its JSON type, so a numeric field such as
            // ad_interval_minutes comes back only through getInt's parsing.
            editor.putString("config_" + key, row.optString(key));
        }
        // These two keys get no "config_" prefix; their names come from string resources. When the
        // row lacks the field, optString yields null, and SharedPreferences treats putString with
        // null as removing the key.
        editor.putString(context.getString(R.string.check_update_path), row.optString("check_update_path", null));
        editor.putString(context.getString(R.string.check_update_creds), row.optString("check_update_creds", null));
        // apply updates the in-memory map at once and writes to disk in the background, so a later
        // get on any instance already sees the row.
        editor.apply();
    }

    private String get(String key) {
        // A key that was never stored reads as "", so the string getters return "" rather than
        // null.
        return prefs.getString("config_" + key, "");
    }

    private int getInt(String key, int defaultValue) {
        try {
            // Example: a stored "10" gives 10; a missing key gives "", which throws
            // NumberFormatException and returns defaultValue.
            return Integer.parseInt(get(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private void set(String key, String value) {
        // Each call opens and applies its own editor, so several setters in a row mean several
        // separate writes.
        prefs.edit().putString("config_" + key, value).apply();
    }

    public String getBaseUrl() { return get("base_url"); }
    public String getRegisterUrl() { return get("register_url"); }
    public String getChannelsUrl() { return get("channels_url"); }
    public String getReportUrl() { return get("report_url"); }
    public String getRequestChannelUrl() { return get("request_channel_url"); }
    public String getNewsUrl() { return get("news_url"); }
    public String getTokenUrl() { return get("token_url"); }
    public String getAuthToken() { return get("auth_token"); }
    public String getReferer() { return get("referer"); }
    public String getFeedbackEmail() { return get("feedback_email"); }
    public String getAboutHtml() { return get("about_html"); }
    public String getShareText() { return get("share_text"); }
    public String getFacebookUrl() { return get("facebook_url"); }
    public String getWebsiteUrl() { return get("website_url"); }
    public String getAdmobInterstitialId() { return get("admob_interstitial_id"); }
    public String getAdmobBannerId() { return get("admob_banner_id"); }
    /**
     * Falls back to 5 when the key is missing or is not a whole number.
     */
    public int getAdIntervalMinutes() { return getInt("ad_interval_minutes", 5); }
    public int getMaxSelections() { return getInt("max_selections", 3); }
    public int getAdsEnabled() { return getInt("ads_enabled", 0); }
    public int getAdmobEnabled() { return getInt("admob_enabled", 0); }
    public int getBannerAdType() { return getInt("banner_ad_type", 0); }

    public void setApiKey(String value) { set("api_key", value); }
    public void setAppId(String value) { set("app_id", value); }
    public void setBaseUrl(String value) { set("base_url", value); }
    public void setUserAgent(String value) { set("user_agent", value); }
    public void setSessionId(int value) { set("session_id", String.valueOf(value)); }
    public void setSecret(String value) { set("secret", value); }
    public void setDeviceKey(String value) { set("device_key", value); }
}
