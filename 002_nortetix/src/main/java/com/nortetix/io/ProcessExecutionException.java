package com.nortetix.io;

import java.nio.charset.StandardCharsets;

/**
 * A process ended with a nonzero exit status. Carries what it wrote to stdout and stderr.
 */
public class ProcessExecutionException extends Exception {
    private final byte[] stdout;
    private final String stderr;
    private final int exitStatus;

    public ProcessExecutionException(byte[] stdout, String stderr, int exitStatus) {
        super("Process exited with status " + exitStatus + (stderr == null || stderr.trim().isEmpty() ? "" : ": " + stderr.trim()));
        this.stdout = stdout;
        this.stderr = stderr;
        this.exitStatus = exitStatus;
    }

    public byte[] getStdout() {
        return stdout;
    }

    public String getStdoutString() {
        return new String(stdout, StandardCharsets.UTF_8);
    }

    public String getStderr() {
        return stderr;
    }

    public int getExitStatus() {
        return exitStatus;
    }
}
