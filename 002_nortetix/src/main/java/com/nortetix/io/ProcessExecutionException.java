package com.nortetix.io;

/**
 * A process ended with a nonzero exit status. Carries what it wrote to stderr; the message gives
 * the exit status.
 */
public class ProcessExecutionException extends Exception {
    private final String stderr;

    public ProcessExecutionException(byte[] stdout, String stderr, int exitStatus) {
        super("Process exited with status " + exitStatus + (stderr == null || stderr.trim().isEmpty() ? "" : ": " + stderr.trim()));
        this.stderr = stderr;
    }

    public String getStderr() {
        return stderr;
    }
}
