/* Stand-in for the AppLovin SDK (not served here): ads never fill. */
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinSdk {
    private static final AppLovinSdk INSTANCE = new AppLovinSdk();
    private final AppLovinAdService adService = new AppLovinAdService();

    private AppLovinSdk() {}

    public static AppLovinSdk getInstance(Context context) { return INSTANCE; }
    public static void initializeSdk(Context context) {}
    public AppLovinAdService getAdService() { return adService; }
}
