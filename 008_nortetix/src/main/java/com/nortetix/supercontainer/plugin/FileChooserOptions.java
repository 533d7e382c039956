/*
 * Carries the settings for a file-chooser dialog: starting directory, title, selection mode and
 * whether a native dialog is preferred. It is a mutable holder whose values are read through
 * getters, and toString prints every field for logging.
 */
package com.nortetix.supercontainer.plugin;

import java.io.File;

public final class FileChooserOptions
{
    private File initialDir;
    private String title;
    private int fileSelectionMode;
    /**
     * Defaults to true, so both constructors prefer the native dialog until setUseNative(false) is
     * called.
     */
    private boolean useNative = true;

    public FileChooserOptions()
    {
    }

    /**
     * Stores fileSelectionMode as given, with no range check; the no-arg constructor leaves it 0
     * and the other fields null.
     */
    public FileChooserOptions(File initialDir, int fileSelectionMode, String title)
    {
        this.initialDir = initialDir;
        this.title = title;
        this.fileSelectionMode = fileSelectionMode;
    }

    public File getInitialDir()
    {
        return initialDir;
    }

    public void setInitialDir(File initialDir)
    {
        this.initialDir = initialDir;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public int getFileSelectionMode()
    {
        return fileSelectionMode;
    }

    public void setFileSelectionMode(int fileSelectionMode)
    {
        this.fileSelectionMode = fileSelectionMode;
    }

    public boolean isUseNative()
    {
        return useNative;
    }

    public void setUseNative(boolean useNative)
    {
        this.useNative = useNative;
    }

    @Override
    public String toString()
    {
        // Prints all four fields; a null directory or title appears as "null".
        return "FileChooserOptions{" +
                "fileSelectionMode=" + fileSelectionMode +
                ", initialDir=" + initialDir +
                ", title='" + title + '\'' +
                ", useNative=" + useNative +
                '}';
    }
}
