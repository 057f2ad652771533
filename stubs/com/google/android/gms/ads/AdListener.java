/* Stand-in for the AdMob AdListener (not served here). */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}
    public void onAdFailedToLoad(int errorCode) {}
    public void onAdClosed() {}
}
