/* Stand-in for the AdMob AdRequest (not served here). */
package com.google.android.gms.ads;

public final class AdRequest {
    AdRequest() {}

    public static final class Builder {
        public Builder addTestDevice(String testDevice) { return this; }
        public AdRequest build() { return new AdRequest(); }
    }
}
