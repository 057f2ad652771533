package com.lanvarel.tv;

import com.a.a.a.w;
import com.a.a.l;
import com.a.a.r;
import com.a.a.r.a_2;
import com.a.a.r.b;

import java.util.Map;

public class HeaderCapturingRequest extends w {

    /**
     * Static and overwritten by every parsed response, so it holds the most recent one from any
     * instance. It is null until the first response.
     */
    public static Map<String, String> responseHeaders = null;

    public HeaderCapturingRequest(String url, b<String> listener, a_2 listener1) {
        super(url, listener, listener1);
        a(false);
    }

    public HeaderCapturingRequest(int method, String url, b<String> listener, a_2 listener1) {
        super(method, url, listener, listener1);
        a(false);
    }

    @Override
    protected r<String> a(l response) {

        responseHeaders = response.c;

        return super.a(response);
    }
}
