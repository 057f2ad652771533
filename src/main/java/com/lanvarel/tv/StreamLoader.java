/*
 * Volley runs the token request on the shared LiveNetTV queue and delivers both listeners on the
 * main thread. For a token-0 link, the callback runs before load returns. A blank token response,
 * or a failure while deriving the token, gives an empty address rather than an error. Only an HTTP
 * failure reaches onStreamError.
 */
package com.lanvarel.tv;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns a stream link into a playable address. A link with token 0 plays its own URL; any other
 * link fetches a token string from the config's token address and appends the token derived from
 * it and the response's Date header to its URL.
 */
public class StreamLoader {

    /**
     * In onStreamLoaded, html carries the playable address, which is "" when no token could be
     * derived. onStreamError gets the HTTP status as text, or "" when there was no response.
     */
    public interface Callback {
        void onStreamLoaded(StreamLink stream, String html);

        void onStreamError(String errorCode);
    }

    private Context context;

    public StreamLoader(Context context) {
        this.context = context;
    }

    public void load(final StreamLink link, final Callback callback) {
        // Token 0 needs no network, and the callback fires synchronously inside load.
        if (link.getToken() == 0) {
            callback.onStreamLoaded(link, link.getUrl());
            return;
        }
        HeaderCapturingRequest request = new HeaderCapturingRequest(new AdConfig(context).getTokenUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A null or whitespace-only answer is reported as loaded with an empty
                        // address, so callers must check for "".
                        if (response == null || response.trim().isEmpty()) {
                            callback.onStreamLoaded(link, "");
                            return;
                        }
                        try {
                            // The Date header is read from HeaderCapturingRequest.responseHeaders,
                            // a class-level map, at the moment this listener runs.
                            String date = HeaderCapturingRequest.responseHeaders.get("Date");
                            // The token is appended directly to the link's URL. For example, a URL
                            // ending in "?sign=" becomes "…?sign=" followed by the derived token.
                            callback.onStreamLoaded(link, link.getUrl() + TokenHelper.decryptDate(response, date));
                        } catch (Exception e) {
                            // Any exception from reading the header or deriving the token is
                            // logged and turned into an empty address.
                            e.printStackTrace();
                            callback.onStreamLoaded(link, "");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // With no networkResponse, as on a timeout or when the host cannot be reached, the
                // code is "". A server refusal gives its status, for example "500".
                callback.onStreamError(error.networkResponse == null ? "" : String.valueOf(error.networkResponse.statusCode));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // The token request sends the link's own Referer and User-Agent, each only when it
                // is non-empty.
                Map<String, String> headers = new HashMap<>();
                if (!link.getReferer().isEmpty())
                    headers.put("Referer", link.getReferer());
                if (!link.getUserAgent().isEmpty())
                    headers.put("User-Agent", link.getUserAgent());
                return headers;
            }
        };
        // Tagging with the context lets everything this screen queued be cancelled together
        // through Volley's cancelAll(tag).
        request.setTag(context);
        LiveNetTV.getRequestQueue(context).add(request);
    }
}
