/*
 * Converts between byte counts and short human-readable sizes in steps of 1024. format divides the
 * value by 1024 until it falls below 1024 or reaches TB, printing plain bytes as a whole number
 * and larger units with at most one decimal. parseObject reads a leading run of digits and dots
 * from the trimmed text, then picks a multiplier from the first letter of what follows. A single
 * shared instance is handed out by getInstance.
 */
package com.nortetix.format;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Formats a byte count for people ("512 bytes", "1.5 KB", "2 MB", "3.2 GB") and parses such text,
 * or a plain number of bytes, back to a Long. A kilobyte is 1024 bytes.
 */
public class ByteLengthFormat extends Format {
    private static final String[] UNITS = {"bytes", "KB", "MB", "GB", "TB"};
    private static final ByteLengthFormat instance = new ByteLengthFormat();

    public static ByteLengthFormat getInstance() {
        return instance;
    }

    @Override
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
        double value = ((Number) obj).doubleValue();
        int unit = 0;
        // Stops at the last unit, so 5000 TB still prints as "5000 TB"; the magnitude is tested,
        // so negative counts scale too. Example: 1536 is divided once to 1.5, unit 1, giving "1.5
        // KB".
        while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Bytes are cut to a whole number, so 512.0 prints "512"; other units use "0.#", so 1.5
        // stays "1.5" and 2.0 prints "2".
        String number = unit == 0 ? String.valueOf((long) value) : new DecimalFormat("0.#").format(value);
        return toAppendTo.append(number).append(' ').append(UNITS[unit]);
    }

    /** Parses "2000000", "500 KB", "1.5MB", "2 g" and the like; returns null if the text is not a size. */
    @Override
    public Object parseObject(String source, ParsePosition pos) {
        // A null position is allowed and starts reading at index 0.
        if (pos == null) {
            pos = new ParsePosition(0);
        }
        String text = source.substring(pos.getIndex());
        String trimmed = text.trim();
        int numberEnd = 0;
        // Only digits and dots are taken, so a sign or an exponent ends the number; a run such as
        // "1.2.3" reaches parseDouble and is rejected there.
        while (numberEnd < trimmed.length() && (Character.isDigit(trimmed.charAt(numberEnd)) || trimmed.charAt(numberEnd) == '.')) {
            numberEnd++;
        }
        if (numberEnd == 0) {
            pos.setErrorIndex(pos.getIndex());
            return null;
        }
        double number;
        try {
            number = Double.parseDouble(trimmed.substring(0, numberEnd));
        } catch (NumberFormatException e) {
            pos.setErrorIndex(pos.getIndex());
            return null;
        }
        // Only the first letter of the rest decides the unit, in any case: "MB", "m" and "megs"
        // all mean 1024², and nothing after the number means bytes.
        String unit = trimmed.substring(numberEnd).trim().toLowerCase(Locale.ROOT);
        long multiplier;
        if (unit.isEmpty() || unit.startsWith("b")) {
            multiplier = 1;
        } else if (unit.startsWith("k")) {
            multiplier = 1024L;
        } else if (unit.startsWith("m")) {
            multiplier = 1024L * 1024;
        } else if (unit.startsWith("g")) {
            multiplier = 1024L * 1024 * 1024;
        } else if (unit.startsWith("t")) {
            multiplier = 1024L * 1024 * 1024 * 1024;
        } else {
            pos.setErrorIndex(pos.getIndex() + numberEnd);
            return null;
        }
        // The whole remaining text counts as consumed, which Format.parseObject(String) needs to
        // accept the result; rounding turns "1.5MB" into 1572864.
        pos.setIndex(source.length());
        return Math.round(number * multiplier);
    }
}
