package com.nortetix.servlet.installer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Per-product facts that the daemon does not supply: the display name, and the file names a
 * legacy Windows installer left behind under the 360Works directory, which the helpers below
 * find and delete.
 */
enum ProductDescriptor {
    /**
     * Display names differ even ignoring case, so at most one constant matches a given short name.
     */
    SUPERCONTAINER("SuperContainer", "SuperContainer Uninstaller", "SuperContainer.war", "UninstallSuperContainer.exe"),
    MIRRORSYNC("MirrorSync", "MirrorSync Uninstaller", "MirrorSync.war", "UninstallMirrorSync.exe"),
    ZULU("Zulu", "Zulu Uninstaller", "zulu.war", "Uninstall.exe"),
    DEPLOY_360("360Deploy", "360Deploy Uninstaller", "360Deploy.war", "Uninstall360Deploy.exe"),
    SAFETYNET("SafetyNet", "SafetyNet Uninstaller", "SafetyNet.war", "UninstallSafetyNet.exe");

    /** The uninstaller data directory under the 360Works directory (note the space, not a dash). */
    static final String LEGACY_UNINSTALLER_DATA_DIR = "Internal/Uninstaller Data";

    /**
    The product's short name ("SuperContainer", "MirrorSync", ...), matched case-insensitively
    against the short name the daemon reports.
    */
    final String displayName;
    /** The folder a legacy installer copied the whole product into, under the 360Works directory. */
    final String windowsPayloadDirName;
    /** The war file name a legacy installer staged in the uninstaller data directory. */
    final String windowsWarFileName;
    /** The legacy self-extracting uninstaller's name, under the 360Works directory. */
    final String windowsUninstallerExeName;

    ProductDescriptor(String displayName, String windowsPayloadDirName, String windowsWarFileName, String windowsUninstallerExeName) {
        this.displayName = displayName;
        this.windowsPayloadDirName = windowsPayloadDirName;
        this.windowsWarFileName = windowsWarFileName;
        this.windowsUninstallerExeName = windowsUninstallerExeName;
    }

    /**
    The {@link ProductDescriptor} whose {@link #displayName} matches {@code shortName}
    (case-insensitively), or null if no such product is known here — or if there is no name at all.
    */
    @Nullable
    static ProductDescriptor forShortName(@Nullable String shortName) {
        if (shortName == null) {
            return null;
        }
        // Locale.ROOT keeps the lowercasing from depending on the default locale, where "I" could
        // lower to a dotless i.
        String wanted = shortName.toLowerCase(Locale.ROOT);
        for (ProductDescriptor each : values()) {
            if (each.displayName.toLowerCase(Locale.ROOT).equals(wanted)) {
                return each;
            }
        }
        return null;
    }

    /**
    A product's display name from the short name the daemon reports for it, falling back to the name
    unchanged for a product this build does not know and an empty string when there is no name at all
    — so the caller never has to branch on which.
    */
    static String displayNameFor(@Nullable String shortName) {
        ProductDescriptor descriptor = forShortName(shortName);
        if (descriptor != null) {
            return descriptor.displayName;
        }
        // An unknown name is returned unchanged, and null becomes "".
        return shortName == null ? "" : shortName;
    }

    /**
    Removes whatever legacy Windows uninstaller files are present for this product (its payload
    folder, its uninstaller exe, its war file in the uninstaller data directory, and the shared
    installer.jar and that directory if no other product's war file is left there). Returns a
    message for each file that could not be deleted.
    */
    List<String> removeLegacyWindowsUninstallerFiles(File dir360Works) {
        List<String> failures = new ArrayList<>();
        deleteTree(new File(dir360Works, windowsPayloadDirName), failures);
        deleteFile(new File(dir360Works, windowsUninstallerExeName), failures);
        File legacyDataDir = new File(dir360Works, LEGACY_UNINSTALLER_DATA_DIR);
        if (legacyDataDir.isDirectory()) {
            // This product's war is deleted before the listing, so if that delete failed, its own
            // war still counts as remaining and installer.jar stays.
            deleteFile(new File(legacyDataDir, windowsWarFileName), failures);
            // The shared installer.jar goes only when no other product's war file is still staged.
            String[] otherWars = legacyDataDir.list((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".war"));
            // A null listing means the directory could not be read; installer.jar is then deleted
            // as though no war remained.
            if (otherWars == null || otherWars.length == 0) {
                deleteFile(new File(legacyDataDir, "installer.jar"), failures);
            }
            // Both deletes succeed only on empty directories, and failures are not reported. The
            // data directory path has two parts, so the parent is "Internal".
            legacyDataDir.delete();
            legacyDataDir.getParentFile().delete();
        }
        return failures;
    }

    /**
    Every legacy Windows uninstaller leftover this product still has on disk, without deleting
    any of it.
    */
    List<File> remainingLegacyWindowsUninstallerFiles(File dir360Works) {
        List<File> remaining = new ArrayList<>();
        // Only this product's own files are checked; the shared installer.jar and directories are
        // not.
        for (File file : new File[]{
                new File(dir360Works, windowsPayloadDirName),
                new File(dir360Works, windowsUninstallerExeName),
                new File(new File(dir360Works, LEGACY_UNINSTALLER_DATA_DIR), windowsWarFileName)}) {
            if (file.exists()) {
                remaining.add(file);
            }
        }
        return remaining;
    }

    private static void deleteFile(File file, List<String> failures) {
        // A file that is already gone is not a failure.
        if (file.exists() && !file.delete()) {
            failures.add("Could not delete " + file);
        }
    }

    private static void deleteTree(File dir, List<String> failures) {
        if (!dir.exists()) {
            return;
        }
        // Everything under a product's own folder belongs to it, so nothing is excepted.
        failures.addAll(WebAppInstaller.deleteTreeExcept(dir, new ArrayList<>()));
    }

    @Override
    public String toString() {
        return displayName;
    }
}
