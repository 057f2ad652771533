/* Stand-in for the StartApp SDK (not served here): never ready, displays nothing. */
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;

public class StartAppAd {
    public StartAppAd(Context context) {}
    public static void disableSplash() {}
    public void loadAd() {}
    public boolean isReady() { return false; }
    public boolean showAd(AdDisplayListener listener) { return false; }
}
