/* Stand-in for the AdMob listener subclass the app instantiates as com.google.android.gms.ads.a. */
package com.google.android.gms.ads;

public class a extends AdListener {
}
