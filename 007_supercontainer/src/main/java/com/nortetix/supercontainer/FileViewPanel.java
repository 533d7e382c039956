/*
 * Shows one server resource, at a fixed path, as a preview with upload and delete buttons, a
 * context popup, drag-and-drop targets and Delete, Backspace and Paste key bindings. The
 * constructor stores the inputs and calls initComponents, which wires every control and then loads
 * the initial resource state. refreshFromServer(SCResourceInfo) is where resourceExists is set and
 * where the buttons and the delete action are re-evaluated. Save, open, browser launch, upload and
 * delete all go through SCPluginModel with the decoded path, and uploads and deletes refresh
 * afterwards so the controls match the new state. RenderFlags are checked both when controls are
 * shown and again inside each action.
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
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;

class FileViewPanel extends JPanel
{
  /**
   * Carries out all server work for this panel: resource info, downloads, uploads, zip uploads,
   * deletes and the file chooser.
   */
  private SCPluginModel model;
  static final Logger log = Logger.getLogger(FileViewPanel.class.getName());
  /**
   * Held URL-decoded; this exact string is passed to every model call and to the preview panel.
   */
  private String path;
  /**
   * Used only by doLaunchInBrowser, which hands its external form to LaunchBrowser.
   */
  private URL rawUrl;

  /** PreviewPanel displays the file contents. */
  private FilePreviewPanel previewPanel;

  /** Metadata that alters the rendering of the preview. */
  private RenderFlags renderFlags;

  /**
   * Keep track of whether this resource exists.
   * If so, then 'save', 'view' menu items will become enabled.
   */
  private boolean resourceExists;

  /**
   * Lets the user choose a file and uploads it.
   */
  public ActionListener uploadListener;

  /**
   * This could be null if no file exists.
   */
  private SCResourceInfo fileInfo;

  /**
   * True when the os.name system property contains "mac", ignoring case; it is computed once, when
   * the class loads.
   */
  public static final boolean IS_MAC = System.getProperty("os.name").toLowerCase().contains("mac");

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
   * One instance is shared by the delete button, the delete menu item and the Delete/Backspace
   * bindings, so setEnabled on it updates all three at once.
   */
  private DeleteAction deleteAction;
  private PasteAction pasteAction;

  /**
   * The fields must be assigned before initComponents, because it reads renderFlags, path and
   * fileInfo and builds the preview from them.
   */
  FileViewPanel(SCPluginModel model, SCResourceInfo info, String path, URL rawUrl, RenderFlags flags) throws UnsupportedEncodingException
  {
    this.model = model;
    this.fileInfo = info;
    // Decoding happens once, here; for example "my%20file.pdf" becomes "my file.pdf".
    this.path = URLDecoder.decode(path, "UTF-8");
    this.rawUrl = rawUrl;
    this.renderFlags = flags;
    initComponents();
    setDoubleBuffered(false);
    // Runs after initComponents, which sets white, so a flag colour takes precedence.
    if (flags.backgroundColor != null)
    {
      setBackground(flags.backgroundColor);
    }
  }

  /**
   * Any failure while downloading or launching is logged at SEVERE and shown, using the localized
   * failure text as the dialog title.
   */
  private void openInDefaultApplicationActionPerformed()
  {
    try
    {
      doDownloadAndOpen();
    }
    catch (Exception e)
    {
      ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.supercontainer.applet");
      final String msg = bundle.getString("failureDownloadingOrOpeningFile");
      log.log(Level.SEVERE, msg, e);
      JOptionPane.showMessageDialog(this, e.getLocalizedMessage(), msg, JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Only a launch failure is caught here; a missing resource or noLink makes doLaunchInBrowser
   * return silently, so no dialog appears.
   */
  private void openInBrowserActionPerformed()
  {
    try
    {
      doLaunchInBrowser();
    }
    catch (IEProcessLaunchException e)
    {
      ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.supercontainer.applet");
      JOptionPane.showMessageDialog(this, e.getLocalizedMessage(), bundle.getString("misc.warning"),
          JOptionPane.ERROR_MESSAGE);
    }
  }

  private void saveMenuItemActionPerformed()
  {
    // The suggested file name comes from fileInfo, so saving is skipped when no resource info is
    // known.
    if (fileInfo==null) {
      return;
    }
    ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.supercontainer.applet");
    String label = bundle.getString("FileViewPanel.saveFile");
    FileDialog fd = new FileDialog(JOptionPane.getFrameForComponent(getParent()), label, FileDialog.SAVE);
    fd.setFile(fileInfo.getFilename());
    fd.setVisible(true);
    // A cancelled native dialog leaves the directory or file null, so nothing is downloaded.
    if (fd.getDirectory() != null && fd.getFile() != null)
    {
      try
      {
        model.download(path, new File(fd.getDirectory()), fd.getFile(),
          new DownloadParameters(),
          true, true, false,
          getParent());
      }
      catch (Exception e)
      {
        String msg = bundle.getString("FileViewPanel.failureSavingFile");
        log.log(Level.SEVERE, msg, e);
        JOptionPane.showMessageDialog(this, e.getLocalizedMessage(), msg,  JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  /**
   * Builds the controls and wires them. The order matters: uploadListener must exist before the
   * disableUpload check attaches it, and previewPanel must exist before the final refresh, which
   * calls setResourceInfo on it.
   */
  private void initComponents()
  {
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
    deleteAction = new DeleteAction();
    pasteAction = new PasteAction();

    setBackground(Color.white);
    setLayout(new BorderLayout());

    //======== buttonPanel ========
    {
      buttonPanel.setOpaque(false);
      buttonPanel.setLayout(new FlowLayout());

      //---- uploadButton ----
      uploadButton.setText(bundle.getString("FileViewPanel.uploadButtonText"));
      uploadButton.setBackground(Color.white);
      buttonPanel.add(uploadButton);

      //---- deleteButton ----
      deleteButton.setBackground(Color.white);
      deleteButton.setAction(deleteAction);
      buttonPanel.add(deleteButton);
    }
    // The button panel sits at SOUTH; the preview panel is added later with no constraint, so
    // BorderLayout puts it in CENTER.
    add(buttonPanel, BorderLayout.SOUTH);

    //======== popupMenu1 ========
    {
      // The items added below are reused by showPopup. It adds them to a new JPopupMenu each time,
      // and Swing then removes them from this menu, since a component has only one parent.
      popupMenu1.setEnabled(false);

      //---- saveMenuItem ----
      saveMenuItem.setText(bundle.getString("FileViewPanel.saveMenuItem.text"));
      saveMenuItem.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          saveMenuItemActionPerformed();
        }
      });
      popupMenu1.add(saveMenuItem);

      //---- openInDefaultApplication ----
      openInDefaultApplication.setText(bundle.getString("FileViewPanel.openInDefaultApplication.text"));
      openInDefaultApplication.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          openInDefaultApplicationActionPerformed();
        }
      });
      popupMenu1.add(openInDefaultApplication);

      //---- openInBrowser ----
      openInBrowser.setText(bundle.getString("FileViewPanel.openInBrowser.text"));
      openInBrowser.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          openInBrowserActionPerformed();
        }
      });
      popupMenu1.add(openInBrowser);

      //---- deleteMenuItem ----
      deleteMenuItem.setText(bundle.getString("FileViewPanel.deleteButtonText"));
      deleteMenuItem.setAction(deleteAction);
      popupMenu1.add(deleteMenuItem);

      //---- uploadMenuItem ----
      uploadMenuItem.setText(bundle.getString("FileViewPanel.uploadMenuItem.text"));
      popupMenu1.add(uploadMenuItem);

      //---- pasteMenuItem ----
      pasteMenuItem.setAction(pasteAction);
      // Set after setAction so that the localized label replaces the action's own "Paste" name.
      pasteMenuItem.setText( bundle.getString("misc.paste"));
      popupMenu1.add(pasteMenuItem);
    }

    // Receives drops from this panel's drop target and from the preview panel. File and URL
    // uploads are deferred with invokeLater so their dialogs run on the event thread after the
    // drop completes. Upload errors are shown in a dialog rather than passed back to the drop
    // code.
    FileUploadListener listener = new FileUploadListener()
    {
      @Override
      public void uploadFiles(List files)
      {
        log.info("Upload these files: " + files);
        // The list must hold only File objects; toArray into a File[] throws ArrayStoreException
        // for any other element.
        final File[] fileArray = (File[]) files.toArray(new File[files.size()]);
        EventQueue.invokeLater(new Runnable()
        {
          @Override
          public void run()
          {
            try
            {
              doUpload(fileArray);
            }
            catch (Exception e)
            {
              showErrorMessage(e);
            }
          }
        });
      }

      @Override
      public void uploadURL(final URL url)
      {
        EventQueue.invokeLater(new Runnable()
        {
          @Override
          public void run()
          {
            try
            {
              doUpload(url);
            }
            catch (Exception e)
            {
              showErrorMessage(e);
            }
          }
        });
      }

      @Override
      public void dragEntered()
      {
        setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
        setBackground(Color.LIGHT_GRAY);
      }

      @Override
      public void dragExited()
      {
        setBorder(null);
        // Restores the same background the constructor chose: the flag colour if set, otherwise
        // white.
        setBackground(renderFlags.backgroundColor != null ? renderFlags.backgroundColor : Color.WHITE);
      }
    };

    uploadListener = new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // Opens in the directory last stored in preferences; a cancelled chooser returns null, so
        // no upload happens.
        File selectedFile = model.chooseFile(getParent(), SCPluginModelPrefs.getLastDir(), 2, null);
        if (selectedFile != null)
        {
          try
          {
            doUpload(new File[]{selectedFile});
          }
          catch (Exception e1)
          {
            showErrorMessage(e1);
          }
        }
      }
    };
    // A DropTarget accepts one listener; this one is new and has none, so
    // TooManyListenersException is unexpected and is rethrown unchecked.
    setDropTarget(new DropTarget());
    try
    {
      getDropTarget().addDropTargetListener(new UploadDropTargetListener(listener));
    }
    catch (TooManyListenersException e)
    {
      throw new RuntimeException(e);
    }

    // With disableUpload set, the button and menu item get no listener and do nothing when
    // clicked. Drops still reach doUpload, which rejects them with NoUploadException.
    if (!renderFlags.disableUpload)
    {
      uploadButton.addActionListener(uploadListener);
      uploadMenuItem.addActionListener(uploadListener);
    }

    // Both Delete and Backspace trigger the delete action.
    getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "Delete");
    getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "Delete");
    getActionMap().put("Delete", deleteAction);

    // Uses the platform menu shortcut modifier, so this is Ctrl+V on most systems and Cmd+V on
    // macOS.
    getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
        KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "Paste");
    pasteAction = new PasteAction();
    getActionMap().put("Paste", pasteAction);

    // Shares the drop listener, so files dropped on the preview are uploaded the same way.
    previewPanel = new FilePreviewPanel(model, path, listener, renderFlags);
    this.add(previewPanel);

    // Popup trigger is tested on press, release and click because platforms differ on which event
    // carries it. A double-click opens the file only when isDownloadable allows it.
    previewPanel.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mousePressed(MouseEvent e)
      {
        requestFocus();
        if (e.isPopupTrigger())
        {
          showPopup(e);
        }
      }

      @Override
      public void mouseReleased(MouseEvent e)
      {
        if (e.isPopupTrigger())
        {
          showPopup(e);
        }
      }

      @Override
      public void mouseClicked(MouseEvent e)
      {
        try
        {
          if (e.isPopupTrigger())
          {
            showPopup(e);
          }
          else if (e.getClickCount() == 2)
          {
            if (isDownloadable())
            {
              doDownloadAndOpen();
            }
          }
        }
        catch (Exception e1)
        {
          ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.supercontainer.applet");
          final String label = bundle.getString("FileViewPanel.failureOpeningInBrowser");
          log.log(Level.SEVERE, "Failure opening file in browser", e1);
          JOptionPane.showMessageDialog(FileViewPanel.this,
              e1.toString(), label, JOptionPane.ERROR_MESSAGE);
        }
      }
    });

    // Uses the info supplied by the caller when present; otherwise it queries the server.
    if (fileInfo == null)
    {
      refreshFromServer();
    }
    else
    {
      refreshFromServer(fileInfo);
    }
  }

  /**
   * Builds a new menu on each trigger, holding only the items allowed by the current state. For
   * example, an existing file with no flags set gets save, open, open-in-browser and delete; paste
   * and upload appear only if alwaysUpload is set.
   */
  private void showPopup(MouseEvent e)
  {
    JPopupMenu popup = new JPopupMenu();
    if (isDownloadable())
    {
      popup.add(saveMenuItem);
    }
    if (isUploadEnabled())
    {
      JMenuItem item = new JMenuItem(pasteAction);
      popup.add(item);
    }
    if (isDownloadable())
    {
      popup.add(openInDefaultApplication);
    }
    if (isDownloadable())
    {
      popup.add(openInBrowser);
    }
    if (isDeleteEnabled())
    {
      popup.add(deleteMenuItem);
    }
    if (isUploadEnabled())
    {
      popup.add(uploadMenuItem);
    }
    // The popup is shown on the preview panel, not on the button panel at the bottom.
    popup.show(previewPanel, e.getX(), e.getY());
  }

  private boolean isDownloadable()
  {
    // False while the resource is missing, and whenever noLink is set.
    return this.resourceExists && !renderFlags.noLink;
  }

  final void showErrorMessage(Exception e)
  {
    log.log(Level.WARNING, e.getLocalizedMessage(), e);
    log.info("showErrorMessage with FileViewPanel.this");
    // A null title makes JOptionPane use its default title.
    JOptionPane.showMessageDialog(this, e.getLocalizedMessage(), null, JOptionPane.ERROR_MESSAGE);
  }

  /**
   * If the lookup fails, the resource is treated as missing, so upload controls appear. The
   * message with the path is then shown to the user.
   */
  private void refreshFromServer()
  {
    try
    {
    refreshFromServer(model.getResourceInfo(path, new MetadataFlags()));
    }
    catch (Exception e)
    {
      final String message = "Could not get resource info for path: " + path + ": " + e.toString();
      log.log(Level.WARNING, message, e);
      refreshFromServer(null);
      JOptionPane.showMessageDialog(this, message);
    }

  }

  /**
   * Refresh this file view page, update the panel buttons, etc. due to something changed.
   * @param info   not null, if file exists on the server.
   */
  private void refreshFromServer(SCResourceInfo info)
  {
    // resourceExists must be set before the checks below, because each of them reads it. The
    // button panel is hidden when both buttons are hidden.
    this.fileInfo = info;
    this.resourceExists = info != null;
    deleteAction.setEnabled(isDeleteEnabled());
    deleteButton.setVisible(isDeleteVisible());
    uploadButton.setVisible(isUploadVisible());
    buttonPanel.setVisible(deleteButton.isVisible() || uploadButton.isVisible());
    this.previewPanel.setResourceInfo(info);
  }

  private boolean isUploadVisible()
  {
    // imageOnly hides only the button; the upload menu item in showPopup depends on
    // isUploadEnabled alone.
    return isUploadEnabled() && !renderFlags.imageOnly;
  }

  /**
   * The logic to make the controls appropriately visible and clickable.
   */
  private boolean isUploadEnabled()
  {
    // noUpload overrides everything else. Otherwise, with readOnly false, an existing file returns
    // false unless alwaysUpload is set, and a missing file returns true.
    if (renderFlags.noUpload)
    {
      return false;
    }
    return !renderFlags.readOnly && (
        renderFlags.alwaysUpload || !this.resourceExists
    );
  }

  private boolean isDeleteVisible()
  {
    // With showDelete false, the button is hidden, but the Delete key and menu item still work
    // whenever isDeleteEnabled is true.
    return isDeleteEnabled() & !renderFlags.imageOnly & renderFlags.showDelete;
  }

  private boolean isDeleteEnabled()
  {
    return !renderFlags.noDelete && !renderFlags.readOnly && this.resourceExists;
  }

  /**
   * Only true if a file exists and is shown in this preview panel.
   */
  public boolean isResourceExists()
  {
    return resourceExists;
  }

  private void doLaunchInBrowser()
      throws IEProcessLaunchException
  {
    if (renderFlags.noLink) return;
    if (resourceExists) {
      log.info("Displaying file in browser: " + rawUrl);
      new LaunchBrowser().launch(rawUrl.toExternalForm());
    }
  }

  /**
   * Unlike save, passes a null directory and file name, then launches whatever File the model
   * returns.
   */
  private void doDownloadAndOpen() throws IOException, UnlicensedException
  {
    File tempFile = model.download(path, null, null,
        new DownloadParameters(),
        true, true, false,
        getParent());
    new LaunchBrowser().launch(tempFile);
  }

  /**
   * The flags are checked before the confirmation dialog, and Cancel leaves everything unchanged.
   * After a delete, the panel is marked missing locally, without querying the server.
   */
  private void doDelete()
      throws IOException, UnlicensedException
  {
    ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.supercontainer.applet");
    if (renderFlags.noDelete || renderFlags.readOnly)
    {
      throw new IllegalStateException("You are not allowed to delete this item.");
    }
    if (JOptionPane.showConfirmDialog(this,
        bundle.getString("FileViewPanel.confirmDeleteMessage"),
        bundle.getString("FileViewPanel.confirmDeleteTitle"),
        JOptionPane.OK_CANCEL_OPTION)
        != JOptionPane.OK_OPTION)
    {
      return;
    }
    model.delete(path);
    this.refreshFromServer(null);
  }

  /**
   * Checks run in this order: writability, then disableUpload, then overwrite confirmation; the
   * stream is opened only after all of them pass.
   */
  private void doUpload(URL url)
      throws IOException, UnlicensedException
  {
    checkWriteable();
    if ( renderFlags.disableUpload )
      throw new NoUploadException("UPLOAD NOT ALLOWED FOR THIS FOLDER PATH");
    if (resourceExists)
    {
      if (!confirmOverwrite()) return;
    }
    URLConnection conn = url.openConnection();
    InputStream stream = conn.getInputStream();
    try
    {
      // getContentLength returns -1 when the server sends no length, which triggers the in-memory
      // read below.
      int length = conn.getContentLength();
      InputStream source = stream;
      // Without a known length the body is read into memory first so its size can be passed on.
      if (length < 0)
      {
        byte[] body = stream.readAllBytes();
        source = new ByteArrayInputStream(body);
        length = body.length;
      }
      String name = url.getPath();
      int mark = name.lastIndexOf('/');
      if (mark >= 0)
      {
        name = name.substring(mark + 1);
      }
      model.setResource(path, name, source, length, true, getParent(), null);
    }
    finally
    {
      // Closes the connection stream even if setResource fails; the byte-array copy needs no
      // closing.
      stream.close();
    }
    refreshFromServer();
  }

  private boolean confirmOverwrite()
  {
    ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.supercontainer.applet");
    return JOptionPane.showConfirmDialog(this,
        bundle.getString("FileViewPanel.confirmOverwriteMessage"),
        bundle.getString("FileViewPanel.confirmOverwriteTitle"),
        JOptionPane.OK_CANCEL_OPTION)
        == JOptionPane.OK_OPTION;
  }

  /**
   * Null or empty input returns only after checkWriteable has passed. One file is uploaded as is;
   * several are sent together as a zip named archive.zip.
   */
  private void doUpload(File[] files)
      throws IOException, UnlicensedException
  {
    checkWriteable();
    if (files == null || files.length == 0) return;

    if (resourceExists)
    {
      if (!confirmOverwrite()) return;
    }
    try
    {
      boolean showConfirm = false;
      for (int i = 0; i < files.length; i++)
      {
        File eachFile = files[i];
        // A directory whose name has no dot triggers the confirmation: "photos" asks, "photos.d"
        // does not.
        if (eachFile.isDirectory() && !(eachFile.getName().indexOf('.') != -1))
        {
          showConfirm = true;
          break;
        }
      }
      if (showConfirm)
      {
        ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.supercontainer.applet");
        if (JOptionPane.showConfirmDialog(this,
            bundle.getString("FileViewPanel.directoryUploadConfirmMessage"),
            bundle.getString("FileViewPanel.directoryUploadConfirmTitle"),
            JOptionPane.OK_CANCEL_OPTION)
            != JOptionPane.OK_OPTION)
        {
          return;
        }
      }
      if (files.length == 1)
      {
        if ( renderFlags.disableUpload )
          throw new NoUploadException("UPLOAD NOT ALLOWED FOR THIS FOLDER PATH");
        model.setResource(path, files[0], true, getParent());
      }
      else
      {
        if ( renderFlags.disableUpload )
          throw new NoUploadException("UPLOAD NOT ALLOWED FOR THIS FOLDER PATH");
        model.setZipResource(path,"archive.zip", files, true, getParent());
      }
      refreshFromServer();
    }
    catch (ZipException e)
    {
      ZipException exception = new ZipException("Error occurred while creating the zip file to upload: " + e.toString());
      exception.initCause(e);
      throw exception;
    }
    catch (IOExceptionWithHttpCode e)
    {
      throw e;
    }
    catch (IOException e)
    {
      IOException exception = new IOException("The server is unavailable, or the local file could not be uploaded because of an error: " + e.toString());
      exception.initCause(e);
      throw exception;
    }
  }

  /**
   * An existing resource with noDelete set blocks uploads, since an upload would replace it.
   * readOnly and noUpload block uploads in every case.
   */
  private void checkWriteable()
  {
    if (resourceExists && renderFlags.noDelete)
    {
      throw new IllegalStateException("You cannot delete the existing file.");
    }
    if (renderFlags.readOnly)
    {
      throw new IllegalStateException("This item is read-only.");
    }
    if (renderFlags.noUpload)
    {
      throw new IllegalStateException("Uploads are turned off for this item.");
    }
  }

  /**
   * Shows every failure from doDelete, including the IllegalStateException raised for noDelete or
   * readOnly, in an error dialog.
   */
  private class DeleteAction extends AbstractAction
  {
    private DeleteAction()
    {
      ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.supercontainer.applet");
      this.putValue(NAME, bundle.getString("FileViewPanel.deleteButtonText"));
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      try
      {
        doDelete();
      }
      catch (Exception e1)
      {
        showErrorMessage(e1);
      }
    }
  }

  /**
   * Forwards to Swing's shared paste action with previewPanel as the event source, so the preview
   * panel's TransferHandler receives the clipboard contents.
   */
  private class PasteAction extends AbstractAction {

    public PasteAction() {
      super("Paste");
    }

    public void actionPerformed(ActionEvent e)
    {
      final Action pasteAction = TransferHandler.getPasteAction();
      final ActionEvent ae =
        new ActionEvent(
          previewPanel,
          ActionEvent.ACTION_PERFORMED,
          "Paste");
      pasteAction.actionPerformed(ae);
    }

    private void initComponents() {
      ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.supercontainer.applet");

      putValue( NAME, bundle.getString("FileViewPanel.pasteAction.Name"));
    }
  }
}
