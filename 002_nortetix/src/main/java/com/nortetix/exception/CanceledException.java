package com.nortetix.exception;

/**
 * An operation was canceled, by the user or by an interrupt of the thread running it.
 */
public class CanceledException extends UserCanceledException {
    public CanceledException() {
        super();
    }

    public CanceledException(String message) {
        super(message);
    }
}
