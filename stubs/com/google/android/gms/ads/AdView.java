/* Stand-in for the AdMob banner view (not served here): ads never fill. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
    private AdListener listener;

    public AdView(Context context) { super(context); }
    public void setAdSize(AdSize size) {}
    public void setAdUnitId(String id) {}
    public void setAdListener(AdListener l) { listener = l; }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                if (listener != null) listener.onAdFailedToLoad(3); // no fill
            }
        });
    }
}
