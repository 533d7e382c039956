package com.nortetix.servlet.installer;

import com.nortetix.infrastructure.Platform;
import com.nortetix.io.IOUtils;
import com.nortetix.io.ProcessUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps the bundled 360Works Uninstaller up to date.
 * <p>
 * The bundle is copied from the {@code uninstaller} resource folder to its install location:
 * <ul>
 * <li>macOS: {@code uninstaller/mac/360Works Uninstaller.app} is copied into the given
 *     applications folder.</li>
 * <li>Windows: {@code uninstaller/win/Uninstall 360Works Apps.exe} is copied into the
 *     360Works folder.</li>
 * </ul>
 * An installed copy is only replaced when the bundled version is <em>newer</em> than what
 * is installed - older or equal versions are ignored.
 */
final class UninstallerBundle {

    private static final Logger log = Logger.getLogger(UninstallerBundle.class.getName());

    /** The name of the uninstaller's {@code .app} folder on macOS. */
    static final String MAC_APP_NAME = "360Works Uninstaller.app";
    /** The uninstaller's executable name inside {@code uninstaller/win} and in the 360Works folder. */
    static final String WINDOWS_EXE_NAME = "Uninstall 360Works Apps.exe";

    private UninstallerBundle() {
    }

    enum Result {
        /** The bundled uninstaller has been installed where none was before. */
        INSTALLED,
        /** The bundled uninstaller was newer and has replaced an older installed copy. */
        UPDATED,
        /** An installed copy exists and the bundled one is not newer - left untouched. */
        KEPT_EXISTING,
        /** This OS bundles an uninstaller, but no readable one was found where it should be. */
        NOT_BUNDLED,
        /** This OS bundles no uninstaller (every non-Mac/Windows OS) - nothing done. */
        NOT_SUPPORTED,
        /** Installing or updating failed. */
        FAILED
    }

    static final class Outcome {

        final Result result;
        /** The bundled uninstaller's version, or {@code null} if it could not be read. */
        final @Nullable String bundledVersion;
        /** The installed uninstaller's version, or {@code null} if no readable copy was there. */
        final @Nullable String installedVersion;
        /** Where the installed uninstaller lives, or {@code null} when there is no bundle on this OS. */
        final @Nullable File destination;

        Outcome(Result result, @Nullable String bundledVersion, @Nullable String installedVersion,
                @Nullable File destination) {
            this.result = result;
            this.bundledVersion = bundledVersion;
            this.installedVersion = installedVersion;
            this.destination = destination;
        }

        @Override
        public String toString() {
            return result + " (bundled " + bundledVersion + ", previously installed "
                    + installedVersion + ", at " + destination + ")";
        }
    }

    /**
     * Copies the whole bundle {@code source} to {@code destination}.
     * <p>
     * The default copies with:
     * <ul>
     * <li>macOS: {@code ditto}</li>
     * <li>elsewhere: {@link Files#copy} with {@link StandardCopyOption#REPLACE_EXISTING}</li>
     * </ul>
     */
    interface Copier {
        /**
         * Copies {@code source} onto {@code destination}. The caller deletes any left-over
         * {@code destination} first.
         */
        void copy(File source, File destination) throws IOException;
    }

    /** The bundled uninstaller that ships for the given platform, or {@code null} where none does. */
    static @Nullable File bundled(Platform platform, File appFilesDir) {
        switch (platform) {
            case mac: return new File(appFilesDir, "uninstaller/mac/" + MAC_APP_NAME);
            case windows: return new File(appFilesDir, "uninstaller/win/" + WINDOWS_EXE_NAME);
            default: return null;
        }
    }

    /**
     * The installed copy of 360Works Uninstaller
     * @param dir360Works The install location on Windows
     * @param macApplicationsDir The install location on macOS
     * @return the installed copy of 360Works Uninstaller, or {@code null} where none is installed on this platform
     */
    static @Nullable File installed(Platform platform, File dir360Works, File macApplicationsDir) {
        switch (platform) {
            case mac: return new File(macApplicationsDir, MAC_APP_NAME);
            case windows: return new File(dir360Works, WINDOWS_EXE_NAME);
            default: return null;
        }
    }

