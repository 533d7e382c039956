package com.nortetix.shared;

import org.jetbrains.annotations.Nullable;

/**
 * Null-safe comparisons.
 */
public class Bool {

    /** True if both are null or both are equal. */
    public static boolean equals(@Nullable Object a, @Nullable Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
