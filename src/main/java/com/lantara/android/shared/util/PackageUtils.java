package com.lantara.android.shared.util;

/**
 * PackageUtils.java
 * All functions for identifying a package by name or type.
 */
public class PackageUtils {

    /**
     * Checks is a Package Name is a development version.
     * <p>
     * Development version check appends ".internal" to the original package name.
     *
     * @param name Package Name to test
     * @return true or false, depending on the package name
     */
    public static boolean isDev(String name) {
        // Matches ".internal" anywhere in the name, not only at the end. A null name throws.
        return name.contains(".internal");
    }

    /**
     * Checks is a Package Name is a debug version.
     * <p>
     * Debug version check appends ".debug" to the original package name.
     *
     * @param name Package Name to test
     * @return true or false, depending on the package name
     */
    public static boolean isDebug(String name) {
        // Matches only at the end of the name, unlike isDev.
        return name.endsWith(".debug");
    }

    /**
     * Checks if the name of the package is equivalent to the one given.
     *
     * @param base Package name
     * @param name Package name to be checked.
     * @return true or false, depending on the package name
     */
    public static boolean isPackage(String base, String name) {
        // Exact, case-sensitive comparison. A null base throws.
        return base.contentEquals(name);
    }

}
