/*
 * Shows one stored resource as either a rendered preview image or a file icon with its name, size
 * and upload date. The panel also serves as a drag-and-drop and clipboard endpoint.
 * setResourceInfo stores the SCResourceInfo and marks the panel stale, and the next paintComponent
 * rebuilds the child components through _refresh before painting. The inner transfer handler
 * passes dropped or pasted files and images to a FileUploadListener. For drags and copies out of
 * the panel, it exports the downloaded file, its unzipped contents, or the current preview image.
 * It shares the panel's info, icon and renderFlags fields, so what it exports depends on the last
 * refresh.
 */
package com.nortetix.supercontainer;

import com.nortetix.format.ByteLengthFormat;
import com.nortetix.io.IOUtils;
import com.nortetix.io.ZipExtractor;
import com.nortetix.supercontainer.plugin.DownloadParameters;
import com.nortetix.supercontainer.plugin.NoUploadException;
import com.nortetix.supercontainer.plugin.SCPluginModel;
import com.nortetix.supercontainer.plugin.SCResourceInfo;
import com.nortetix.supercontainer.plugin.UnlicensedException;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTarget;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TooManyListenersException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.TransferHandler;

public class FilePreviewPanel extends JPanel {
    private static final Logger log = Logger.getLogger(FilePreviewPanel.class.getName());

    // JVM to JVM "LocalObject" flavour
    private static final DataFlavor LOCAL_JVM_FLAVOR = new DataFlavor(String.class, null);

    /**
     * Used both for preview downloads in _refresh and, through the transfer handler's own copy,
     * for full-file exports.
     */
    private final SCPluginModel model;
    private final String path;

    // True if the state of this panel is up-to-date with respect to info
    private boolean upToDate;
    private SCResourceInfo info;

    /**
     * Read on every refresh for size, page, zoom and which labels to show, and read again when
     * exporting a file list for the page number.
     */
    private RenderFlags renderFlags;

    /**
     * Computed once at class load from the lower-cased os.name property; for example, "Mac OS X"
     * becomes "mac os x", which contains "mac", giving true.
     */
    public static final boolean IS_MAC = System.getProperty("os.name").toLowerCase().contains("mac");

    // Internal state describing current rendering
    private Icon icon;
    /**
     * Set only when a preview image is downloaded, from the downloaded file's name rather than
     * info.getFilename().
     */
    private String fileName;
    /**
     * Holds the raw content length as decimal text, e.g. 2048 becomes "2048", and is shown with
     * the suffix " bytes".
     */
    private String size;
    private String uploadDate;

    /**
     * The model and path must be assigned before the transfer handler is built, because the
     * handler keeps its own references to them. Building the handler also installs a drop target
     * and its listener on this panel.
     */
    public FilePreviewPanel(SCPluginModel model,
                            String path,
                            final FileUploadListener fileUploadListener,
                            RenderFlags flags) {
        // Passing false to JPanel turns off double buffering for this panel.
        super(false);

        setLayout(new GridBagLayout());
        setBackground(Color.WHITE);
        setOpaque(true);
        renderFlags = flags;
        this.model = model;
        this.path = path;
        setTransferHandler(new FilePreviewTransferHandler(model, path,
                                                          fileUploadListener));
        // A colour in the flags replaces the white background set above; with no colour the panel
        // stays white.
        if (flags.backgroundColor != null)
            setBackground(flags.backgroundColor);


    }

    /**
     * The rebuild is deferred to the first paint after a change. At that point _refresh reads the
     * parent's current size, so the preview is requested at the size the parent has when painting
     * happens.
     */
    protected void paintComponent(Graphics g) {
        if (!upToDate)
            _refresh();
        super.paintComponent(g);
    }

    /**
     * A null value is accepted; the next refresh then removes all children and leaves the panel
     * empty.
     */
    public void setResourceInfo(SCResourceInfo resourceInfo) {
        info = resourceInfo;
        upToDate = false;
        invalidate();
        repaint();
    }

    public SCResourceInfo getInfo() {
        return info;
    }

