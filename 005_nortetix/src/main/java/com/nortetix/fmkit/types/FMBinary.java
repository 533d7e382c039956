package com.nortetix.fmkit.types;

import com.nortetix.fmkit.QuadChar;
import com.nortetix.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Container contents: a file's name and bytes, with the stream kind the host uses to show it
 * (an image kind for pictures, FILE for anything else).
 */
public class FMBinary extends FMData {
    public static final QuadChar FILE = new QuadChar("FILE");
    public static final QuadChar JPEG = new QuadChar("JPEG");
    public static final QuadChar PNG = new QuadChar("PNGf");
    public static final QuadChar GIF = new QuadChar("GIFf");

    private final String name;
    private final byte[] data;
    private final QuadChar streamType;

    public FMBinary(String name, byte[] data, QuadChar streamType) {
        this.name = name;
        this.data = data;
        this.streamType = streamType;
    }

    public static FMBinary fmBinaryForFile(File file) throws IOException {
        String lower = file.getName().toLowerCase(Locale.ROOT);
        QuadChar type = FILE;
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            type = JPEG;
        } else if (lower.endsWith(".png")) {
            type = PNG;
        } else if (lower.endsWith(".gif")) {
            type = GIF;
        }
        return new FMBinary(file.getName(), IOUtils.fileAsBytes(file), type);
    }

    public String getName() {
        return name;
    }

    public byte[] getData() {
        return data;
    }

    public QuadChar getStreamType() {
        return streamType;
    }

    /**
     * The host shows container contents as text by their file name.
     */
    @Override
    public String getAsText() {
        return name;
    }
}
