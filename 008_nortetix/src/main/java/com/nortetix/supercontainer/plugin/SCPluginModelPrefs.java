package com.nortetix.supercontainer.plugin;

import java.io.File;
import java.util.prefs.Preferences;

/**
 * The user's preferences for the plug-in and the applet, kept in the Java user preferences: the
 * folder last chosen in a file dialog.
 */
public class SCPluginModelPrefs {
    private static final String LAST_DIR = "lastDir";

    private static Preferences prefs() {
        return Preferences.userNodeForPackage(SCPluginModelPrefs.class);
    }

    /** @return the folder last chosen, or null if none was chosen yet */
    public static File getLastDir() {
        String path = prefs().get(LAST_DIR, null);
        return path == null ? null : new File(path);
    }

    public static void setLastDir(File dir) {
        if (dir == null) {
            prefs().remove(LAST_DIR);
        } else {
            prefs().put(LAST_DIR, dir.getAbsolutePath());
        }
    }
}
