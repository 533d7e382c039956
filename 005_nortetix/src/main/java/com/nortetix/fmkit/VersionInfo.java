package com.nortetix.fmkit;

/**
 * A plug-in's version: the version number it registers with the host, its version text and its
 * release date.
 */
public class VersionInfo {
    public final byte versionNumber;
    public final String stringVersion;
    public final String releaseDate;

    public VersionInfo(byte versionNumber, String stringVersion, String releaseDate) {
        this.versionNumber = versionNumber;
        this.stringVersion = stringVersion;
        this.releaseDate = releaseDate;
    }

    @Override
    public String toString() {
        return stringVersion + " (" + releaseDate + ")";
    }
}
