package com.nortetix.security;

/**
 * A password was given to a login prompt, such as sudo's, and was not accepted.
 */
public class LoginFailedException extends Exception {
    public LoginFailedException(String message) {
        super(message);
    }
}
