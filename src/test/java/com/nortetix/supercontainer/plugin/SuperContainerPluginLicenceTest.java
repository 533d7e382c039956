/*
 * Starts the storage server with its licence gate in force and calls each plug-in data function
 * against it. Each call must return ERROR and leave the unlicensed message as the last error. The
 * test then checks the disk to show the calls changed nothing: the stored file remains and no
 * target folders appear.
 */
package com.nortetix.supercontainer.plugin;

import com.nortetix.supercontainer.TestServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;

import static com.nortetix.supercontainer.plugin.PluginCalls.call;
import static org.junit.jupiter.api.Assertions.*;

/** The plug-in against the storage server as it starts: its licence gate refuses every data call. */
class SuperContainerPluginLicenceTest {
    /**
     * The last error after each data call; for SCSetBaseURL it comes wrapped as a
     * RuntimeException.
     */
    static final String UNLICENSED = "com.nortetix.supercontainer.plugin.UnlicensedException: SuperContainer server is unlicensed, or demo mode has expired.";

    @TempDir
    static File tmp;
    static String files;
    static String tmpDir;

    @BeforeAll
    static void start() throws Exception {
        // TestServer.start returns the base URL, and the plug-in's base is its /Files path.
        files = TestServer.start(tmp) + "/Files";
        // the plug-in's download cache goes to the scratch folder
        tmpDir = System.getProperty("java.io.tmpdir");
        // The old value is kept and restored in stop, so later tests in the same JVM get the usual
        // folder.
        System.setProperty("java.io.tmpdir", tmp.getPath());
    }

    @AfterAll
    static void stop() throws Exception {
        System.setProperty("java.io.tmpdir", tmpDir);
        TestServer.stop();
    }

    @Test
    void everyDataCallMeetsTheLicenceCheck() throws Exception {
        // The file is written straight into the server's Files folder so the calls have a real
        // target.
        File stored = new File(tmp, "Files/lic/1/a.txt");
        stored.getParentFile().mkdirs();
        Files.write(stored.toPath(), "a".getBytes());
        SuperContainerPlugin plugin = PluginCalls.newPlugin();

        assertEquals("ERROR", call(plugin, "SCSetBaseURL", files));
        assertEquals("java.lang.RuntimeException: " + UNLICENSED, call(plugin, "SCLastError"));
        // Each row is a function name followed by its arguments.
        String[][] calls = {
                {"SCGetInfo", files + "/lic/1"},
                {"SCGetContainer", files + "/lic/1"},
                {"SCDownload", files + "/lic/1", new File(tmp, "dl").getPath()},
                {"SCSetContainer", files + "/lic/2/", stored.getPath()},
                {"SCMove", files + "/lic/1", "lic/3"},
                {"SCDelete", files + "/lic/1"},
        };
        for (String[] each : calls) {
            // copyOfRange drops the name; for example, the SCMove row gives the arguments {url,
            // "lic/3"}.
            Object[] args = java.util.Arrays.copyOfRange(each, 1, each.length);
            assertEquals("ERROR", call(plugin, each[0], args), each[0]);
            // The function name is used as the assertion message so that a failure names the call.
            assertEquals(UNLICENSED, call(plugin, "SCLastError"), each[0]);
        }
        // The delete, set and move calls left the disk untouched.
        assertTrue(stored.exists());
        assertFalse(new File(tmp, "Files/lic/2").exists());
        assertFalse(new File(tmp, "Files/lic/3").exists());
    }
}
