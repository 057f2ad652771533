/* Stand-in for the AdMob AdListener (not served here): a() = loaded, c() = closed. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void a() {}
    public void onAdFailedToLoad(int errorCode) {}
    public void c() {}
}
