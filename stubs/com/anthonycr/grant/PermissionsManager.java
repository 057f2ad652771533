/* Stand-in for the Grant permission helper's PermissionsManager (not served here), built on platform permission calls. */
package com.anthonycr.grant;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks each permission with the platform call and, on API 23 and up, asks the system for missing
 * ones, holding one pending callback until notifyPermissionsChange delivers the result.
 */
public final class PermissionsManager {
    public static final int REQUEST_CODE = 4201;
    private static final PermissionsManager INSTANCE = new PermissionsManager();
    private PermissionsResultAction pending;

    public static PermissionsManager getInstance() { return INSTANCE; }

    public boolean hasPermission(Context ctx, String permission) {
        return ctx.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /** Calls back at once if all are granted, else asks the system and waits for notifyPermissionsChange. */
    public void requestPermissionsIfNecessaryForResult(Activity activity, String[] permissions, PermissionsResultAction callback) {
        List<String> missing = new ArrayList<String>();
        for (String p : permissions) if (!hasPermission(activity, p)) missing.add(p);
        if (missing.isEmpty()) {
            callback.onGranted();
        } else if (Build.VERSION.SDK_INT >= 23) {
            pending = callback;
            activity.requestPermissions(permissions, REQUEST_CODE);
        } else {
            callback.onDenied("Permission denied: " + TextUtils.join(", ", missing));
        }
    }

    /** Result hand-off from onRequestPermissionsResult. */
    public void notifyPermissionsChange(String[] permissions, int[] grantResults) {
        PermissionsResultAction callback = pending;
        pending = null;
        if (callback == null) return;
        List<String> denied = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) denied.add(permissions[i]);
        }
        if (permissions.length > 0 && denied.isEmpty()) callback.onGranted();
        else callback.onDenied("Permission denied: " + (denied.isEmpty() ? "(request cancelled)" : TextUtils.join(", ", denied)));
    }
}
