package com.nortetix.fmkit;

import java.io.File;
import java.io.IOException;

/**
 * Thrown where a file was expected but the data given points at a folder.
 */
public class DirectoryInsteadOfFileException extends IOException {
    private final File file;

    public DirectoryInsteadOfFileException(File file) {
        super(file.getAbsolutePath() + " is a directory, not a file");
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
