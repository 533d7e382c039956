/*
 * Accepts drags that offer a file list or a java.net.URL and hands the dropped data to a
 * FileUploadListener, with enter and exit callbacks for highlighting. A file list is preferred
 * when both flavors are offered. The listener's dragExited runs both when the drag leaves and
 * after every drop, so the highlight is cleared either way.
 */
package com.nortetix.supercontainer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.io.IOException;
import java.net.URL;
import java.util.List;

/**
 * DropTargetListener that passes dropped files or URLs on to a FileUploadListener.
 */
public class UploadDropTargetListener extends DropTargetAdapter {
    private final FileUploadListener listener;

    public UploadDropTargetListener(FileUploadListener listener) {
        this.listener = listener;
    }

    public synchronized void dragEnter(DropTargetDragEvent dtde) {
        // Drags with neither flavor are rejected and never trigger the highlight callback.
        if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor) || dtde.isDataFlavorSupported(URL_FLAVOR)) {
            dtde.acceptDrag(DnDConstants.ACTION_COPY);
            listener.dragEntered();
        } else {
            dtde.rejectDrag();
        }
    }

    public void dragExit(DropTargetEvent dte) {
        listener.dragExited();
    }

    public synchronized void dragOver(DropTargetDragEvent dtde) {
        super.dragOver(dtde);
    }

    public synchronized void drop(DropTargetDropEvent dtde) {
        try {
            if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                dtde.acceptDrop(DnDConstants.ACTION_COPY);
                // The data is read and handed to the listener before dropComplete(true) is
                // signalled.
                List fileList = (List) dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                listener.uploadFiles(fileList);
                dtde.dropComplete(true);
            } else if (dtde.isDataFlavorSupported(URL_FLAVOR)) {
                dtde.acceptDrop(DnDConstants.ACTION_COPY);
                URL draggedUrl = (URL) dtde.getTransferable().getTransferData(URL_FLAVOR);
                listener.uploadURL(draggedUrl);
                dtde.dropComplete(true);
            } else {
                // Neither supported flavor is present, so the drop is refused and reported as
                // failed.
                dtde.rejectDrop();
                dtde.dropComplete(false);
            }
        } catch (UnsupportedFlavorException e) {
            // The flavor is checked before it is read, so these are wrapped as unchecked
            // exceptions.
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // Runs even when reading the data throws, so the highlight never stays on.
            listener.dragExited();
        }
    }

    private static final DataFlavor URL_FLAVOR;

    static {
        try {
            // Describes a java.net.URL object passed within the JVM; because the class always
            // exists, the catch below is not expected to run.
            URL_FLAVOR = new DataFlavor("application/x-java-url; class=java.net.URL");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
