package com.nortetix.exception;

/**
 * The user canceled an operation that was asking for input or running on their behalf.
 */
public class UserCanceledException extends Exception {
    public UserCanceledException() {
        super("Canceled by user");
    }

    public UserCanceledException(String message) {
        super(message);
    }
}
