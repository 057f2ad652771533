/* Stand-in for the AdMob AdSize (not served here): only the size the app uses. */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize i = new AdSize();
    private AdSize() {}
}
