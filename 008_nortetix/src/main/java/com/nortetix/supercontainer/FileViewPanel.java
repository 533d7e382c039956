/*
 * Shows one server-side file resource as a preview panel with upload and delete buttons and a
 * right-click menu, and passes user actions to the model. The constructor decodes the path and
 * builds the UI, then loads resource info from the supplied object or from the server. Each
 * refresh resets fileInfo and resourceExists, which drive every enable and visibility predicate.
 * Uploads arrive from the file chooser or from drops through the FileUploadListener, and all pass
 * through doUpload, which applies the RenderFlags checks before calling the model. Each successful
 * upload or delete ends with another refresh, and the popup menu is rebuilt from the same
 * predicates each time it is shown.
 */
package com.nortetix.supercontainer;

import com.nortetix.shared.IEProcessLaunchException;
import com.nortetix.shared.LaunchBrowser;
import com.nortetix.supercontainer.plugin.DownloadParameters;
import com.nortetix.supercontainer.plugin.IOExceptionWithHttpCode;
import com.nortetix.supercontainer.plugin.MetadataFlags;
import com.nortetix.supercontainer.plugin.NoUploadException;
import com.nortetix.supercontainer.plugin.SCPluginModel;
import com.nortetix.supercontainer.plugin.SCPluginModelPrefs;
import com.nortetix.supercontainer.plugin.SCResourceInfo;
import com.nortetix.supercontainer.plugin.UnlicensedException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TooManyListenersException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;

class FileViewPanel extends JPanel {

    private SCPluginModel model;

    private static final Logger log = Logger.getLogger(FileViewPanel.class.getName());
    /**
     * Server path of the resource, stored URL-decoded; this decoded form is what every model call
     * and the preview panel receive.
     */
    private String path;
    /**
     * Used only when opening the resource in a browser window.
     */
    private URL rawUrl;
    private FilePreviewPanel previewPanel;
    private RenderFlags renderFlags;
    /**
     * Changed only by refreshFromServer(SCResourceInfo), where it becomes true exactly when the
     * info is non-null.
     */
    private boolean resourceExists;
    public ActionListener uploadListener;
    /**
     * Null when no resource exists at the path or when the server lookup failed.
     */
    private SCResourceInfo fileInfo;
    /**
     * Computed once at class load by a case-insensitive search for "mac" in the os.name property.
     */
    public static final boolean IS_MAC = (System.getProperty("os.name")).toLowerCase().contains("mac");

    /** Creates new form FileViewPanel */
    FileViewPanel(SCPluginModel model, SCResourceInfo info, String path, URL rawUrl, RenderFlags flags)
            throws UnsupportedEncodingException {
        this.model = model;
        fileInfo = info;
        // URLDecoder turns both "%20" and '+' into spaces, so "my%20file+a" is stored as "my file
        // a".
        this.path = URLDecoder.decode(path, "UTF-8");
        this.rawUrl = rawUrl;
        renderFlags = flags;
        // initComponents reads renderFlags and fileInfo and triggers the first refresh, so both
        // must be assigned before this call.
        initComponents();
        setDoubleBuffered(false);
        // Applied after initComponents so the configured colour replaces the white that
        // initComponents sets.
        if (flags.backgroundColor != null) {
            setBackground(flags.backgroundColor);
        }
    }

    private void openInDefaultApplicationActionPerformed() {
        // Any failure in downloading or launching is logged and shown in a dialog whose title
        // comes from the resource bundle.
        try {
            doDownloadAndOpen();
        } catch (Exception e1) {
            ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.supercontainer.applet");
            String msg = bundle.getString("failureDownloadingOrOpeningFile");
            log.log(Level.SEVERE, msg, e1);
            JOptionPane.showMessageDialog(this, e1.getLocalizedMessage(), msg, JOptionPane.ERROR_MESSAGE);
        }
    }

    private void openInBrowserActionPerformed() {
        try {
            // doLaunchInBrowser returns silently when linking is off or no resource exists, so the
            // only failure reported here is a launch error.
            doLaunchInBrowser();
        } catch (IEProcessLaunchException e1) {
            ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.supercontainer.applet");
            JOptionPane.showMessageDialog(this, e1.getLocalizedMessage(), bundle.getString("misc.warning"), JOptionPane.ERROR_MESSAGE);
        }
    }

