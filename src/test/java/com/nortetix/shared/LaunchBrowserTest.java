/*
 * Checks how LaunchBrowser hands its targets to xdg-open by putting a recording shell script of
 * that name first on the PATH of a child JVM that runs this class's main. The script appends each
 * argument to a log and exits 3 for a path ending in /fail. A second test, skipped where a real
 * xdg-open exists, checks that the two other LaunchBrowser copies report that xdg-open cannot be
 * run.
 */
package com.nortetix.shared;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

class LaunchBrowserTest {

    /** Run in a child JVM whose PATH holds a recording "xdg-open": launches a file, its path, a URL, then a failing path. */
    public static void main(String[] args) throws Exception {
        LaunchBrowser browser = new LaunchBrowser();
        File file = new File(args[0]);
        // The three results are joined into one string, so "000" on its own line means each launch
        // returned 0.
        System.out.println("" + browser.launch(file) + browser.launch(file.getPath()) + browser.launch(new URL("http://localhost:1/page")));
        try {
            browser.launch(new File(file.getParentFile(), "fail"));
        } catch (IEProcessLaunchException e) {
            System.out.println(e.getMessage());
        }
    }

    @Test
    void launchHandsFilePathAndUrlToXdgOpen(@TempDir File tmp) throws Exception {
        File open = new File(tmp, "xdg-open"), log = new File(tmp, "log"), file = new File(tmp, "a b.txt");
        // The file name "a b.txt" has a space, and the script writes "$1" on one line, so a split
        // argument would show up in the log.
        Files.writeString(open.toPath(), "#!/bin/sh\nprintf '%s\\n' \"$1\" >> '" + log + "'\ncase \"$1\" in */fail) exit 3;; esac\n");
        assertTrue(open.setExecutable(true));
        Files.writeString(file.toPath(), "text");
        ProcessBuilder child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), LaunchBrowserTest.class.getName(), file.getPath());
        // Putting tmp first on the PATH makes the recording script run in place of any real
        // xdg-open.
        child.environment().put("PATH", tmp + File.pathSeparator + System.getenv("PATH"));
        Process java = child.redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the child cannot stall on a full pipe.
        String out = new String(java.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(java.waitFor(30, TimeUnit.SECONDS));

        assertTrue(out.contains("\n000\n"), out);
        assertTrue(out.contains("URL launch failed with error code 3, using args: [xdg-open, " + tmp + "/fail]"), out);
        // The File and its path string arrive as the same path, and the URL arrives unchanged.
        assertEquals(List.of(file.getPath(), file.getPath(), "http://localhost:1/page", tmp + "/fail"), Files.readAllLines(log.toPath()));
    }

    @Test
    void installerAndInfrastructureCopiesRunXdgOpenAndReportItsAbsence(@TempDir File tmp) throws Exception {
        // Skipped where xdg-open exists, since the test needs it to be missing.
        assumeFalse(Runtime.getRuntime().exec(new String[] {"sh", "-c", "command -v xdg-open"}).waitFor() == 0, "xdg-open would really open the file");
        assertTrue(assertThrows(RuntimeException.class, () -> new com.nortetix.infrastructure.LaunchBrowser().launch(tmp))
                .getMessage().contains("Cannot run program \"xdg-open\""));
        assertTrue(assertThrows(RuntimeException.class, () -> new com.nortetix.servlet.installer.LaunchBrowser().launch(tmp.getPath()))
                .getMessage().contains("Cannot run program \"xdg-open\""));
    }
}
