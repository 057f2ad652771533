/*
 * Holds one playable stream's URL, token and quality, plus referer and user-agent values for
 * requests and for players, with plain accessors and a conversion to and from a JSON object.
 * fromJson starts from the no-argument constructor's defaults and fills only the keys toJson
 * writes, so the two line up key for key.
 */
package com.lanvarel.tv;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamLink {

    private int streamId = 0;
    private String url = "";
    private int token = 0;
    /**
     * Null by default, unlike the other strings; the search screen omits the label when quality is
     * empty or the text "null".
     */
    private String quality = null;
    private String referer = "";
    private String userAgent = "";
    private String playerReferer = "";

    private String playerUserAgent = "";

    /**
     * Also null by default, and it is not carried through JSON.
     */
    private String playerCompatibility = null;

    /**
     * Leaves every field at its default: zero id and token, empty strings, and null quality and
     * compatibility.
     */
    public StreamLink() {
    }

    /**
     * Stores each argument as given, nulls included, with no checks.
     */
    public StreamLink(int streamId, String url, int token, String quality,
                      String referer, String userAgent, String playerReferer, String playerUserAgent,
                      String playerCompatibility) {
        this.streamId = streamId;
        this.url = url;
        this.token = token;
        this.quality = quality;
        this.referer = referer;
        this.userAgent = userAgent;
        this.playerReferer = playerReferer;
        this.playerUserAgent = playerUserAgent;
        this.playerCompatibility = playerCompatibility;
    }

    public int getStreamId() {
        return streamId;
    }

    public void setStreamId(int streamId) {
        this.streamId = streamId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getToken() {
        return token;
    }

    public void setToken(int token) {
        this.token = token;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public String getReferer() {
        return referer;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getPlayerUserAgent() {
        return playerUserAgent;
    }

    public void setPlayerUserAgent(String playerUserAgent) {
        this.playerUserAgent = playerUserAgent;
    }

    public String getPlayerCompatibility() {
        return playerCompatibility;
    }

    public void setPlayerCompatibility(String playerCompatibility) {
        this.playerCompatibility = playerCompatibility;
    }

    /**
     * Only seven fields are written. After a round trip through fromJson, playerReferer is "" and
     * playerCompatibility is null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("streamId", streamId);
        json.put("url", url);
        json.put("token", token);
        // A null quality makes put remove the key, so the object then has no quality entry.
        json.put("quality", quality);
        json.put("referer", referer);
        json.put("userAgent", userAgent);
        json.put("playerUserAgent", playerUserAgent);

        return json;
    }

    /**
     * Every key read here but quality, which toJson leaves out when it is null, must be present,
     * or a JSONException is thrown.
     */
    public static StreamLink fromJson(JSONObject json) throws JSONException {
        StreamLink streamLink = new StreamLink();

        // getInt also accepts a number stored as a string, and throws if the value cannot be read
        // as an int.
        streamLink.setStreamId(json.getInt("streamId"));
        streamLink.setUrl(json.getString("url"));
        streamLink.setToken(json.getInt("token"));
        // optString with a null fallback gives null when the key is absent, which restores the
        // default.
        streamLink.setQuality(json.optString("quality", null));
        streamLink.setReferer(json.getString("referer"));
        streamLink.setUserAgent(json.getString("userAgent"));
        streamLink.setPlayerUserAgent(json.getString("playerUserAgent"));

        return streamLink;
    }

    public String getPlayerReferer() {
        return playerReferer;
    }

    public void setPlayerReferer(String playerReferer) {
        this.playerReferer = playerReferer;
    }
}
