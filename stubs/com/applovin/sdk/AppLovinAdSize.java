/* Stand-in for the AppLovin SDK (not served here): ad sizes. */
package com.applovin.sdk;

public final class AppLovinAdSize {
    public static final AppLovinAdSize INTERSTITIAL = new AppLovinAdSize();
    private AppLovinAdSize() {}
}
