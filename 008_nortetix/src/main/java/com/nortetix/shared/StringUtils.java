package com.nortetix.shared;

import org.jetbrains.annotations.Nullable;

import java.util.Locale;

/**
 * String helpers.
 */
public class StringUtils {

    /** True for null and "". */
    public static boolean isEmpty(@Nullable String s) {
        return isEmpty(s, false);
    }

    /** True for null and "", and with trim also for text of only whitespace. */
    public static boolean isEmpty(@Nullable String s, boolean trim) {
        return s == null || (trim ? s.trim() : s).isEmpty();
    }

    /**
     * The text before the first occurrence of marker, or the whole text if marker does not occur.
     */
    public static String textBefore(String text, String marker, boolean caseSensitive) {
        int index = caseSensitive ? text.indexOf(marker) : text.toLowerCase(Locale.ROOT).indexOf(marker.toLowerCase(Locale.ROOT));
        return index == -1 ? text : text.substring(0, index);
    }
}
