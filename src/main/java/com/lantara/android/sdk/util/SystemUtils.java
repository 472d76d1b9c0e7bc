/*
 * Looks up an installed package's version name through PackageManager. A missing package and a
 * missing versionName both become an empty string, so callers never get null.
 */
package com.lantara.android.sdk.util;

import android.content.pm.PackageManager;

public class SystemUtils {

    /**
     * The versionName of the given package, or an empty string when the package is unknown or has
     * no version name.
     */
    public static String GetPackageVersion(PackageManager pm, String packageName) {
        try {
            // Flags 0 asks for no extra package details.
            String version = pm.getPackageInfo(packageName, 0).versionName;
            return version != null ? version : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
