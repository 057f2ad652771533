/*
 * Holds process-wide state in static fields: an Otto event bus, a Volley request queue that is
 * created lazily, and the channel list and ad priority map. Other classes and the tests reach
 * these fields through the class.
 */
package com.lanvarel.tv;

import android.app.Application;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.squareup.otto.Bus;

import java.util.List;
import java.util.Map;

/**
 * The application: holds the event bus, the request queue, the channel list and the ad priorities.
 */
public class LiveNetTV extends Application {

    /**
     * Not final: AppTestBase swaps in a fresh Bus before each test.
     */
    public static Bus eventBus = new Bus();
    static RequestQueue requestQueue;
    static List<Channel> channelList;
    static Map<Integer, String> adPriorities;

    @Override
    public void onCreate() {
        super.onCreate();
        // Creates the shared queue at startup, so later getRequestQueue calls only return it.
        getRequestQueue(this);
    }

    /**
     * synchronized, so concurrent first calls still create a single queue. It is built on the
     * application context, so the queue never holds an activity.
     */
    static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }
}