    /**
     * Rebuilds the children from info, choosing between a downloaded preview image and an
     * icon-plus-text block.
     */
    private void _refresh() {
        // Set before any work so that a failed refresh is not retried on every paint; only a new
        // setResourceInfo clears it again.
        upToDate = true;
        try {
            // Clears whatever the previous refresh added; the two layouts below use different
            // components.
            removeAll();
            log.log(Level.FINE, "Refreshing " + getClass().getName() + " for path " + path);

            if (info == null || info.getFilename() == null) {
                // Leave empty
            } else {

                BufferedImage previewImage = null;
                // Only renderable resources get a server-rendered image; all others go straight to
                // the icon-and-text layout.
                if (info.isRenderable()) {
                    // Preview size comes from the parent unless fixed flags override it. A missing
                    // parent throws, and the catch below turns that into the error label.
                    int height = getParent().getHeight();
                    if (renderFlags.fixedHeight != null)
                        height = renderFlags.fixedHeight.intValue();
                    int width = getParent().getWidth();
                    if (renderFlags.fixedWidth != null)
                        width = renderFlags.fixedWidth.intValue();
                    // Pages count from 1, which is used when the flags give no page.
                    int page = 1;
                    if (renderFlags.page != null)
                        page = renderFlags.page;
                    boolean zoom = renderFlags.zoom;

                    // Fetches a rendered copy sized to the chosen width and height, with the
                    // parent as the component argument. The false flags here differ from the
                    // export path below, which passes true as the first flag.
                    File resultFile = model.download(path, null, null, new DownloadParameters(width,
                                                                                              height, 0,
                                                                                              null,
                                                                                              page,
                                                                                              zoom),
                                                     false, false, false,
                                                     getParent());

                    fileName = resultFile.getName();
                    // ImageIO.read returns null when no installed reader recognises the file, and
                    // that null sends control to the icon-and-text branch.
                    previewImage = ImageIO.read(resultFile);
                }

                if (previewImage != null) {
                    icon = new ImageIcon(previewImage);
                    size = String.valueOf(info.getContentLength());

                    GridBagConstraints c = new GridBagConstraints();
                    // With uploads disabled the image cell uses HORIZONTAL; otherwise the SOUTH
                    // constant is assigned to fill.
                    if (renderFlags.disableUpload)
                        c.fill = GridBagConstraints.HORIZONTAL;
                    else
                        c.fill = GridBagConstraints.SOUTH;
                    c.gridx = 1;
                    c.gridy = 1;
                    c.ipady = 3;
                    add(new JLabel(icon), c);

                    // The title, no-upload and info filename labels are all placed at gridx 1,
                    // gridy 2; the info size and date rows continue at gridy 3 and 4.
                    JLabel fileName_Label = new JLabel(fileName);
                    if (renderFlags.title) {
                        c.fill = GridBagConstraints.SOUTH;
                        c.gridwidth = 1;
                        c.gridx = 1;
                        c.gridy = 2;
                        c.ipady = 3;
                        add(fileName_Label, c);
                    }

                    if (renderFlags.disableUpload) {
                        c.fill = GridBagConstraints.SOUTH;
                        c.gridwidth = 1;
                        c.gridx = 1;
                        c.gridy = 2;
                        c.ipady = 3;
                        JLabel noUploadLabel = new JLabel("UPLOAD NOT ALLOWED FOR THIS FOLDER PATH");
                        noUploadLabel.setForeground(Color.RED);
                        add(noUploadLabel, c);
                    }

                    // Adds three detail rows under the image. The date uses a short date and
                    // medium time in the panel's own locale.
                    if (renderFlags.info) {
                        c.fill = GridBagConstraints.SOUTH;
                        c.gridx = 1;
                        c.gridy = 2;
                        c.ipady = 3;
                        fileName_Label = new JLabel("Filename:  " + fileName);
                        fileName_Label.setFont(new Font("Helvetica", Font.PLAIN, 12));
                        add(fileName_Label, c);

                        c.fill = GridBagConstraints.SOUTH;
                        c.gridx = 1;
                        c.gridy = 3;
                        c.ipady = 3;
                        // Shows the raw count, e.g. "Size:   2048 bytes", unlike the other branch,
                        // which formats the length through ByteLengthFormat.
                        JLabel fileSize_Label = new JLabel("Size:   " + size + " bytes");
                        fileSize_Label.setFont(new Font("Helvetica", Font.PLAIN, 12));
                        add(fileSize_Label, c);

                        c.fill = GridBagConstraints.SOUTH;
                        c.gridx = 1;
                        c.gridy = 4;
                        c.ipady = 3;
                        JLabel date_Label = new JLabel("Upload Date:  " +
                                                       DateFormat.getDateTimeInstance(DateFormat.SHORT,
                                                                                      DateFormat.MEDIUM, getLocale())
                                                               .format(info.getUploadTime()));
                        date_Label.setFont(new Font("Helvetica", Font.PLAIN, 12));
                        add(date_Label, c);

                    }
                } else {
                    // Reached for non-renderable resources and for renderable ones whose download
                    // could not be decoded as an image. A missing bundle or key throws, and the
                    // catch below handles it.
                    ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.supercontainer.applet");
                    String filenameLabel = bundle.getString("FilePreviewPanel.filename");
                    String fileSizeLabel = bundle.getString("FilePreviewPanel.fileSize");
                    String uploadDateLabel = bundle.getString("FilePreviewPanel.uploadDate");

                    // Glue on both sides of the horizontal box centres the icon and the text
                    // column inside the box.
                    Box xBox = Box.createHorizontalBox();
                    xBox.add(Box.createHorizontalGlue());
                    // May be null when there is no icon URL or the image cannot be decoded; the
                    // label then shows no icon.
                    icon = getFileIcon();
                    xBox.add(new JLabel(icon));
                    Box textLines = Box.createVerticalBox();
                    textLines.add(new JLabel(filenameLabel + ": " + info.getFilename()));
                    textLines.add(new JLabel(fileSizeLabel + ": " +
                                             ByteLengthFormat.getInstance().format(info.getContentLength())));
                    // This date uses the default locale, not getLocale() as in the info rows
                    // above.
                    textLines.add(new JLabel(
                            uploadDateLabel + ": " + DateFormat.getDateTimeInstance(DateFormat.SHORT,
                                                                                    DateFormat.MEDIUM)
                                    .format(info.getUploadTime())));
                    xBox.add(textLines);
                    xBox.add(Box.createHorizontalGlue());

                    GridBagConstraints c = new GridBagConstraints();
                    c.fill = GridBagConstraints.HORIZONTAL;
                    c.gridx = 1;
                    c.gridy = 1;
                    add(xBox, c);

                }
            }
            // Lays out the newly added children so the following super.paintComponent paints them
            // in place.
            validate();
        } catch (Throwable e) {
            log.log(Level.WARNING, "Unable to load preview for this item:" + e.toString(), e);
            ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.supercontainer.applet");
            String msg = bundle.getString("FilePreviewPanel.unableToLoadPreview") +
                         ":" + e.getLocalizedMessage();
            add(new JLabel(msg));
        }

    }