    private void saveMenuItemActionPerformed() {
        // Without resource info there is no filename to suggest, so the save does nothing.
        if (fileInfo == null) {
            return;
        }
        ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.supercontainer.applet");
        String label = bundle.getString("FileViewPanel.saveFile");
        FileDialog fd = new FileDialog(JOptionPane.getFrameForComponent(this.getParent()), label, FileDialog.SAVE);
        fd.setFile(fileInfo.getFilename());
        fd.setVisible(true);
        // The dialog leaves either value null when the user cancels.
        if (fd.getDirectory() == null || fd.getFile() == null) {
            return;
        }

        try {
            // Writes to the chosen directory and name; the boolean arguments and the parent
            // component go to the model unchanged.
            model.download(path, new File(fd.getDirectory()), fd.getFile(), new DownloadParameters(), true, true, false, this.getParent());
        } catch (Exception e1) {
            String msg = bundle.getString("FileViewPanel.failureSavingFile");
            log.log(Level.SEVERE, msg, e1);
            JOptionPane.showMessageDialog(this, e1.getLocalizedMessage(), msg, JOptionPane.ERROR_MESSAGE);
        }
    }

    private JPanel buttonPanel;

    private JButton uploadButton;

    private JButton deleteButton;

    private JPopupMenu popupMenu1;
    private JMenuItem saveMenuItem;
    private JMenuItem openInDefaultApplication;
    private JMenuItem openInBrowser;
    private JMenuItem deleteMenuItem;
    private JMenuItem uploadMenuItem;
    private JMenuItem pasteMenuItem;

