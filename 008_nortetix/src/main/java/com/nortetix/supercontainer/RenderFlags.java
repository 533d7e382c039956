/*
 * Plain mutable holder of display and permission options. FileViewPanel reads them on each check
 * instead of copying them, so a change takes effect at its next refresh or action.
 */
package com.nortetix.supercontainer;

import java.awt.Color;

/**
 * Various rendering flags.
 */
public class RenderFlags {
    public boolean listView = false;
    public boolean showDelete;
    public boolean noDelete = false;
    public boolean alwaysUpload = false;
    public boolean readOnly = false;
    public boolean noLink = false;
    public boolean imageOnly = false;
    public boolean noPreview = false;
    public boolean info = false;
    public boolean title = false;
    public boolean noTitle = false;
    public Integer fixedWidth = null;
    public Integer fixedHeight = null;
    public Integer page = null;
    public boolean noUpload = false;
    /**
     * When null, FileViewPanel falls back to white after a drag ends.
     */
    public Color backgroundColor;
    public boolean zoom;
    public boolean disableUpload = false;
}