    /**
     * Resolves the icon URL through the model and reads it with caching enabled. It returns null
     * for a null URL or an undecodable image, and IO errors propagate to _refresh.
     */
    private Icon getFileIcon() throws IOException {
        URL iconUrl = info.getIconUrl(model);
        if (iconUrl == null) return null;

        log.log(Level.INFO, "Loading icon URL at " + iconUrl);
        URLConnection conn = iconUrl.openConnection();
        conn.setUseCaches(true);
        InputStream stream = conn.getInputStream();
        BufferedImage image;
        try {
            image = ImageIO.read(stream);
        } finally {
            // Closes the stream even if ImageIO.read throws.
            stream.close();
        }

        if (image == null)
            return null;

        return new ImageIcon(image);
    }

    /**
     * Connects the panel to drag, drop and clipboard transfers. Incoming data goes to the upload
     * listener, and outgoing data is built from the panel's current info and icon.
     */
    private class FilePreviewTransferHandler extends TransferHandler {
        private final SCPluginModel model;
        private final String path;

        private FileUploadListener listener;

        public FilePreviewTransferHandler(SCPluginModel model,
                                          String path,
                                          FileUploadListener listener) {
            super("path");

            this.model = model;
            this.path = path;
            this.listener = listener;

            // Creates a drop target only if the panel has none yet, then registers the upload drop
            // listener on whichever target is present.
            if (FilePreviewPanel.this.getDropTarget() == null) {
                FilePreviewPanel.this.setDropTarget(new DropTarget());
            }

            try {
                FilePreviewPanel.this.getDropTarget().addDropTargetListener(
                        new UploadDropTargetListener(listener));
            } catch (TooManyListenersException e) {
                // DropTarget accepts a single listener and throws TooManyListenersException if one
                // is already registered; that exception is rethrown unchecked here.
                throw new RuntimeException(e);
            }
        }

        /**
         * Returns the panel's current icon, which is null before the first refresh or when no file
         * icon could be loaded.
         */
        public Icon getVisualRepresentation(Transferable t) {
            return icon;
        }

        /**
         * Accepts every flavour; importData makes the real decision and returns false for content
         * it cannot handle.
         */
        public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
            return true;
        }

