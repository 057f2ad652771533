/*
 * Runs on connectivity broadcasts and, once the device is online, checks for an app update at most
 * once per calendar-day gap. It reads the last update-check time from default SharedPreferences,
 * compares it with now through AppUtils.daysBetween, and calls AppUtils.checkForUpdate only when
 * at least one day has passed. A stored time of zero means no check has been recorded yet, and
 * then nothing is done.
 */
package com.lanvarel.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("mytag","connectivity receiver invoked");

        if (NetworkChecker.isConnected(context)) {
            Log.i("mytag", "connected to network");
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            long lastUpdateCheckTimeMs = preferences.getLong(context.getString(R.string.last_update_check_time), 0);
            Log.i("mytag","last update check time: "+lastUpdateCheckTimeMs);
            long currentTime = System.currentTimeMillis();
            Log.i("mytag","current time: "+currentTime);
            // Zero is the default when the preference was never written; here the receiver returns
            // without checking, so the first check has to be recorded elsewhere.
            if (lastUpdateCheckTimeMs == 0) {
                Log.i("mytag","last update check time is 0 so ignore");
                // ignore
                return;
            }

            long diffInDays = AppUtils.daysBetween(lastUpdateCheckTimeMs, currentTime);

            // A positive day count triggers the check; for example, a last check yesterday evening
            // and a broadcast this morning gives a difference of one day if daysBetween counts
            // calendar days.
            if (diffInDays > 0) {
                Log.i("mytag","difference is greater than 0 days so check update");
                AppUtils.checkForUpdate(context);
            } else {
                Log.i("mytag","difference is equal to 0 days so do not check for update");
            }

            Log.i("mytag","end of connectivity receiver onReceived");
        } else {
            Log.i("mytag","not connected");
        }
    }
}
