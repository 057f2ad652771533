/*
 * Holds the custom C2D_MESSAGE permission name as a constant inside a nested class.
 */
package com.lanvarel.tv;

public final class AppPermissions {

    public static final class C2dMessagePermission {
        public static final String C2D_MESSAGE_PERMISSION = "com.lanvarel.tv.permission.C2D_MESSAGE";
    }
}
