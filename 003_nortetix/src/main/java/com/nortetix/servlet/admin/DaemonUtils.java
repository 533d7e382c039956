package com.nortetix.servlet.admin;

import com.nortetix.infrastructure.Platform;

import java.io.File;

/**
 * Utilities for managing or querying daemons.
 */
public class DaemonUtils {

  /**
   * Registry key path under HKEY_LOCAL_MACHINE, written in reg.exe notation.
   */
  public static final String SERVICE_REGISTRY_LOCATION = "HKLM\\SOFTWARE\\360Works\\MirrorSync";

  /**
   * Gets the default 360Works directory for the current platform. Does not return null, and does <i>not</i> create any directories.
   */
  public static File getDefault360DirForPlatform() {
    // Any Platform value other than mac, windows or linux throws.
    switch(Platform.current) {
      case mac:
        return DaemonUtils.getMac360dir();
      case windows:
        return DaemonUtils.getWindows360dir();
      case linux:
        return DaemonUtils.getLinux360dir();
      default:
        throw new UnsupportedOperationException("unsupported platform");
    }
  }

  /**
   * Gets the default path on OS X.
   */
  private static File getMac360dir() {
    return new File("/Library/360Works");
  }

  /**
   * Gets the default path on Linux.
   */
  private static File getLinux360dir() {
    return new File("/var/lib/360works");
  }

  /**
   * Gets the default path on Windows.
   */
  private static File getWindows360dir() {
    // ignore the environment variables if running under WOW64, so we use "C:\Program Files" not
    // "C:\Program Files (x86)".

    String programFiles = System.getenv("PROGRAMW6432"); // doesn't exist in 32-bit VM on 32-bit machine

    if(programFiles == null) {
      programFiles = System.getenv("PROGRAMFILES");
    }
    // Falls back to "C:\Program Files" when neither variable is set, or when the value points at
    // the x86 folder.
    if((programFiles == null) || programFiles.contains("(x86)")) {
      //noinspection SpellCheckingInspection
      programFiles = "C:\\Program Files";
    }

    // e.g. PROGRAMW6432 = "C:\Program Files" gives "C:\Program Files\360Works".
    return new File(programFiles + "\\360Works");
  }
}
