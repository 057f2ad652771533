/* Stand-in for the AdMob InterstitialAd (not served here): never loaded, shows nothing. */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {}
    public void setAdUnitId(String id) {}
    public void loadAd(AdRequest request) {}
    public void setAdListener(AdListener l) {}
    public boolean isLoaded() { return false; }
    public void show() {}
}
