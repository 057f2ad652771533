/* Stand-in for the AppLovin SDK (not served here): an ad handle. */
package com.applovin.sdk;

public interface AppLovinAd {
}
