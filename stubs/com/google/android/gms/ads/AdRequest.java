/* Stand-in for the AdMob AdRequest (not served here): Builder.b(testDevice).a() builds. */
package com.google.android.gms.ads;

public final class AdRequest {
    AdRequest() {}

    public static final class Builder {
        public Builder b(String testDevice) { return this; }
        public AdRequest a() { return new AdRequest(); }
    }
}
