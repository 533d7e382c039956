/*
 * Runs VersionManager's main in a separate JVM with its own user preferences root, a fixed English
 * US locale and the test's class path, then checks its printed output and the stored preferences.
 * The output must list the version history, report the stored previous version, run only the
 * updates newer than it in ascending order, and store the current version afterwards.
 */
package com.nortetix.infrastructure;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class VersionManagerTest {

    @Test
    void mainRunsTheUpdatesAfterTheStoredVersionInOrderAndStoresTheCurrentOne(@TempDir File prefs) throws Exception {
        // A child process keeps the preferences root and locale apart from the test JVM; the fixed
        // locale makes the printed dates match.
        Process java = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.util.prefs.userRoot=" + prefs, "-Duser.language=en", "-Duser.country=US", "-cp", System.getProperty("java.class.path"),
                VersionManager.class.getName()).redirectErrorStream(true).start();
        // Output is read to the end before waiting, so a full pipe cannot stall the child; stderr
        // is merged into it.
        String out = new String(java.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(java.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, java.exitValue(), out);

        assertTrue(out.contains("Version history: 5.0.1 (May 7, 2004): Fifth version with new fields\n5.0 ("), out);
        assertTrue(out.contains("\n1.0 (May 1, 2004): This is the first version\n"), out);
        assertTrue(out.contains("Previous version: 2.0 (May 2, 2004): This is the second version"), out);
        String updates = out.substring(out.indexOf("Upgrading to new version..."), out.indexOf("Finished upgrade."));
        // Updates up to the stored previous version 2.0 must not run again.
        assertFalse(updates.contains("update 1.0 done") || updates.contains("update 2.0 done"), updates);
        int u3 = updates.indexOf("update 3.0 done"), u4 = updates.indexOf("update 4.0 done"),
                message = updates.indexOf("Update code could go here"), u5 = updates.indexOf("update 5.0 done"),
                u501 = updates.indexOf("update 5.0.1 done");
        // Each index must be positive and larger than the one before, so a missing step (-1) or a
        // wrong order fails.
        assertTrue(0 < u3 && u3 < u4 && u4 < message && message < u5 && u5 < u501, updates);
        assertTrue(out.contains("\nPrevious version: 5.0.1 (May 7, 2004): Fifth version with new fields"), out);
        // The stored value is 5.01 although the version prints as 5.0.1.
        assertTrue(Files.readString(new File(prefs, ".java/.userPrefs/com/nortetix/core/prefs.xml").toPath())
                .contains("<entry key=\"previousVersion\" value=\"5.01\"/>"));
    }
}
