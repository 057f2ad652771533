/*
 * Manages interstitial ads from three networks (AdMob, StartApp and AppLovin) and an AdMob banner.
 * The constructor reads AdConfig and starts loading all three interstitials at once. showAd picks
 * a network by a type string and shows its ad only if one is ready; otherwise it starts a reload
 * and returns false. The onXxx hooks reload after an ad is closed or hidden, so the next showAd
 * call can succeed. Ad unit ids and the AdMob on/off switch come from AdConfig.
 */
package com.lanvarel.tv;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;

public class AdManager {

    private Context context;

    /**
     * Created once, by the first loadApplovin call, and reused for every AppLovin show after that.
     */
    private AppLovinInterstitialAdDialog applovinDialog;
    private StartAppAd startAppAd;
    /**
     * loadAdmob replaces this with a new instance on every call. It stays null while AdMob is
     * disabled in AdConfig.
     */
    public InterstitialAd admobAd;
    /**
     * Set asynchronously by the load callback in loadApplovin, and set to null when a load fails.
     * showApplovin treats any non-null value as ready to show.
     */
    public AppLovinAd applovinAd;
    private AdConfig config;

    public AdManager(Context context) {
        this.context = context;

        config = new AdConfig(context);

        loadAdmob();
        loadStartApp();
        loadApplovin();
    }

    /**
     * Returns true only when an ad was actually shown. An unknown type returns false without
     * loading anything. Only the listener for the chosen network is used, so the other two may be
     * null.
     */
    public boolean showAd(String type, AdListener admobAdListener, AdDisplayListener startAppAdListener, AppLovinAdDisplayListener applovinAdListener) {
        switch (type){
            case "admob":
                return showAdmob(admobAdListener);
            case "startapp":
                return showStartApp(startAppAdListener);
            case "applovin":
                return showApplovin(applovinAdListener);
        }
        return false;
    }

    private boolean showAdmob(AdListener admobAdListener) {
        // isLoaded guards against showing before the network has finished loading. In that case
        // the network reloads instead, and the caller gets false.
        if(admobAd != null && admobAd.isLoaded()){
            Log.i("mytag", "showing admob");
            admobAd.setAdListener(admobAdListener);
            admobAd.show();
            return true;
        }else{
            // With AdMob disabled, loadAdmob returns early, so admobAd stays null and every AdMob
            // request ends here with false.
            loadAdmob();
        }
        return false;
    }

    private boolean showStartApp(AdDisplayListener startAppAdListener) {
        if(startAppAd != null && startAppAd.isReady()){
            Log.i("mytag", "showing startapp");
            startAppAd.showAd(startAppAdListener);
            return true;
        }else{
            loadStartApp();
        }
        return false;
    }

    private boolean showApplovin(AppLovinAdDisplayListener applovinAdListener) {
        // The dialog is never null here, because loadApplovin creates it synchronously before any
        // load callback can set applovinAd.
        if(applovinAd != null){
            Log.i("mytag", "showing applovin");
            applovinDialog.setAdDisplayListener(applovinAdListener);
            applovinDialog.showAndRender(applovinAd);
            return true;
        }else{
            loadApplovin();
        }
        return false;
    }

    void loadAdmob() {
        // A value of 0 disables AdMob entirely, and no InterstitialAd is created.
        if(config.getAdmobEnabled()==0){
            return;
        }

        // Each call builds a new instance, so any earlier instance and its pending load are
        // dropped.
        admobAd = new InterstitialAd(context);
        admobAd.setAdUnitId(config.getAdmobInterstitialId());
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("F6D9AFBE3757E12FB1E97D545838C19C").build();
        admobAd.loadAd(adRequest);
    }

    void loadStartApp() {
        // The StartApp instance is created once and then asked to load again on each call.
        if(startAppAd==null){
            startAppAd = new StartAppAd(context);
        }
        startAppAd.loadAd();
    }

    void loadApplovin() {
        if(applovinDialog==null){
            applovinDialog = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(context), context);
        }

        // The load runs asynchronously, and its result reaches showApplovin only through the
        // applovinAd field.
        AppLovinSdk.getInstance(context).getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd appLovinAd) {
                applovinAd = appLovinAd;
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                applovinAd = null;
            }
        });
    }

    /**
     * Each of these three hooks reloads its network, so a new ad can be ready for the next showAd
     * call.
     */
    void onAdmobClosed() {
        loadAdmob();
    }

    void onStartAppHidden() {
        loadStartApp();
    }

    void onAppLovinHidden() {
        loadApplovin();
    }

    /**
     * Expects contentView to contain a LinearLayout with id linearlayout. The ad is built with the
     * context passed in, not the field.
     */
    public void attachBanner(Context context, View contentView){
        final AdView adView = new AdView(context);
        adView.setAdSize(AdSize.i);
        adView.setAdUnitId(config.getAdmobBannerId());

        LinearLayout linearLayout = (LinearLayout) contentView.findViewById(R.id.linearlayout);
        // Removes any view at index 1, so repeated calls replace the earlier banner instead of
        // stacking. For example, [content, oldBanner] becomes [content, newBanner].
        if(linearLayout.getChildCount() > 1){
            linearLayout.removeViewAt(1);
        }
        linearLayout.addView(adView);
        // The banner starts hidden and takes no space until an ad actually loads.
        adView.setVisibility(View.GONE);

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("F6D9AFBE3757E12FB1E97D545838C19C").build();
        // Shows the view on a successful load and hides it again if a load fails.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                adView.setVisibility(View.GONE);
            }
        });
        adView.loadAd(adRequest);
    }
}
