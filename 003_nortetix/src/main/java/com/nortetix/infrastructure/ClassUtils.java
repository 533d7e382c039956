package com.nortetix.infrastructure;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class loading diagnostics.
 */
public class ClassUtils {

  /** Lists each class loader from the given one up to the root, with the class path entries of each. */
  public static String dumpAllClassPaths(ClassLoader loader) {
    StringBuilder result = new StringBuilder("Class paths:\n");
    for (ClassLoader each = loader; each != null; each = each.getParent()) {
      result.append("  ").append(each).append('\n');
      if (each instanceof URLClassLoader) {
        for (URL url : ((URLClassLoader) each).getURLs()) {
          result.append("    ").append(url).append('\n');
        }
      }
    }
    if (loader == ClassLoader.getSystemClassLoader() || loader == null || !(loader instanceof URLClassLoader)) {
      for (String entry : System.getProperty("java.class.path", "").split(java.io.File.pathSeparator)) {
        result.append("    ").append(entry).append('\n');
      }
    }
    return result.toString();
  }
}
