/*
 * Build constants for a release build. checkForUpdate compares VERSION_CODE with the server's
 * new_version_code to decide on an update.
 */
package com.lanvarel.tv;

public final class BuildInfo {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanvarel.tv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 31;
  public static final String VERSION_NAME = "1.3";
}
