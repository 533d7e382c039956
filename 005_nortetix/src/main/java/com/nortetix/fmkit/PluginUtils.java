package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMBinary;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.InputStreamInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Conversions between the host's values and Java's: paths, flags and data.
 */
public class PluginUtils {
    /** file:, filemac:, filewin:, filelinux: and the image and movie forms of these */
    private static final Pattern PATH_PREFIX = Pattern.compile("^(?:file|image|movie)(mac|win|linux)?:", Pattern.CASE_INSENSITIVE);
    private static final Pattern WINDOWS_DRIVE = Pattern.compile("^/[A-Za-z]:.*");

    /**
     * Turns a host path ("filemac:/Volume/folder/file", "filewin:/C:/folder/file",
     * "filelinux:/folder/file", "file:..." or a plain path) into a file.
     * @return null for null or empty text
     */
    public static File fileForFMPath(String path) {
        if (path == null || path.trim().length() == 0) {
            return null;
        }
        path = path.trim();
        String kind = null;
        Matcher m = PATH_PREFIX.matcher(path);
        if (m.find()) {
            kind = m.group(1) == null ? null : m.group(1).toLowerCase(Locale.ROOT);
            path = path.substring(m.end());
        }
        if ("win".equals(kind)) {
            if (WINDOWS_DRIVE.matcher(path).matches()) {
                path = path.substring(1);
            }
            return new File(path.replace('/', File.separatorChar));
        }
        if ("mac".equals(kind) && path.startsWith("/")) {
            // the first part is the volume name; the start-up volume is mounted at /
            int slash = path.indexOf('/', 1);
            String volume = slash == -1 ? path.substring(1) : path.substring(1, slash);
            String rest = slash == -1 ? "/" : path.substring(slash);
            File mounted = new File("/Volumes", volume);
            return mounted.isDirectory() ? new File(mounted, rest) : new File(rest);
        }
        return new File(path);
    }

    /**
     * Reads "key=value" texts into properties, keeping the keys' case. A text without '=' becomes a
     * key with an empty value.
     */
    public static Properties convertKeyValuesToMap(String[] keyValues) {
        Properties result = new Properties();
        if (keyValues == null) {
            return result;
        }
        for (String each : keyValues) {
            if (each == null || each.trim().length() == 0) {
                continue;
            }
            int eq = each.indexOf('=');
            if (eq == -1) {
                result.setProperty(each.trim(), "");
            } else {
                result.setProperty(each.substring(0, eq).trim(), each.substring(eq + 1).trim());
            }
        }
        return result;
    }

    /**
     * @return true for "true", "yes" or a number other than zero, in any case
     */
    public static boolean booleanForString(String value) {
        if (value == null) {
            return false;
        }
        value = value.trim().toLowerCase(Locale.ROOT);
        if (value.equals("true") || value.equals("yes")) {
            return true;
        }
        try {
            return new BigDecimal(value).signum() != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Removes the entries whose value is empty text.
     */
    public static void clearZeroLengthStrings(Map<?, ?> map) {
        for (Iterator<? extends Map.Entry<?, ?>> it = map.entrySet().iterator(); it.hasNext();) {
            Object value = it.next().getValue();
            if (value instanceof String && ((String) value).length() == 0) {
                it.remove();
            }
        }
    }

    /**
     * The stream behind the data: container contents, or the file a text path names. A relative
     * path is read from the folder the context names, when it is a folder.
     * @throws DirectoryInsteadOfFileException if the path names a folder
     */
    public static InputStreamInfo getInputStreamInfo(FMData data, Object context) throws IOException {
        if (data instanceof FMBinary) {
            FMBinary binary = (FMBinary) data;
            return new InputStreamInfo(binary.getName(), binary.getData().length, new ByteArrayInputStream(binary.getData()));
        }
        File file = fileForFMPath(data.getAsText());
        if (file == null) {
            throw new FileNotFoundException("The data is empty; give container data or the path of a file");
        }
        if (!file.isAbsolute() && context instanceof File && ((File) context).isDirectory()) {
            file = new File((File) context, file.getPath());
        }
        if (file.isDirectory()) {
            throw new DirectoryInsteadOfFileException(file);
        }
        return new InputStreamInfo(file.getName(), file.length(), new FileInputStream(file));
    }
}
