/*
 * Runs small shell commands through ProcessUtils and checks output capture, failure reporting, the
 * time limit and process lookup. The tests need a Unix-like system with sh, printf and sleep.
 */
package com.nortetix.io;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeoutException;

import static org.junit.jupiter.api.Assertions.*;

class ProcessUtilsTest {

    @Test
    void returnsStdoutOnSuccess() throws Exception {
        // On exit status 0 only stdout is returned; the text on stderr is left out.
        byte[] out = ProcessUtils.doShellCommand(new String[] {"sh", "-c", "printf hello; printf noise >&2"}, null, null);
        assertEquals("hello", new String(out, StandardCharsets.UTF_8));
    }

    @Test
    void nonzeroExitCarriesStatusAndStderr() {
        ProcessExecutionException e = assertThrows(ProcessExecutionException.class, () ->
                ProcessUtils.doShellCommand(new String[] {"sh", "-c", "printf partial; printf broken >&2; exit 3"}, null, null));
        // Stdout written before the failure ("partial") is dropped; the message joins the status
        // and stderr.
        assertEquals("Process exited with status 3: broken", e.getMessage());
        assertEquals("broken", e.getStderr());
    }

    @Test
    void timeoutEndsTheProcess() {
        long start = System.currentTimeMillis();
        // 300 is the time limit; the 10-second bound checks that the child was ended long before
        // sleep's 30 seconds.
        assertThrows(TimeoutException.class, () ->
                ProcessUtils.doShellCommand(new String[] {"sleep", "30"}, null, null, 300));
        assertTrue(System.currentTimeMillis() - start < 10000);
    }

    @Test
    void findPidsMatchesNameAndCommandLine() throws Exception {
        Process sleeper = new ProcessBuilder("sleep", "37.123").start();
        try {
            // An unusual argument makes the command line unique; a match needs both the process
            // name and the argument.
            assertTrue(ProcessUtils.findPids("sleep", "37.123").contains(String.valueOf(sleeper.pid())));
            assertTrue(ProcessUtils.findPids("java", "37.123").isEmpty());
        } finally {
            sleeper.destroy();
        }
    }
}
