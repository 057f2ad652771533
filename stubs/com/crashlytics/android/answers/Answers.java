/* Stand-in for Crashlytics Answers (not served here): only logs with android.util.Log. */
package com.crashlytics.android.answers;

import android.util.Log;

public final class Answers {
    private static final Answers INSTANCE = new Answers();
    private Answers() {}

    public static Answers getInstance() { return INSTANCE; }
    public void logCustom(CustomEvent event) { Log.i("Answers", String.valueOf(event)); }
}
