package com.nortetix.windows;

import com.nortetix.exception.CanceledException;
import com.nortetix.io.ProcessExecutionException;
import com.nortetix.io.ProcessUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes string values in the Windows registry through Windows' own reg.exe.
 */
public class WindowsRegistry {

    /**
     * @param key a key such as HKLM\SOFTWARE\Vendor\Product
     * @param name the name of a value under that key
     * @return the value's data
     * @throws NoSuchRegistryEntryException if the key or value does not exist, also on a system
     *         without a registry, where reg.exe cannot be run
     * @throws IOException if interrupted while reading
     */
    public static String readRegistry(String key, String name) throws IOException {
        String output;
        try {
            output = new String(ProcessUtils.doShellCommand(new String[] {"reg", "query", key, "/v", name}, null, null), StandardCharsets.UTF_8);
        } catch (ProcessExecutionException e) {
            throw new NoSuchRegistryEntryException("Could not find registry entry " + key + "\\" + name + ": " + e.getStderr().trim());
        } catch (CanceledException e) {
            throw new IOException("Interrupted while reading the registry", e);
        } catch (IOException e) {
            throw new NoSuchRegistryEntryException("Could not find registry entry " + key + "\\" + name + ": there is no registry here (" + e.getMessage() + ")");
        }
        // Lines look like: "    InstallLocation    REG_SZ    C:\Program Files\Product"
        for (String line : output.split("\r?\n")) {
            String[] fields = line.trim().split("\\s{2,}|\t", 3);
            if (fields.length == 3 && fields[0].equalsIgnoreCase(name) && fields[1].startsWith("REG_")) {
                return fields[2];
            }
        }
        throw new NoSuchRegistryEntryException("Could not find registry entry " + key + "\\" + name);
    }

    /** Stores a string value, creating the key as needed. */
    public static void writeRegistry(String key, String name, String value) throws WindowsRegistryAccessException {
        try {
            ProcessUtils.doShellCommand(new String[] {"reg", "add", key, "/v", name, "/t", "REG_SZ", "/d", value, "/f"}, null, null);
        } catch (ProcessExecutionException e) {
            throw new WindowsRegistryAccessException("Could not write registry entry " + key + "\\" + name + ": " + e.getStderr().trim(), e);
        } catch (IOException | CanceledException e) {
            throw new WindowsRegistryAccessException("Could not write registry entry " + key + "\\" + name, e);
        }
    }
}
