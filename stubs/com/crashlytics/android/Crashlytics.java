/* Stand-in for Crashlytics (not served here): only logs with android.util.Log. */
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private Crashlytics() {}
    public static void setUserEmail(String email) { Log.i("Crashlytics", "user email: " + email); }
    public static void setUserIdentifier(String id) { Log.i("Crashlytics", "user id: " + id); }
}
