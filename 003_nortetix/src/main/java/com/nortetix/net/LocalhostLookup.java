package com.nortetix.net;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The name other machines can use to reach this one.
 */
public class LocalhostLookup {
    private static final Logger log = Logger.getLogger(LocalhostLookup.class.getName());

    /** This machine's host name, or "localhost" if it cannot be looked up. */
    public static String getLocalhostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            log.log(Level.WARNING, "Could not look up the local host name", e);
            return "localhost";
        }
    }
}