        /**
         * A file list takes priority over an image. Any other content is logged and refused, and
         * flavour or IO failures are rethrown unchecked.
         */
        public boolean importData(JComponent comp, Transferable t) {

            try {
                if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    listener.uploadFiles((List) t.getTransferData(DataFlavor.javaFileListFlavor));
                    return true;
                }

                if (t.isDataFlavorSupported(DataFlavor.imageFlavor)) {
                    Image image = (Image) t.getTransferData(DataFlavor.imageFlavor);

                    // JPEG output has no alpha channel, so the image is redrawn onto an RGB canvas
                    // filled with white first. Transparent areas therefore come out white.
                    BufferedImage tmpImage = new BufferedImage(image.getWidth(null),
                                                               image.getHeight(null),
                                                               BufferedImage.TYPE_INT_RGB);
                    Graphics2D d = tmpImage.createGraphics();
                    d.setColor(Color.WHITE);
                    d.fillRect(0, 0, tmpImage.getWidth(), tmpImage.getHeight());
                    d.drawImage(image, 0, 0, null);

                    image = tmpImage;

                    File tmpFile = File.createTempFile("supercontainer_copy", ".jpg");
                    // The temporary JPEG is removed when the JVM exits, not after the upload.
                    tmpFile.deleteOnExit();
                    ImageIO.write((RenderedImage) image, "jpg", tmpFile);
                    listener.uploadFiles(Collections.singletonList(tmpFile));
                    return true;
                }

                log.log(Level.WARNING,
                        "Could not paste content with type(s): " +
                        Arrays.asList(t.getTransferDataFlavors()));
                return false;
            } catch (UnsupportedFlavorException e) {
                throw new RuntimeException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Only copying is offered, so a drag never removes the resource.
         */
        public int getSourceActions(JComponent c) {
            return TransferHandler.COPY;
        }

        /**
         * The file list is always offered; the image flavour is added only for renderable
         * resources. The list is captured by the anonymous Transferable.
         */
        protected Transferable createTransferable(JComponent c) {
            final List supportedFlavors = new LinkedList();
            supportedFlavors.add(DataFlavor.javaFileListFlavor);
            if (info.isRenderable()) supportedFlavors.add(DataFlavor.imageFlavor);

            return new Transferable() {
                public DataFlavor[] getTransferDataFlavors() {
                    return (DataFlavor[]) supportedFlavors.toArray(
                            new DataFlavor[supportedFlavors.size()]);
                }

                public boolean isDataFlavorSupported(DataFlavor flavor) {
                    return supportedFlavors.contains(flavor);
                }

                // Flavours are matched by reference with ==. For the image flavour, the cast to
                // ImageIcon matches both ways the panel sets icon.
                public Object getTransferData(DataFlavor flavor)
                        throws UnsupportedFlavorException, IOException {
                    if (flavor == DataFlavor.imageFlavor) {
                        ImageIcon icon = (ImageIcon) FilePreviewPanel.this.icon;
                        return icon.getImage();
                    } else if (flavor == DataFlavor.javaFileListFlavor) {
                        File file;

                        try {
                            DownloadParameters dp = new DownloadParameters();
                            dp.setPage(renderFlags.page);

                            // Downloads the full file with true as the first flag and the page
                            // from the flags. Licence and upload exceptions are rethrown
                            // unchecked.
                            file = model.download(path, null, null, dp, true, false, false, getParent());
                        } catch (UnlicensedException e) {
                            throw new RuntimeException(e);
                        } catch (NoUploadException e) {
                            throw new RuntimeException(e);

                        }
                        // For autozipped resources, the archive is extracted into an "AutoZip"
                        // folder beside the download. The folder is deleted first so earlier
                        // extractions do not remain. On success the folder's top-level entries are
                        // returned; on any failure the error is logged and the zip file itself is
                        // returned.
                        if (info.isAutozip()) {
                            try {
                                File unzipped = new File(file.getParentFile(), "AutoZip");
                                IOUtils.deleteRecursive(unzipped);

                                ZipExtractor extractor = new ZipExtractor();
                                log.log(Level.INFO, "Unzipping files from " + file + " to " + unzipped);
                                extractor.extractZip(new ZipInputStream(new FileInputStream(file)),
                                                     unzipped);
                                return Arrays.asList(unzipped.listFiles());
                            } catch (Exception e) {
                                log.log(Level.SEVERE, "Unable to unzip autozipped files", e);
                            }
                        }

                        return Collections.singletonList(file);
                    } else if (flavor == DataFlavor.stringFlavor) {
                        return info.getFilename();
                    } else if (flavor == DataFlavor.getTextPlainUnicodeFlavor()) {
                        return info.toString();
                    } else if (flavor == LOCAL_JVM_FLAVOR) {
                        log.info("LOCAL_JVM_FLAVOR requested");
                        return "Token placeholder";
                    }

                    // Flavours not matched above yield null.
                    return null;
                }
            };
        }

        /**
         * This override and the two after it only delegate to TransferHandler.
         */
        protected void exportDone(JComponent source,
                                  Transferable data,
                                  int action) {
            super.exportDone(source, data, action);
        }

        public void exportToClipboard(JComponent comp,
                                      Clipboard clip,
                                      int action) {
            super.exportToClipboard(comp, clip, action);
        }

        public void exportAsDrag(JComponent comp,
                                 InputEvent e,
                                 int action) {
            super.exportAsDrag(comp, e, action);
        }
    }
}
