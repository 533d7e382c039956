/*
 * Holds a username and password that cannot change after construction and can be serialized.
 */
package com.nortetix.data;

import java.io.Serializable;

/**
 * A username and password.
 */
public class Credentials implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String username;
    private final String password;

    public Credentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Shows only the username, keeping the password out of logs and messages built from this
     * string.
     */
    @Override
    public String toString() {
        return "Credentials[" + username + "]";
    }
}
