/* Stand-in for the StartApp SDK (not served here): an ad handle. */
package com.startapp.android.publish.adsCommon;

public class Ad {
}