    /**
     * Installs or updates the Uninstaller for the platform when the bundled copy is newer than
     * the installed one.
     *
     * @param macApplicationsDir the install location on macOS
     */
    static Outcome installIfNewer(Platform platform, File appFilesDir, File dir360Works,
                                  File macApplicationsDir, Copier copier) {
        // Both lookups are null together for any platform other than mac and windows, so those end
        // here as NOT_SUPPORTED before anything is read or touched.
        File source = bundled(platform, appFilesDir);
        File destination = installed(platform, dir360Works, macApplicationsDir);
        if (source == null || destination == null) {
            return new Outcome(Result.NOT_SUPPORTED, null, null, null);
        }
        // Nothing is installed or removed without a readable bundled version, so a missing or
        // version-less bundle can never replace an installed copy.
        String bundledVersion = readVersion(platform, source);
        if (bundledVersion == null) {
            log.info("No readable 360Works Uninstaller is bundled at " + source.getAbsolutePath()
                    + "; leaving whatever is installed alone");
            return new Outcome(Result.NOT_BUNDLED, null, null, destination);
        }
        boolean alreadyInstalled = destination.exists();
        // An existing copy whose version cannot be read gets a null version and is treated as out
        // of date, so it is replaced below.
        String installedVersion = alreadyInstalled ? readVersion(platform, destination) : null;
        // Only a strictly newer bundle goes on: bundled 2.0 against installed 2.0.0 compares as 0
        // and keeps the existing copy.
        if (installedVersion == null ? false
                : compareVersions(bundledVersion, installedVersion) <= 0) {
            return new Outcome(Result.KEPT_EXISTING, bundledVersion, installedVersion, destination);
        }
        // Copy to a sibling scratch, then move it into place, so a failed copy never leaves a
        // half-copied uninstaller behind:
        File incoming = new File(destination.getParentFile(), "." + destination.getName() + ".new");
        File retiring = new File(destination.getParentFile(), "." + destination.getName() + ".old");
        try {
            // The parent folder must be ready first, since both scratch names are its siblings.
            IOUtils.ensureDirectoryIsReady(destination.getParentFile());
            delete(incoming);       // A left-over scratch from a previous attempt that failed
            delete(retiring);
            // The copy lands in the scratch while the installed copy is still in place, so a
            // failed copy leaves that copy untouched.
            copier.copy(source, incoming);
            if (alreadyInstalled) {
                // Moved aside rather than deleted, so it can be put back if the final move fails.
                Files.move(destination.toPath(), retiring.toPath());
            }
            try {
                // ATOMIC_MOVE makes the new copy appear whole or not at all; where the file system
                // cannot do that, the move throws and the old copy is restored.
                Files.move(incoming.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                if (alreadyInstalled) {
                    Files.move(retiring.toPath(), destination.toPath());      // Put the old copy back
                }
                throw e;
            }
            try {
                // The new copy is already in place, so a left-over old copy is only logged; the next
                // attempt deletes it again.
                delete(retiring);
            } catch (IOException e) {
                log.log(Level.WARNING, "Could not delete the old 360Works Uninstaller at " + retiring, e);
            }
            return new Outcome(alreadyInstalled ? Result.UPDATED : Result.INSTALLED,
                    bundledVersion, installedVersion, destination);
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so every failure ends as a FAILED outcome instead of
            // escaping to the caller.
            log.log(Level.WARNING, "Could not install the 360Works Uninstaller " + bundledVersion
                    + " at " + destination, e);
            try {
                // A cleanup failure is swallowed so it cannot hide the original error; a left-over
                // scratch is deleted again by the next attempt.
                delete(incoming);
            } catch (IOException ignore) {
            }
            return new Outcome(Result.FAILED, bundledVersion, installedVersion, destination);
        }
    }


    /** Deletes {@code file} if it is there at all, and throws if it could not be deleted. */
    private static void delete(File file) throws IOException {
        // NOFOLLOW_LINKS makes a dangling symbolic link count as present, so it is removed too
        // rather than skipped.
        if (!Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        // Every path that could not be deleted is named in the exception.
        List<String> failed = WebAppInstaller.deleteTreeExcept(file, new ArrayList<>());
        if (!failed.isEmpty()) {
            throw new IOException("Could not delete " + file + ": " + failed);
        }
    }

    /**
     * The default {@link Copier}: Mac uses {@code ditto} for a bundle, everything else keeps a
     * plain copy.
     */
    static Copier defaultCopier(Platform platform) {
        // An .app bundle is a folder and ditto copies the whole tree; Files.copy on a folder would
        // create only an empty one, so it suits just the single Windows .exe.
        if (platform == Platform.mac) {
            return (source, destination) -> {
                try {
                    ProcessUtils.doShellCommand(new String[]{
                            "/usr/bin/ditto", source.getAbsolutePath(), destination.getAbsolutePath()}, null, null);
                } catch (Exception e) {
                    // Any failure of the command, checked or not, becomes an IOException so the
                    // caller's rollback and FAILED path handle it.
                    throw new IOException("ditto " + source + " " + destination + " failed", e);
                }
            };
        } else {
            return (source, destination) -> Files.copy(source.toPath(), destination.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * The version of the uninstaller kept at {@code file} on {@code platform}, or
     * {@code null} when the file is missing, unreadable, or carries no version - which an
     * installed copy treats as out of date.
     */
    static @Nullable String readVersion(Platform platform, File file) {
        try {
            if (platform == Platform.mac) {
                // On a Mac the version lives in the bundle's Info.plist, so the bundle folder must
                // contain it.
                File plist = new File(file, "Contents/Info.plist");
                if (!plist.isFile()) {
                    return null;
                }
                // The bytes are read as UTF-8 text, so only an XML plist can match; any other form
                // yields null.
                return readPlistVersion(new String(Files.readAllBytes(plist.toPath()), StandardCharsets.UTF_8));
            } else if (platform == Platform.windows) {
                if (!file.isFile()) {
                    return null;
                }
                return readExeFileVersion(Files.readAllBytes(file.toPath()));
            } else {
                return null;
            }
        } catch (IOException e) {
            log.log(Level.WARNING, "Could not read the version of " + file, e);
            return null;
        }
    }

    /**
     * Reads {@code CFBundleShortVersionString} out of a Mac uninstaller's {@code Info.plist},
     * or {@code null} when it is not there. Only the simple
     * {@code <key>...</key><string>...</string>} shape is handled here.
     */
    static @Nullable String readPlistVersion(String plistXml) {
        // Whitespace around the key and the value is allowed: "<string> 2.1 </string>" yields 2.1.
        Matcher matcher = Pattern.compile(
                "<key>\\s*CFBundleShortVersionString\\s*</key>\\s*<string>\\s*([^<]*?)\\s*</string>")
                .matcher(plistXml);
        // The first match wins, and an empty string element counts as no version.
        return matcher.find() && !matcher.group(1).isEmpty() ? matcher.group(1) : null;
    }

    /**
     * Reads the four-part version out of the {@code VS_FIXEDFILEINFO} that follows the
     * {@code VS_VERSION_INFO} key in a Windows program file, or {@code null} when there is none.
     */
    static @Nullable String readExeFileVersion(byte[] exe) {
        // The key is stored as UTF-16LE text, so its 15 characters take 30 bytes.
        byte[] key = "VS_VERSION_INFO".getBytes(StandardCharsets.UTF_16LE);
        byte[] fixedInfoSignature = {(byte) 0xBD, 0x04, (byte) 0xEF, (byte) 0xFE};
        // VS_FIXEDFILEINFO starts a few bytes after the key (pad bytes make it 32-bit aligned), so
        // the signature is sought in the few bytes that follow the key:
        int searchFrom = 0;
        while (true) {
            int keyAt = indexOf(exe, key, searchFrom);
            if (keyAt < 0) {
                return null;
            }
            // Start positions from keyAt + 30 through keyAt + 46 are tried, the first one just
            // after the key.
            int infoAt = indexOf(exe, fixedInfoSignature, keyAt + key.length, keyAt + key.length + 16);
            // The last field read ends 16 bytes after the signature, so infoAt + 16 must fit
            // within the file.
            if (infoAt >= 0 && infoAt + 16 <= exe.length) {
                // From the signature: dwStrucVersion (4), dwFileVersionMS (4), dwFileVersionLS (4).
                long major = readUnsignedInt(exe, infoAt + 8);
                long minor = readUnsignedInt(exe, infoAt + 12);
                return (major >>> 16) + "." + (major & 0xFFFF) + "." + (minor >>> 16) + "." + (minor & 0xFFFF);
            }
            // The key can occur without the structure after it, so the search resumes one byte
            // later.
            searchFrom = keyAt + 1;     // Not this one - keep looking for another key
        }
    }

    /**
     * Compares two dotted versions numerically, returning {@code <= 0} when {@code a}
     * is no newer than {@code b}. Ordered parts compare as numbers, so {@code 10.0} is newer than
     * {@code 9.9.9}.
     */
    static int compareVersions(String a, String b) {
        List<Long> aParts = versionParts(a);
        List<Long> bParts = versionParts(b);
        // Missing trailing parts count as 0, so 1.2 and 1.2.0 compare equal; a part like 2b also
        // counts as 0, so 1.2b equals 1.0.
        for (int i = 0; i < Math.max(aParts.size(), bParts.size()); i++) {
            long aPart = i < aParts.size() ? aParts.get(i) : 0;
            long bPart = i < bParts.size() ? bParts.get(i) : 0;
            if (aPart != bPart) {
                return Long.compare(aPart, bPart);
            }
        }
        return 0;
    }

    private static List<Long> versionParts(String version) {
        List<Long> parts = new ArrayList<>();
        for (String part : version.trim().split("\\.")) {
            try {
                parts.add(Long.parseLong(part.trim()));
            } catch (NumberFormatException e) {
                parts.add(0L);      // A non-numeric part counts as 0 rather than failing the comparison
            }
        }
        return parts;
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        return indexOf(haystack, needle, from, haystack.length);
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from, int until) {
        // until is the last start position allowed, inclusive; a haystack shorter than the needle
        // makes last negative and returns -1.
        int last = Math.min(until, haystack.length - needle.length);
        for (int i = Math.max(from, 0); i <= last; i++) {
            boolean match = true;
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return i;
            }
        }
        return -1;
    }

    private static long readUnsignedInt(byte[] bytes, int at) {
        // Little-endian: bytes 02 00 01 00 give 0x00010002. Masking with 0xFFL keeps negative
        // bytes from sign-extending.
        return (bytes[at] & 0xFFL) | ((bytes[at + 1] & 0xFFL) << 8)
                | ((bytes[at + 2] & 0xFFL) << 16) | ((bytes[at + 3] & 0xFFL) << 24);
    }

}
