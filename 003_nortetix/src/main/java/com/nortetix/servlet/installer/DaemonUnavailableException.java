package com.nortetix.servlet.installer;

/**
 * Raised when the daemon cannot be used.
 */
class DaemonUnavailableException extends InstallerAbortException {

    /** What went wrong, because the guidance differs. */
    enum Reason {
        /** No daemon is installed. */
        NOT_INSTALLED,
        /** The daemon is installed but not running. */
        NOT_STARTED,
        /** The daemon is too old. */
        TOO_OLD
    }

    /**
     * Set by both constructors; the message text alone does not tell callers which case they are
     * in.
     */
    final Reason reason;

    DaemonUnavailableException(Reason reason, String message) {
        super(message);
        this.reason = reason;
    }

    DaemonUnavailableException(Reason reason, String message, Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }
}
