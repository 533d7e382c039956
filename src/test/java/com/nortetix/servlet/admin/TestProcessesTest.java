/*
 * Checks TestProcesses' command-line entry point. "pid" prints the matching process ids, here an
 * empty list. "processList" fails with an IOException that names wmic. Any other word makes a
 * child JVM print the usage line and exit.
 */
package com.nortetix.servlet.admin;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class TestProcessesTest {

    @Test
    void pidListsNoMatchingProcessAndProcessListNeedsWmic() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // System.out is swapped for a UTF-8 buffer so the line main prints can be compared; the
        // finally puts the real stream back even when an assertion fails.
        System.setOut(new PrintStream(captured, true, "UTF-8"));
        try {
            TestProcesses.main(new String[] {"pid"});
            assertEquals("Running with pid []", captured.toString("UTF-8").trim());
            // wmic is Windows' own; here it cannot be run
            IOException e = assertThrows(IOException.class, () -> TestProcesses.main(new String[] {"processList"}));
            assertTrue(e.getMessage().contains("wmic"), e.getMessage());
        } finally {
            System.setOut(out);
        }
    }

    @Test
    void otherArgumentsPrintUsageAndExitWithMinusOne(@TempDir File dir) throws Exception {
        // "pids" is near "pid" but not equal to it, so main takes the usage branch; it runs in its
        // own JVM because it ends by exiting.
        ChildJvm child = new ChildJvm(dir, null, TestProcesses.class.getName(), "pids");
        try {
            assertTrue(child.process.waitFor(60, TimeUnit.SECONDS));
            // Main exits with -1, and the process reports 255 because a POSIX exit status keeps
            // only its low eight bits.
            assertEquals(255, child.process.exitValue());
            assertEquals("Usage: processList or pid", child.output().trim());
        } finally {
            child.stop();
        }
    }
}
