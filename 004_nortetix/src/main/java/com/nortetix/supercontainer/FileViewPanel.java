/*
 * Shows one stored resource at a fixed path as a preview, with upload and delete buttons and a
 * right-click menu, and passes each user gesture to the plugin model. Drops, the file chooser,
 * URLs and paste all end in a doUpload overload, which checks the render flags, asks before
 * overwriting, sends one file as is or several as a zip, then refreshes from the server. The
 * resourceExists flag, set only by refreshFromServer, together with the render flags decides which
 * buttons, menu items and actions are enabled or visible. Failures from user actions are shown in
 * an error dialog instead of being passed on.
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
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;

@SuppressWarnings("serial")
class FileViewPanel  extends JPanel {
	private SCPluginModel model;
	private static final Logger log = Logger.getLogger(FileViewPanel.class.getName());
	private String path;
	private URL rawUrl;
	private FilePreviewPanel previewPanel;
	private RenderFlags renderFlags;
	private boolean resourceExists;
	public ActionListener uploadListener;
	private SCResourceInfo fileInfo;
	/**
	 * True when the os.name system property contains "mac", in any letter case.
	 */
	public final static boolean IS_MAC = System.getProperty("os.name").toLowerCase().contains("mac");

	/** Creates new form FileViewPanel */
	FileViewPanel(SCPluginModel model, SCResourceInfo info, String path, URL rawUrl, RenderFlags flags) throws UnsupportedEncodingException {
		this.model = model;
		this.fileInfo = info;
		// The path arrives URL-encoded; the decoded form is what every model call below receives.
		this.path = URLDecoder.decode(path, "UTF-8");
		this.rawUrl = rawUrl;
		this.renderFlags = flags;

		// initComponents reads renderFlags and fileInfo and ends by calling refreshFromServer, so
		// these fields must be set before it runs.
		initComponents();
		setDoubleBuffered(false);
		
		// initComponents paints the panel white; a configured background colour replaces that
		// afterwards.
		if (flags.backgroundColor != null) {
			setBackground(flags.backgroundColor);
		}
	}

	/**
	 * Downloads the resource to a file chosen by the model and opens it; any failure is logged and
	 * shown under a localized title.
	 */
	private void openInDefaultApplicationActionPerformed() {
		try {
			doDownloadAndOpen();
		} catch (Exception ex) {
			ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.supercontainer.applet");
			String msg = bundle.getString("failureDownloadingOrOpeningFile");
			log.log(Level.SEVERE, msg, ex);
			JOptionPane.showMessageDialog(this, ex.getLocalizedMessage(), msg, JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Only IEProcessLaunchException is caught here; any other exception goes back to the menu
	 * item's listener.
	 */
	private void openInBrowserActionPerformed() {
		try {
			doLaunchInBrowser();
		} catch (IEProcessLaunchException ex) {
			ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.supercontainer.applet");
			JOptionPane.showMessageDialog(this, ex.getLocalizedMessage(), bundle.getString("misc.warning"), JOptionPane.ERROR_MESSAGE);
		}
	}

	private void saveMenuItemActionPerformed() {
		// Without resource info there is no filename to suggest, so saving does nothing.
		if (fileInfo == null) return;
		
		ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.supercontainer.applet");
		String label = bundle.getString("FileViewPanel.saveFile");
		FileDialog fd = new FileDialog(JOptionPane.getFrameForComponent(getParent()), label, FileDialog.SAVE);
		fd.setFile(fileInfo.getFilename());
		fd.setVisible(true);

		// FileDialog leaves the directory or file null when the user cancels, and then nothing is
		// downloaded.
		if ((fd.getDirectory() != null) && (fd.getFile() != null)) {
			try {
				model.download(path, new File(fd.getDirectory()), fd.getFile(), new DownloadParameters(), true, true, false, this.getParent());
			} catch (Exception ex) {
				String msg = bundle.getString("FileViewPanel.failureSavingFile");
				log.log(Level.SEVERE, msg, ex);
				JOptionPane.showMessageDialog(this, ex.getLocalizedMessage(), msg, JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * One action instance backs the delete button, the delete menu item and the Delete and
	 * Backspace key bindings, so disabling it in refreshFromServer disables all of them.
	 */
	private class DeleteAction extends AbstractAction {
		private DeleteAction() {
			ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.supercontainer.applet");
			putValue(Action.NAME, bundle.getString("FileViewPanel.deleteButtonText"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				doDelete();
			} catch (Exception ex) {
				showErrorMessage(ex);
			}
		}
	}

	/**
	 * Builds the button bar and the menu items, wires the upload, drop, keyboard and mouse
	 * handlers, adds the preview, and then loads the resource state. The state load must come last
	 * because refreshFromServer hands the info to previewPanel, which must exist by then.
	 */
	private void initComponents() {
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
		// The actions are created before the button and menu items that take them.
		deleteAction = new DeleteAction();
		pasteAction = new PasteAction();

		setBackground(Color.white);
		setLayout(new BorderLayout());

		buttonPanel.setOpaque(false);
		buttonPanel.setLayout(new FlowLayout());


		uploadButton.setText(bundle.getString("FileViewPanel.uploadButtonText")); // NOI18N
		uploadButton.setBackground(Color.white);
		buttonPanel.add(uploadButton);

		deleteButton.setBackground(Color.white);
		deleteButton.setAction(deleteAction);
		buttonPanel.add(deleteButton);

		add(buttonPanel, BorderLayout.SOUTH);

		// The menu that actually appears is built anew in showPopup, which reuses these items.
		popupMenu1.setEnabled(false);
		saveMenuItem.setText(bundle.getString("FileViewPanel.saveMenuItem.text")); // NOI18N
		saveMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveMenuItemActionPerformed();
			}
		});
		popupMenu1.add(saveMenuItem);

		openInDefaultApplication.setText(bundle.getString("FileViewPanel.openInDefaultApplication.text")); // NOI18N
		openInDefaultApplication.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openInDefaultApplicationActionPerformed();
			}
		});
		popupMenu1.add(openInDefaultApplication);

		openInBrowser.setText(bundle.getString("FileViewPanel.openInBrowser.text")); // NOI18N
		openInBrowser.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openInBrowserActionPerformed();
			}
		});
		popupMenu1.add(openInBrowser);

		deleteMenuItem.setText(bundle.getString("FileViewPanel.deleteButtonText")); // NOI18N
		deleteMenuItem.setAction(deleteAction);
		popupMenu1.add(deleteMenuItem);

		// This item gets its listener further down, and only when uploads are not disabled.
		uploadMenuItem.setText(bundle.getString("FileViewPanel.uploadMenuItem.text")); // NOI18N
		popupMenu1.add(uploadMenuItem);

		pasteMenuItem.setAction(pasteAction);
		pasteMenuItem.setText(bundle.getString("misc.paste")); //"Paste"
		popupMenu1.add(pasteMenuItem);

		// Receives dropped files and URLs. Each upload is queued on the event dispatch thread so
		// that its dialogs and Swing updates run there.
		FileUploadListener listener = new FileUploadListener() {
			@Override
			public void uploadFiles(final List files) {
				log.info("Upload these files: "+files);
				// The list is copied into an array before queuing, so the queued task does not
				// read the caller's list later.
				final File[] fileArray = (File[]) files.toArray(new File[files.size()]);
				EventQueue.invokeLater(new Runnable() { public void run() {
					try {
						doUpload(fileArray);
					} catch (Exception e) {
						showErrorMessage(e);
					}
				}});
			}

			@Override
			public void uploadURL(final URL url) {
				EventQueue.invokeLater(new Runnable() { public void run() {
					try {
						doUpload(url);
					} catch (Exception e) {
						showErrorMessage(e);
					}
				}});
			}

			@Override
			public void dragEntered() {
				// Highlights the whole panel while a drag hovers over it. dragExited restores the
				// configured background, or white when none is set.
				setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
				setBackground(Color.LIGHT_GRAY);
			}

			@Override
			public void dragExited() {
				setBorder(null);
				setBackground(renderFlags.backgroundColor != null ? renderFlags.backgroundColor : Color.WHITE);
			}
		};

		// The new DropTarget has no listener yet, so adding this one does not raise
		// TooManyListenersException.
		this.setDropTarget(new DropTarget());
		try {
			getDropTarget().addDropTargetListener(new UploadDropTargetListener(listener));
		} catch (TooManyListenersException e) {
			// Shouldn't occur
			throw new RuntimeException(e);
		}
		// Lets the user pick one file or folder, starting in the last used directory. A null
		// result means the chooser was cancelled and nothing is uploaded.
		this.uploadListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				File selectedFile = model.chooseFile(getParent(), SCPluginModelPrefs.getLastDir(), JFileChooser.FILES_AND_DIRECTORIES, null);
				if (selectedFile != null) {
					try {
						doUpload(new File[] {selectedFile});
					} catch (Exception ex) {
						showErrorMessage(ex);
					}
				}
			}
		};

		// With disableUpload set, the button and menu item get no listener. Drops still reach
		// doUpload, which then throws NoUploadException.
		if (!renderFlags.disableUpload) {
			uploadButton.addActionListener(this.uploadListener);
			uploadMenuItem.addActionListener(this.uploadListener);
		}
		
		// Use standard keys to trigger delete action: backspace or delete
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "Delete");
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "Delete");

		getActionMap().put("Delete", deleteAction);

		// The menu shortcut mask yields the platform's usual paste modifier, for example Ctrl or
		// Command. Like the delete keys, the binding works anywhere in the focused window.
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_V,	Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "Paste");

		pasteAction = new PasteAction();
		getActionMap().put("Paste", pasteAction);

		// The preview receives the same drop listener, so it can report dropped data through it.
		previewPanel = new FilePreviewPanel(model, path, listener, renderFlags);
		add(previewPanel);
		previewPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				requestFocus();
				// Platforms fire the popup trigger on press or on release, so all three mouse
				// handlers check isPopupTrigger.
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

			public void mouseClicked(MouseEvent e) {
				try {
					if (e.isPopupTrigger()) {
						showPopup(e);
					} else if (e.getClickCount() == 2) {
						if (isDownloadable()) {
							doDownloadAndOpen();
						}
					}
				} catch (Exception ex) {
					ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.supercontainer.applet");
					String label = bundle.getString("FileViewPanel.failureOpeningInBrowser");
					log.log(Level.SEVERE, "Failure opening file in browser", ex);
					JOptionPane.showMessageDialog(FileViewPanel.this, ex.toString(), label, JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		if (fileInfo == null) {
			refreshFromServer();
		} else {
			refreshFromServer(fileInfo);
		}
	}

	/**
	 * Sends a paste to the preview panel through Swing's standard paste action, so the preview's
	 * own TransferHandler decides what is imported.
	 */
	private class PasteAction extends AbstractAction {

		/**
		 * Create the action.
		 */
		public PasteAction() {
			super("Paste");		
		}

		/**
		 * Do action.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			TransferHandler.getPasteAction().actionPerformed(new ActionEvent(previewPanel, ActionEvent.ACTION_PERFORMED,
					"Paste"));
		}
		
		private void initComponents() {
			ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.supercontainer.applet");
			putValue(Action.NAME, bundle.getString("FileViewPanel.pasteAction.Name"));
		}
	}

	/**
	 * Builds a fresh menu from the current state on each trigger. Save, open and open in browser
	 * need a downloadable resource; paste and upload need uploads enabled; delete needs deletion
	 * enabled. Example: with no flags set and an existing file, the menu shows save, open, open in
	 * browser and delete, but no paste or upload.
	 */
	private void showPopup(MouseEvent e) {
		JPopupMenu popup = new JPopupMenu();
		if (isDownloadable()) {
			popup.add(saveMenuItem);
		}
		if (isUploadEnabled()) {
			// Each popup gets a new item wrapping the shared pasteAction.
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
		return resourceExists && !renderFlags.noLink;
	}

	private void showErrorMessage(Exception ex) {
		log.log(Level.WARNING, ex.getLocalizedMessage(), ex);
		log.info("showErrorMessage with FileViewPanel.this");
		JOptionPane.showMessageDialog(this, ex.getLocalizedMessage(), null, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Fetches fresh info for the path. If that fails, the panel switches to the no-resource state
	 * before the message is shown, so the controls match an absent resource.
	 */
	private void refreshFromServer() {
		try {
			refreshFromServer(model.getResourceInfo(path, new MetadataFlags()));
		} catch (Exception e) {
			String message = "Could not get resource info for path: "+path+": "+e.toString();
			log.log(Level.WARNING, message, e);
			refreshFromServer(null);
			JOptionPane.showMessageDialog(this, message);
		}
	}

	/**
	 * The only place resourceExists changes. Every control's enabled or visible state is
	 * recomputed from it and the render flags, and the button bar hides when neither button is
	 * visible. Passing null marks the resource as absent.
	 */
	private void refreshFromServer(SCResourceInfo info) {
		fileInfo = info;
		this.resourceExists = info != null;
		deleteAction.setEnabled(isDeleteEnabled());
		deleteButton.setVisible(isDeleteVisible());
		uploadButton.setVisible(isUploadVisible());
		buttonPanel.setVisible(deleteButton.isVisible() || uploadButton.isVisible());
		previewPanel.setResourceInfo(info);
	}

	private boolean isUploadVisible() {
		return isUploadEnabled() && !renderFlags.imageOnly;
	}

	/**
	 * noUpload and readOnly always turn uploads off. Otherwise an upload is offered when nothing
	 * is stored yet, or when alwaysUpload allows replacing. Example: noUpload=false,
	 * readOnly=false, alwaysUpload=false, resourceExists=true gives false.
	 */
	private boolean isUploadEnabled() {
		if (renderFlags.noUpload){
			return false;
		} else return !renderFlags.readOnly && (renderFlags.alwaysUpload || !resourceExists);
	}

	private boolean isDeleteVisible() {
		// All three conditions must hold: deletion is enabled, the panel is not imageOnly, and
		// showDelete is set.
		return isDeleteEnabled() & !renderFlags.imageOnly & renderFlags.showDelete;
	}

	private boolean isDeleteEnabled() {
		return !renderFlags.noDelete && !renderFlags.readOnly && resourceExists;
	}

	public boolean isResourceExists() {
		return resourceExists;
	}

	/**
	 * Opens rawUrl, not the decoded path. Nothing happens when linking is disabled or no resource
	 * exists.
	 */
	private void doLaunchInBrowser() throws IEProcessLaunchException {
		if (renderFlags.noLink) return;
		if (resourceExists) {
			log.info("Displaying file in browser: "+rawUrl);
			new LaunchBrowser().launch(rawUrl.toExternalForm());
		}
	}

	/**
	 * No directory or name is given, so the model returns the File it downloaded, and that File is
	 * then passed to LaunchBrowser.
	 */
	private void doDownloadAndOpen() throws IOException, UnlicensedException {
		File tempFile = model.download(path, null, null, new DownloadParameters(), true, true, false, this.getParent());
		new LaunchBrowser().launch(tempFile);
	}

	private void doDelete() throws IOException, UnlicensedException {
		ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.supercontainer.applet");
		// The same permission checks as isDeleteEnabled, without the existence check. Cancelling
		// the confirmation leaves the resource untouched. After deleting, the panel switches to
		// the empty state without asking the server again.
		if (!renderFlags.noDelete && !renderFlags.readOnly) {
			if (JOptionPane.showConfirmDialog(this, 
					bundle.getString("FileViewPanel.confirmDeleteMessage"), 
					bundle.getString("FileViewPanel.confirmDeleteTitle"), 
					JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
				return;
			}

			model.delete(path);
			refreshFromServer(null);
		} else {
			throw new IllegalStateException("You are not allowed to delete this item.");
		}
	}

	/**
	 * Uploads the body fetched from the URL, named after the last segment of its path.
	 * checkWriteable runs first, so the flags are checked before any overwrite prompt or network
	 * request.
	 */
	private void doUpload(URL url) throws IOException, UnlicensedException {
		checkWriteable();
		if(renderFlags.disableUpload){
			throw new NoUploadException("UPLOAD NOT ALLOWED FOR THIS FOLDER PATH");
		}

		if (resourceExists && !confirmOverwrite()) return;

		URLConnection conn = url.openConnection();
		InputStream stream = conn.getInputStream();
		// Without content-length the body is read into memory first so its size is known. The
		// finally closes the stream.
		try {
			// Try to get the content length
			int length = conn.getContentLength();
			InputStream source = stream;
			// Example: a response that sends no length reports -1, so its bytes are read into
			// memory and length becomes their count.
			if (length < 0) {
				byte[] body = stream.readAllBytes();
				source = new ByteArrayInputStream(body);
				length = body.length;
			}
			// Try to get the filename
			String name = url.getPath();
			// Example: a URL path of /files/report.pdf gives the name report.pdf.
			int mark = name.lastIndexOf('/');
			if (mark >= 0) name = name.substring(mark+1);

			model.setResource(path, name, source, length, true, this.getParent(), null);
		} finally {
			stream.close();
		}
		// Reached only when setResource returned normally; the stream has already been closed.
		refreshFromServer();
	}

	private boolean confirmOverwrite() {
		ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.supercontainer.applet");
		if (JOptionPane.showConfirmDialog(this, 
				bundle.getString("FileViewPanel.confirmOverwriteMessage"), 
				bundle.getString("FileViewPanel.confirmOverwriteTitle"), 
				JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) 
		{
			return false;
		}
		return true;
	}

	/**
	 * Checks the flags, ignores an empty selection, asks before overwriting and before uploading
	 * plain folders, then sends one entry directly or several entries as archive.zip.
	 */
	private void doUpload(File[] files) throws IOException, UnlicensedException {
		checkWriteable();

		// An empty drop or selection returns without showing any prompt.
		if (files == null || files.length == 0) return;

		if (resourceExists && !confirmOverwrite()) return;

		try {
			boolean showConfirm = false;
			for (int i = 0; i < files.length; i++) {
				File eachFile = files[i];
				// If there are any folders with no dot (.) in them, then it's probably a user folder, not a file
				if (eachFile.isDirectory() && eachFile.getName().indexOf('.') == -1) {
					showConfirm = true;
					break;
				}
			}

			if (showConfirm) {
				ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.supercontainer.applet");
				if (JOptionPane.showConfirmDialog(this, 
						bundle.getString("FileViewPanel.directoryUploadConfirmMessage"), 
						bundle.getString("FileViewPanel.directoryUploadConfirmTitle"), 
						JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) 
				{
					return;
				}
			}

			// A single entry, even a directory, goes to setResource; two or more are zipped
			// together under the name archive.zip.
			if (files.length == 1) {
				if(renderFlags.disableUpload){
					throw new NoUploadException("UPLOAD NOT ALLOWED FOR THIS FOLDER PATH");
				}
				model.setResource(path, files[0], true, this.getParent());
			} else {
				if(renderFlags.disableUpload){
					throw new NoUploadException("UPLOAD NOT ALLOWED FOR THIS FOLDER PATH");
				}
				model.setZipResource(path, "archive.zip", files, true, this.getParent());
			}
		} catch (ZipException e) {
			ZipException exception = new ZipException("Error occurred while creating the zip file to upload: "+e.toString());
			exception.initCause(e);
			throw exception;
		} catch (IOExceptionWithHttpCode e) {
			throw e;
		} catch (IOException e) {
			IOException exception = new IOException("The server is unavailable, or the local file could not be uploaded because of an error: "+e.toString());
			exception.initCause(e);
			throw exception;
		}
		// Reached only after a successful upload; it refreshes the existence flag and the preview.
		refreshFromServer();

	}

	/**
	 * Replacing an existing file counts as deleting it, so noDelete blocks uploads once a resource
	 * exists; readOnly and noUpload block every upload. The IllegalStateException this throws is
	 * shown to the user as an error dialog.
	 */
	private void checkWriteable() {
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

	// GEN-BEGIN:variables
	// Variables declaration - do not modify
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
	 * Shared by deleteButton, deleteMenuItem and the Delete key binding.
	 */
	private DeleteAction deleteAction;
	private PasteAction pasteAction;
	// End of variables declaration//GEN-END:variables

}
