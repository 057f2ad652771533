/* Stand-in for the AppLovin SDK (not served here): ads never fill (204). */
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public class AppLovinAdService {
    AppLovinAdService() {}

    public void loadNextAd(AppLovinAdSize size, final AppLovinAdLoadListener listener) {
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() { listener.failedToReceiveAd(204); }
        });
    }
}
