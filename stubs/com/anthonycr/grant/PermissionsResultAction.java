/* Stand-in for the Grant permission helper's callback (not served here): onGranted, or onDenied with a message. */
package com.anthonycr.grant;

public abstract class PermissionsResultAction {
    public abstract void onGranted();
    public abstract void onDenied(String message);
}
