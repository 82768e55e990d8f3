/*
 * Wraps a dotted numeric version string that is checked at construction and never changed
 * afterwards. Versions are ordered part by part as integers, with missing trailing parts counted
 * as 0. So 1.2 equals 1.2.0 and 1.10 ranks above 1.9. equals and hashCode follow that same
 * ordering.
 */
package com.valdevio.android.fleet.helper;

public class Version implements Comparable<Version> {

    private String version;

    public final String getVersion() {
        return this.version;
    }

    public Version(String version) {
        if (version == null)
            throw new IllegalArgumentException("Version can not be null");
        // Rejects empty strings, letters, and leading, trailing or doubled dots. A part with more
        // digits than int can hold passes here but makes parseInt throw NumberFormatException
        // later in compareTo and hashCode.
        if (!version.matches("[0-9]+(\\.[0-9]+)*"))
            throw new IllegalArgumentException("Invalid version format");
        this.version = version;
    }

    @Override
    public int compareTo(Version that) {
        // A null argument sorts below any version.
        if (that == null)
            return 1;
        String[] thisParts = this.getVersion().split("\\.");
        String[] thatParts = that.getVersion().split("\\.");
        int length = Math.max(thisParts.length, thatParts.length);
        // Walks the longer part list and pads the shorter one with zeros. For example, comparing
        // 1.2 with 1.2.1 reaches index 2 as 0 against 1 and returns -1.
        for (int i = 0; i < length; i++) {
            int thisPart = i < thisParts.length ?
                    Integer.parseInt(thisParts[i]) : 0;
            int thatPart = i < thatParts.length ?
                    Integer.parseInt(thatParts[i]) : 0;
            if (thisPart < thatPart)
                return -1;
            if (thisPart > thatPart)
                return 1;
        }
        return 0;
    }

    @Override
    public boolean equals(Object that) {
        if (this == that)
            return true;
        if (that == null)
            return false;
        // Requires the exact same runtime class, so a subclass instance never equals a plain
        // Version.
        if (this.getClass() != that.getClass())
            return false;
        return this.compareTo((Version) that) == 0;
    }

    @Override
    public int hashCode() {
        // Parts are weighted from the last one back, so trailing zero parts add nothing and 1.2
        // hashes as 1.2.0 does.
        String[] parts = this.getVersion().split("\\.");
        int hash = 0;
        for (int i = parts.length - 1; i >= 0; i--)
            hash = 31 * hash + Integer.parseInt(parts[i]);
        return hash;
    }
}
