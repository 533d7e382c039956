package com.nortetix.shared;

import javax.swing.JOptionPane;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reporting of exceptions to the log and the user.
 */
public class ExceptionUtils {
    private static final Logger log = Logger.getLogger(ExceptionUtils.class.getName());

    /** Logs the exception and, where there is a display, shows the message in an error dialog. */
    public static void reportAndLogException(Level level, Component parent, String message, Throwable t) {
        log.log(level, message, t);
        if (!GraphicsEnvironment.isHeadless()) {
            JOptionPane.showMessageDialog(parent, message == null ? String.valueOf(t) : message, "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
}