    /**
     * Builds every component and wires its listener, then performs the first refresh. The preview
     * panel must exist before that refresh, because the refresh hands the resource info to it.
     */
    private void initComponents() {
        // Create components:
        ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.supercontainer.applet");
        buttonPanel = new JPanel();
        uploadButton = new JButton();
        deleteButton = new JButton();
        popupMenu1 = new JPopupMenu();
        saveMenuItem = new JMenuItem();
        openInDefaultApplication = new JMenuItem();
        openInBrowser = new JMenuItem();
        deleteMenuItem = new JMenuItem();
        uploadMenuItem = new JMenuItem();
        pasteMenuItem = new JMenuItem();
        // The actions are created before the controls that share them, so a later setEnabled on
        // deleteAction updates the button, the menu item and the Delete key binding together.
        deleteAction = new DeleteAction();
        pasteAction = new PasteAction();

        this.setBackground(Color.white);

        //======== this ========
        setLayout(new BorderLayout());

        //======== buttonPanel ========
        buttonPanel.setOpaque(false);
        buttonPanel.setLayout(new FlowLayout());

        //---- uploadButton ----
        uploadButton.setText(bundle.getString("FileViewPanel.uploadButtonText"));
        uploadButton.setBackground(Color.white);
        buttonPanel.add(uploadButton);

        //---- deleteButton ----
        deleteButton.setBackground(Color.white);
        // setAction also takes the button's text from the action's NAME.
        deleteButton.setAction(deleteAction);
        buttonPanel.add(deleteButton);
        add(buttonPanel, BorderLayout.SOUTH);

        {
            // Popup menu:
            popupMenu1.setEnabled(false);

            saveMenuItem.setText(bundle.getString("FileViewPanel.saveMenuItem.text"));
            saveMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    saveMenuItemActionPerformed();
                }
            });
            popupMenu1.add(saveMenuItem);

            openInDefaultApplication.setText(bundle.getString("FileViewPanel.openInDefaultApplication.text"));
            openInDefaultApplication.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    openInDefaultApplicationActionPerformed();
                }
            });
            popupMenu1.add(openInDefaultApplication);

            openInBrowser.setText(bundle.getString("FileViewPanel.openInBrowser.text"));
            openInBrowser.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    openInBrowserActionPerformed();
                }
            });
            popupMenu1.add(openInBrowser);

            deleteMenuItem.setText(bundle.getString("FileViewPanel.deleteButtonText"));
            deleteMenuItem.setAction(deleteAction);
            popupMenu1.add(deleteMenuItem);

            uploadMenuItem.setText(bundle.getString("FileViewPanel.uploadMenuItem.text"));
            // The upload item gets its listener further down, and only when uploads are not
            // disabled.
            popupMenu1.add(uploadMenuItem);

            pasteMenuItem.setAction(pasteAction);
            pasteMenuItem.setText(bundle.getString("misc.paste"));
            popupMenu1.add(pasteMenuItem);

        }
        //======== my drop target handler ========
        FileUploadListener listener = new FileUploadListener() {
            // Called from the drop handler; the upload is queued with invokeLater so drop() can
            // call dropComplete before any confirmation dialog or upload starts.
            public void uploadFiles(List files) {
                log.info("Upload these files: " + files);
                // The raw list is cast element by element to File, which holds for the file-list
                // flavor that produces it.
                final File[] fileArray = (File[]) files.toArray(new File[files.size()]);
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        try {
                            doUpload(fileArray);
                        } catch (Exception e) {
                            showErrorMessage(e);
                        }
                    }
                });
            }

            // Also queued with invokeLater, for the same reason as file drops.
            public void uploadURL(final URL url) {
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        try {
                            doUpload(url);
                        } catch (Exception e) {
                            showErrorMessage(e);
                        }
                    }
                });
            }

            public void dragEntered() {
                // Highlights the panel while an accepted drag is over it.
                setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
                setBackground(Color.LIGHT_GRAY);
            }

            public void dragExited() {
                setBorder(null);
                // Restores the configured background, or white when none is set, matching the
                // constructor.
                setBackground(renderFlags.backgroundColor != null ? renderFlags.backgroundColor : Color.WHITE);
            }
        };
        // A fresh DropTarget has no listener yet, so the TooManyListenersException below is not
        // expected and is wrapped unchecked.
        setDropTarget(new DropTarget());
        try {
            this.getDropTarget().addDropTargetListener(new UploadDropTargetListener(listener));
        } catch (TooManyListenersException e) {
            throw new RuntimeException(e);
        }
        // Local-file upload listener:
        uploadListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Starts in the last-used directory and accepts files or directories; the result
                // is null when the user cancels.
                File f = model.chooseFile(FileViewPanel.this.getParent(), SCPluginModelPrefs.getLastDir(), JFileChooser.FILES_AND_DIRECTORIES, null);
                if (f != null) {
                    try {
                        doUpload(new File[]{f});
                    } catch (Exception e1) {
                        showErrorMessage(e1);
                    }
                }
            }
        };

        // With disableUpload set, the button and menu item get no listener at all; drops are
        // rejected later inside doUpload.
        if (!renderFlags.disableUpload) {
            uploadButton.addActionListener(uploadListener);
            uploadMenuItem.addActionListener(uploadListener);
        }

        // Delete and Backspace both trigger deleteAction while any component of the window has
        // focus; Swing skips a binding whose action is disabled.
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "Delete");
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "Delete");
        getActionMap().put("Delete", deleteAction);

        // The menu shortcut mask is Command on macOS and Ctrl elsewhere, so this maps the usual
        // paste shortcut.
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "Paste");
        pasteAction = new PasteAction();
        getActionMap().put("Paste", pasteAction);

        //======== previewPanel ========
        previewPanel = new FilePreviewPanel(model, path, listener, renderFlags);
        add(previewPanel);
        previewPanel.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                requestFocus();

                // The popup trigger is checked on both press and release because platforms differ
                // in which event carries it.
                if (e.isPopupTrigger()) {
                    showPopup(e);
                }

            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showPopup(e);
                }

            }

            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    if (e.isPopupTrigger()) {
                        // Show popup menu
                        showPopup(e);
                    } else if (e.getClickCount() == 2 && isDownloadable()) {
                        // Open file in default application
                        doDownloadAndOpen();
                    }
                } catch (Exception e1) {
                    ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.supercontainer.applet");
                    String label = bundle.getString("FileViewPanel.failureOpeningInBrowser");
                    log.log(Level.SEVERE, "Failure opening file in browser", e1);
                    // toString is shown, so the dialog includes the exception class as well as its
                    // message.
                    JOptionPane.showMessageDialog(FileViewPanel.this, e1.toString(), label, JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        // Refresh from server:
        if (fileInfo == null) {
            // We haven't been given the resource info, so get it from the server:
            refreshFromServer();
        } else {
            // We have the resource info, so use that:
            refreshFromServer(fileInfo);
        }
    }

    /**
     * Builds a new menu on each trigger from the current flags. With an existing resource and no
     * flags set, it lists save, open, open in browser and delete; paste and upload then appear
     * only if alwaysUpload is set.
     */
    private void showPopup(MouseEvent e) {
        JPopupMenu popup = new JPopupMenu();
        if (isDownloadable()) {
            popup.add(saveMenuItem);
        }
        if (isUploadEnabled()) { // Add the paste menu item only if an upload would be allowed.
            // A new item wraps the shared pasteAction each time, so the enabled state still comes
            // from that action.
            JMenuItem item = new JMenuItem(pasteAction);
            popup.add(item);
        }
        if (isDownloadable()) {
            popup.add(openInDefaultApplication);
        }
        if (isDownloadable()) {
            popup.add(openInBrowser);
        }
        if (isDeleteEnabled()) {
            popup.add(deleteMenuItem);
        }
        if (isUploadEnabled()) {
            popup.add(uploadMenuItem);
        }
        popup.show(previewPanel, e.getX(), e.getY());

    }

    private boolean isDownloadable() {
        // Also the condition for double-click opening.
        return resourceExists && !renderFlags.noLink;
    }

    private void showErrorMessage(Exception e1) {
        // Log it and show error message:
        log.log(Level.WARNING, e1.getLocalizedMessage(), e1);
        log.info("showErrorMessage with FileViewPanel.this");
        JOptionPane.showMessageDialog(FileViewPanel.this, e1.getLocalizedMessage(),
                null, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Updates the UI to reflect the latest contents of the file by asking the server for current information.
     */
    private void refreshFromServer() {
        try {
            // On failure, the UI is first reset to the "no resource" state so the panel stays
            // usable, then the path and error are shown to the user.
            refreshFromServer(model.getResourceInfo(path, new MetadataFlags()));
        } catch (Exception e) {
            String message = "Could not get resource info for path: " + path + ": " + e.toString();
            log.log(Level.WARNING, message, e);
            refreshFromServer(null);
            JOptionPane.showMessageDialog(this, message);
        }
    }

    /**
     * Updates the UI to reflect the latest contents of the file, based on the given fileInfo.
     *
     * @param info the resource info to use
     */
    private void refreshFromServer(SCResourceInfo info) {
        this.fileInfo = info;
        // resourceExists is set before any predicate below is evaluated, because each of them
        // reads it.
        this.resourceExists = info != null;
        deleteAction.setEnabled(isDeleteEnabled());
        deleteButton.setVisible(isDeleteVisible());
        uploadButton.setVisible(isUploadVisible());
        // The whole bar is hidden when neither button is visible, so it takes no space.
        buttonPanel.setVisible(deleteButton.isVisible() || uploadButton.isVisible());
        // The preview receives null when no resource exists.
        previewPanel.setResourceInfo(info);
    }

    private boolean isUploadVisible() {
        // imageOnly only hides the button; the upload menu item still follows isUploadEnabled.
        return isUploadEnabled() && !renderFlags.imageOnly;
    }

    /**
     * Returns true if upload should currently be enabled.
     *
     * @return true if enabled
     */
    private boolean isUploadEnabled() {
        // noUpload overrides everything else. Otherwise, with readOnly off, upload is allowed into
        // an empty slot, or over an existing file only if alwaysUpload is set. For example, an
        // existing resource with alwaysUpload=true and readOnly=false gives true.
        if (renderFlags.noUpload) {
            return false;
        }
        return !renderFlags.readOnly && (renderFlags.alwaysUpload || !resourceExists);
    }

    private boolean isDeleteVisible() {
        // All three conditions must hold; on booleans, & gives the same result as && but evaluates
        // every operand.
        return isDeleteEnabled() & !renderFlags.imageOnly & renderFlags.showDelete;
    }

    /**
     * Returns true if delete should currently be allowed.
     *
     * @return true if enabled
     */
    private boolean isDeleteEnabled() {
        // Requires an existing resource, so the delete action is disabled after each refresh that
        // finds nothing.
        return !renderFlags.noDelete && !renderFlags.readOnly && resourceExists;
    }

    /**
     * Returns true if the resource exists.
     *
     * @return exists
     */
    public boolean isResourceExists() {
        return resourceExists;
    }

    /**
     * Launches this file in a new browser window.
     */
    private void doLaunchInBrowser() throws IEProcessLaunchException {
        if (renderFlags.noLink) {
            return;
        }
        if (resourceExists) {
            log.info("Displaying file in browser: " + rawUrl);
            // Opens the raw URL itself, not a downloaded copy.
            new LaunchBrowser().launch(rawUrl.toExternalForm());
        }
    }

    private void doDownloadAndOpen() throws IOException, UnlicensedException {
        // With a null directory and name, the model chooses where to put the download; the
        // returned file is then passed to LaunchBrowser.launch.
        File tempFile = model.download(path, null, null, new DownloadParameters(), true, true, false, this.getParent());
        new LaunchBrowser().launch(tempFile);
    }

    private DeleteAction deleteAction;
    private PasteAction pasteAction;


    private class DeleteAction extends AbstractAction {

        private DeleteAction() {
            ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.supercontainer.applet");
            // NAME supplies the text of both the delete button and the delete menu item.
            putValue(AbstractAction.NAME, bundle.getString("FileViewPanel.deleteButtonText"));
        }

        public void actionPerformed(ActionEvent ev) {
            try {
                doDelete();
            } catch (Exception e1) {
                // Errors from doDelete, including its IllegalStateException, are shown as dialogs
                // rather than propagated.
                showErrorMessage(e1);
            }
        }
    }

    /**
     * Prompts the user to confirm the deletion of the file.  If so, deletes the file and then refreshes component from server.
     */
    private void doDelete() throws IOException, UnlicensedException {
        ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.supercontainer.applet");

        // The flags are checked again here, separately from the action's enabled state.
        if (renderFlags.noDelete || renderFlags.readOnly) {
            throw new IllegalStateException("You are not allowed to delete this item.");
        }

        // Cancelling or closing the dialog leaves the resource untouched.
        if (JOptionPane.showConfirmDialog(this, bundle.getString("FileViewPanel.confirmDeleteMessage"),
                bundle.getString("FileViewPanel.confirmDeleteTitle"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
            return;
        }

        model.delete(path);
        // After a delete, the UI is reset to "no resource" without asking the server again.
        refreshFromServer(null);
    }

    private void doUpload(URL url) throws IOException, UnlicensedException {
        // checkWriteable runs first, so a read-only or no-upload error takes precedence over the
        // disableUpload error.
        checkWriteable();
        if (renderFlags.disableUpload) {
            throw new NoUploadException("UPLOAD NOT ALLOWED FOR THIS FOLDER PATH");
        }

        // Check if overwriting existing file:
        if (resourceExists) {
            if (!confirmOverwrite()) {
                return;
            }
        }

        // Upload the file referred to by the given URL.
        URLConnection conn = url.openConnection();
        // This stream is closed in the finally block even if setResource throws.
        InputStream stream = conn.getInputStream();
        try {
            // The declared length is taken from the response's Content-Length header. Without one
            // the body is read into memory first so its size is known.
            int length = conn.getContentLength();
            InputStream source = stream;
            // getContentLength returns -1 when the length is unknown. For example, a 2048-byte
            // response without that header is buffered and sent with length 2048.
            if (length < 0) {
                byte[] body = stream.readAllBytes();
                source = new ByteArrayInputStream(body);
                length = body.length;
            }

            // Attempt to keep the file extension:
            String name = url.getPath();
            int mark = name.lastIndexOf('/');
            if (mark >= 0) {
                name = name.substring(mark + 1);
            }

            model.setResource(path, name, source, length, true, this.getParent(), null);
        } finally {
            stream.close();
        }
        // Re-reads the info from the server, so resourceExists reflects the completed upload.
        refreshFromServer();
    }

    private boolean confirmOverwrite() {
        ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.supercontainer.applet");
        return JOptionPane.showConfirmDialog(this, bundle.getString("FileViewPanel.confirmOverwriteMessage"),
                bundle.getString("FileViewPanel.confirmOverwriteTitle"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
    }

    private void doUpload(File[] files) throws IOException, UnlicensedException {
        // The permission check runs before the empty-array return, so a blocked item reports its
        // error even when nothing was picked.
        checkWriteable();

        if (files == null || files.length == 0) {
            return;
        }

        // Check if overwriting existing file:
        if (resourceExists) {
            if (!confirmOverwrite()) {
                return;
            }
        }

        try {
            boolean showConfirm = false;
            // Any directory whose name has no dot asks for confirmation. For example, "Photos"
            // prompts but "Site.app" does not.
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if (file.isDirectory() && file.getName().indexOf('.') == -1) {
                    showConfirm = true;
                    break;
                }
            }

            if (showConfirm) {
                ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.supercontainer.applet");
                if (JOptionPane.showConfirmDialog(this, bundle.getString("FileViewPanel.directoryUploadConfirmMessage"),
                        bundle.getString("FileViewPanel.directoryUploadConfirmTitle"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
                    return;
                }
            }

            // Upload the file:
            if (files.length == 1) {
                // If there's only one file let's upload it rather than forming a zip:
                if (renderFlags.disableUpload) {
                    throw new NoUploadException("UPLOAD NOT ALLOWED FOR THIS FOLDER PATH");
                }
                model.setResource(path, files[0], true, this.getParent());
            } else {
                // We have more than one file so set as a zip:
                if (renderFlags.disableUpload) {
                    throw new NoUploadException("UPLOAD NOT ALLOWED FOR THIS FOLDER PATH");
                }
                model.setZipResource(path, "archive.zip", files, true, this.getParent());
            }
            // Refresh:
            refreshFromServer();
        } catch (ZipException e) {
            ZipException zipError = new ZipException("Error occurred while creating the zip file to upload: " + e.toString());
            zipError.initCause(e);
            throw zipError;
        } catch (IOExceptionWithHttpCode e) {
            // Just rethrow this: has special info about http codes
            throw e;
        } catch (IOException e) {
            IOException ioError = new IOException("The server is unavailable, or the local file could not be uploaded because of an error: " + e.toString());
            ioError.initCause(e);
            throw ioError;
        }
    }

    /**
     * Replacing an existing file requires delete permission. For example, an existing resource
     * with noDelete set is rejected even when uploads are otherwise allowed.
     */
    private void checkWriteable() {
        // If we're dealing with an existing resource, we must be able to delete it to upload it:
        if (resourceExists && renderFlags.noDelete) {
            throw new IllegalStateException("You cannot delete the existing file.");
        }
        if (renderFlags.readOnly) {
            throw new IllegalStateException("This item is read-only.");
        }
        if (renderFlags.noUpload) {
            throw new IllegalStateException("Uploads are turned off for this item.");
        }
    }

    /**
     * Forwards to Swing's shared paste action with previewPanel as the source, so the preview
     * panel's TransferHandler performs the import.
     */
    private class PasteAction extends AbstractAction {
        public PasteAction() {
            super("Paste");
        }

        public void actionPerformed(ActionEvent ev) {
            TransferHandler.getPasteAction().actionPerformed(new ActionEvent(previewPanel, ActionEvent.ACTION_PERFORMED, "Paste"));
        }

        private void initComponents() {
            ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.supercontainer.applet");
            putValue(NAME, bundle.getString("FileViewPanel.pasteAction.Name"));
        }
    }
}
