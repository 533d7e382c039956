package com.nortetix.fmkit;

/**
 * A four-character code, such as a plug-in's id that the host uses to tell its plug-ins apart, or
 * the kind of a container stream.
 */
public final class QuadChar {
    private final String code;

    public QuadChar(String code) {
        if (code == null || code.length() != 4) {
            throw new IllegalArgumentException("A QuadChar has exactly four characters: " + code);
        }
        this.code = code;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QuadChar && ((QuadChar) o).code.equals(code);
    }

    @Override
    public int hashCode() {
        return code.hashCode();
    }

    @Override
    public String toString() {
        return code;
    }
}
