package com.nortetix.windows;

import java.io.IOException;

/**
 * The registry could not be written, for lack of rights or because there is no registry tool.
 */
public class WindowsRegistryAccessException extends IOException {
    public WindowsRegistryAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
