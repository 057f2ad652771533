/* Stand-in for the AppLovin SDK (not served here): interstitial dialog. */
package com.applovin.adview;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;

public interface AppLovinInterstitialAdDialog {
    void setAdDisplayListener(AppLovinAdDisplayListener listener);
    void showAndRender(AppLovinAd ad);
}
