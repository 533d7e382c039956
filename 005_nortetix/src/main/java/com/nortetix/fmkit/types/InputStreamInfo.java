package com.nortetix.fmkit.types;

import java.io.InputStream;

/**
 * A stream of data with the file name it goes by and its length in bytes.
 */
public class InputStreamInfo {
    private String name;
    private final long length;
    private final InputStream stream;

    public InputStreamInfo(String name, long length, InputStream stream) {
        this.name = name;
        this.length = length;
        this.stream = stream;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getLength() {
        return length;
    }

    public InputStream getStream() {
        return stream;
    }
}
