package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Stand-in for Windows' Swing look and feel, which only Windows builds of the JDK carry. The
 * installer and uninstaller windows set it by name on every system but a Mac; with this class they
 * open in the Metal look and feel instead.
 */
public class WindowsLookAndFeel extends MetalLookAndFeel {
}
