package com.nortetix.infrastructure;

import java.util.Map;
import java.util.TreeMap;

/**
 * Describes the machine and Java runtime for log files and problem reports.
 */
public class LogUtils {

  public static String getSystemInfo() {
    return getSystemInfo(true, true, true);
  }

  /**
   * @param includeAllProperties every Java system property, not only the main ones
   * @param includeMemory the heap sizes and processor count
   * @param includeEnvironment the process's environment variables
   */
  public static String getSystemInfo(boolean includeAllProperties, boolean includeMemory, boolean includeEnvironment) {
    StringBuilder result = new StringBuilder("System info:\n");
    String[] mainProperties = {"os.name", "os.version", "os.arch", "java.version", "java.vendor", "java.home", "user.name", "user.dir", "file.encoding"};
    for (String key : mainProperties) {
      result.append("  ").append(key).append(": ").append(System.getProperty(key)).append('\n');
    }
    if (includeAllProperties) {
      for (Map.Entry<Object, Object> entry : new TreeMap<>(System.getProperties()).entrySet()) {
        result.append("  ").append(entry.getKey()).append(": ").append(entry.getValue()).append('\n');
      }
    }
    if (includeMemory) {
      Runtime runtime = Runtime.getRuntime();
      result.append("  processors: ").append(runtime.availableProcessors()).append('\n');
      result.append("  max memory: ").append(runtime.maxMemory() / (1024 * 1024)).append(" MB\n");
      result.append("  total memory: ").append(runtime.totalMemory() / (1024 * 1024)).append(" MB\n");
      result.append("  free memory: ").append(runtime.freeMemory() / (1024 * 1024)).append(" MB\n");
    }
    if (includeEnvironment) {
      for (Map.Entry<String, String> entry : new TreeMap<>(System.getenv()).entrySet()) {
        result.append("  env ").append(entry.getKey()).append(": ").append(entry.getValue()).append('\n');
      }
    }
    return result.toString();
  }
}
