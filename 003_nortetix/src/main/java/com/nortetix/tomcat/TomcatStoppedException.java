package com.nortetix.tomcat;

/**
 * Report that the tomcat service does not appear to be running
 */
public final class TomcatStoppedException extends Exception {
    private static final long serialVersionUID = -5831715727707780409L;

    /**
     * Raised when the manager URL refuses the connection.
     */
    public TomcatStoppedException(String s) {
        super(s);
    }
}
