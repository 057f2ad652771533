/* Stand-in for the permission helper (obfuscated com.b.a.c), built on platform permission calls. */
package com.b.a;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.List;

public final class c {
    public static final int REQUEST_CODE = 4201;
    private static final c INSTANCE = new c();
    private d pending;

    public static c a() { return INSTANCE; }

    public boolean a(Context ctx, String permission) {
        return ctx.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /** Calls back at once if all are granted, else asks the system and waits for a(String[], int[]). */
    public void a(Activity activity, String[] permissions, d callback) {
        List<String> missing = new ArrayList<String>();
        for (String p : permissions) if (!a(activity, p)) missing.add(p);
        if (missing.isEmpty()) {
            callback.a();
        } else if (Build.VERSION.SDK_INT >= 23) {
            pending = callback;
            activity.requestPermissions(permissions, REQUEST_CODE);
        } else {
            callback.a("Permission denied: " + TextUtils.join(", ", missing));
        }
    }

    /** Result hand-off from onRequestPermissionsResult. */
    public void a(String[] permissions, int[] grantResults) {
        d callback = pending;
        pending = null;
        if (callback == null) return;
        List<String> denied = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) denied.add(permissions[i]);
        }
        if (permissions.length > 0 && denied.isEmpty()) callback.a();
        else callback.a("Permission denied: " + (denied.isEmpty() ? "(request cancelled)" : TextUtils.join(", ", denied)));
    }
}
