/*
 * Picks the running operating system once, from the os.name property.
 */
package com.nortetix.infrastructure;

import java.util.Locale;

/**
 * The operating system this program runs on.
 */
public enum Platform {
  mac, windows, linux;

  public static final Platform current = forOsName(System.getProperty("os.name", ""));

  /**
   * Matching ignores case: "Mac OS X" gives mac, "Windows 10" gives windows, and anything else,
   * including a missing property, gives linux.
   */
  static Platform forOsName(String osName) {
    String name = osName.toLowerCase(Locale.ROOT);
    if (name.startsWith("mac") || name.contains("darwin")) {
      return mac;
    }
    if (name.startsWith("windows")) {
      return windows;
    }
    return linux;
  }

  public static boolean isMac() {
    return current == mac;
  }

  public static boolean isWin() {
    return current == windows;
  }

  public static boolean isLin() {
    return current == linux;
  }
}
