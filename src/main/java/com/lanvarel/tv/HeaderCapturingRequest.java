/*
 * Performs a Volley string request with caching turned off and keeps the headers of the most
 * recent response it parses in a static map. The override stores the headers and then lets
 * StringRequest turn the body into a string, so callers receive the same result as a plain
 * StringRequest and can read the headers afterwards.
 */
package com.lanvarel.tv;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;

import java.util.Map;

public class HeaderCapturingRequest extends StringRequest {

    /**
     * Static and shared by every instance, so each parsed response overwrites it; a reader gets
     * the headers of whichever request was parsed last, and null before any response.
     */
    public static Map<String, String> responseHeaders = null;

    public HeaderCapturingRequest(String url, Listener<String> listener, ErrorListener errorListener) {
        super(url, listener, errorListener);
        // Caching is off so every call goes to the network and the captured headers come from a
        // fresh response.
        setShouldCache(false);
    }

    public HeaderCapturingRequest(int method, String url, Listener<String> listener, ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        setShouldCache(false);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {

        responseHeaders = response.headers;

        return super.parseNetworkResponse(response);
    }
}
