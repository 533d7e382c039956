package com.nortetix.windows;

import java.io.IOException;

/**
 * The registry has no such key or value.
 */
public class NoSuchRegistryEntryException extends IOException {
    public NoSuchRegistryEntryException(String message) {
        super(message);
    }
}
