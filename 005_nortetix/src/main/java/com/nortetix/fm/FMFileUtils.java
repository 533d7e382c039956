package com.nortetix.fm;

import com.nortetix.infrastructure.Platform;

import java.io.File;
import java.io.IOException;

/**
 * Local files as the database application writes their paths (the reverse of
 * {@link com.nortetix.fmkit.PluginUtils#fileForFMPath(String)}).
 */
public class FMFileUtils {

    /**
     * @return "filemac:/Volume/folder/file" on Mac, "filewin:/C:/folder/file" on Windows and
     * "filelinux:/folder/file" elsewhere; a folder's path ends with '/'
     */
    public static String convertToFileMaker(File file) {
        String path = file.getAbsolutePath();
        if (Platform.isWin()) {
            path = path.replace('\\', '/');
            path = path.startsWith("//") ? "filewin:" + path : "filewin:/" + path;
        } else if (Platform.isMac()) {
            if (path.startsWith("/Volumes/")) {
                path = "filemac:" + path.substring("/Volumes".length());
            } else {
                path = "filemac:/" + startupVolumeName() + path;
            }
        } else {
            path = "filelinux:" + path;
        }
        if (file.isDirectory() && !path.endsWith("/")) {
            path += "/";
        }
        return path;
    }

    /** the entry of /Volumes that leads to / */
    private static String startupVolumeName() {
        File[] volumes = new File("/Volumes").listFiles();
        if (volumes != null) {
            for (File each : volumes) {
                try {
                    if (each.getCanonicalPath().equals("/")) {
                        return each.getName();
                    }
                } catch (IOException e) {
                    // not readable: not the start-up volume
                }
            }
        }
        return "Macintosh HD";
    }
}
