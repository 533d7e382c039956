package com.nortetix.shared;

import java.io.IOException;

/**
 * A browser or helper program could not be launched to open a file or address.
 */
public class IEProcessLaunchException extends IOException {
    public IEProcessLaunchException(String message) {
        super(message);
    }
}
