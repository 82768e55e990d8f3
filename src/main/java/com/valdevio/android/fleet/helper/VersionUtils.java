/*
 * Cuts a dotted version to its first two parts, so "2.5.1" becomes "2.5". A null input, or one
 * with fewer than two parts, returns null.
 */
package com.valdevio.android.fleet.helper;

public class VersionUtils {
    public static String toMajorMinor(String version) {
        try {
            String[] subVersions = version.split("\\.");

            String major = subVersions[0];
            String minor = subVersions[1];

            return major.concat(".").concat(minor);
        } catch (Exception ex) {
            return null;
        }
    }
}
