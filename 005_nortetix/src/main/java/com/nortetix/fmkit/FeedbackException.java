package com.nortetix.fmkit;

/**
 * An error meant for the user: when a plug-in function throws it, its message alone becomes the
 * last error text.
 */
public class FeedbackException extends Exception {
    public FeedbackException(String message) {
        super(message);
    }
}
