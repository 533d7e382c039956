package com.nortetix.servlet.installer;

/**
 * The installer cannot go on; the message says why, for the user.
 */
public class InstallerAbortException extends Exception {
    public InstallerAbortException(String message) {
        super(message);
    }

    public InstallerAbortException(String message, Throwable cause) {
        super(message, cause);
    }
}
