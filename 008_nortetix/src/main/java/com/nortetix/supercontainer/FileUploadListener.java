package com.nortetix.supercontainer;

import java.net.URL;
import java.util.List;

/**
 * Receives files or URLs to upload, plus drag enter/exit notifications.
 */
public interface FileUploadListener {
    void uploadFiles(List localFiles);

    void uploadURL(URL url);

    /**
     * Notifies this listener that a drag action has entered into an owned
     * component.
     */
    void dragEntered();

    /** Notifies this listener that a drag action has left an owned component */
    void dragExited();
}
