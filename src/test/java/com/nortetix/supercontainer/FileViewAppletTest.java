/*
 * GUI tests for the file-view applet. Each test loads a storage server page into AppletHost and
 * drives the showing Swing components as a user would. A fresh server per test runs over the
 * scratch folder, with java.io.tmpdir pointed there. The helpers poll every 100 ms, for up to 20
 * s, for showing components, reading the component trees on the event thread. Buttons are pressed
 * with invokeLater so a modal dialog they open cannot block the test thread. Uploads go through
 * TestHttp, and results are checked on disk under Files.
 */
package com.nortetix.supercontainer;

import applethost.AppletHost;

import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The applet's jobs, run by the applet-host stand-in from the storage server's file pages (behind
 * the licence gate unless said otherwise). Dialogs are answered as a user would, by their buttons.
 */
class FileViewAppletTest {
	@TempDir
	File tmp;
	/**
	 * The server's base URL; the last test replaces it when it starts another server.
	 */
	String base;
	File files;
	/**
	 * The JVM's own temp folder, restored in stop().
	 */
	String tmpDir;

	@BeforeAll
	static void display() {
		// a storage server started earlier in this JVM set java.awt.headless; AWT reads it once, so
		// unless AWT has read it already, the display decides
		System.clearProperty("java.awt.headless");
		// Fails rather than skips when there is no display.
		assertFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	}

	@BeforeEach
	void start() throws Exception {
		// the applet's download cache goes to the scratch folder
		tmpDir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", tmp.getPath());
		base = TestServer.startBehindGate(tmp);
		files = new File(tmp, "Files");
	}

	@AfterEach
	void stop() throws Exception {
		// Every window is disposed on the event thread so leftover dialogs cannot match the next
		// test's lookups.
		SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
		TestServer.stop();
		System.setProperty("java.io.tmpdir", tmpDir);
	}

	@Test
	void viewShowsThumbnailAtPanelSizeOrIconWithInfoAndFollowsStyleFlags() throws Exception {
		// A blank 1280x960 JPEG, larger than the panel, so the thumbnail has to be scaled.
		TestHttp.upload(base + "/Files/v/img", "upload", "photo.jpg", jpg(1280, 960));
		open("/Files/v/img");
		FilePreviewPanel preview = find(FilePreviewPanel.class, p -> true);
		JLabel image = find(JLabel.class, l -> l.getIcon() instanceof ImageIcon && SwingUtilities.isDescendingFrom(l, preview));
		FileViewPanel panel = (FileViewPanel) preview.getParent();
		// The thumbnail is sized to the panel's full width and height.
		assertEquals(panel.getWidth(), image.getIcon().getIconWidth());
		assertEquals(panel.getHeight(), image.getIcon().getIconHeight());
		assertTrue(panel.isResourceExists());
		assertFalse(showing(JButton.class, b -> true), "a stored file with no style flags has no buttons");

		TestHttp.upload(base + "/Files/v/doc", "upload", "notes.txt", "hello text\n".getBytes());
		open("/Files/v/doc");
		find(JLabel.class, l -> "Filename: notes.txt".equals(l.getText()));
		find(JLabel.class, l -> "File size: 11 bytes".equals(l.getText()));
		find(JLabel.class, l -> String.valueOf(l.getText()).startsWith("Upload date: "));
		// A non-image gets a 32-pixel-wide icon next to its filename, size and upload date.
		find(JLabel.class, l -> l.getIcon() != null && l.getIcon().getIconWidth() == 32);

		// Style flags are joined with underscores. nodelete hides the Delete that showdelete would
		// add, and readonly hides every button.
		open("/Files/v/doc?style=showdelete_upload");
		find(JButton.class, b -> "Upload...".equals(b.getText()));
		find(JButton.class, b -> "Delete".equals(b.getText()));
		open("/Files/v/doc?style=nodelete_showdelete_upload");
		find(JButton.class, b -> "Upload...".equals(b.getText()));
		assertFalse(showing(JButton.class, b -> "Delete".equals(b.getText())));
		open("/Files/v/doc?style=readonly_showdelete_upload");
		// Waits for the file info to load so the no-buttons check is not made before the panel
		// fills in.
		find(FilePreviewPanel.class, p -> p.getInfo() != null);
		assertFalse(showing(JButton.class, b -> true));
		popup();
		// Under readonly the popup still offers save and the two ways to open.
		assertEquals(List.of("Save...", "Open in default application", "Open in browser"), menuItems());
	}

	@Test
	void saveWritesTheStoredFileToTheChosenFile() throws Exception {
		byte[] content = "stored content".getBytes();
		TestHttp.upload(base + "/Files/s/doc", "upload", "report.txt", content);
		open("/Files/s/doc");
		popup();
		click(JMenuItem.class, "Save...");
		FileDialog dialog = find(FileDialog.class, d -> true);
		// The save dialog starts with the stored file's name.
		assertEquals("report.txt", dialog.getFile());
		File target = new File(tmp, "saved");
		assertTrue(target.mkdir());
		dialog.setDirectory(target.getPath());
		dialog.setFile("copy.txt");
		// Hiding the dialog ends it with the folder and name set above, as a user's choice would.
		dialog.setVisible(false);
		// The file is written after the dialog closes, so the test waits for it.
		waitFor(() -> new File(target, "copy.txt").isFile());
		assertArrayEquals(content, Files.readAllBytes(new File(target, "copy.txt").toPath()));
	}

	@Test
	void openGoesThroughLaunchBrowserWhoseCommandIsMissingHere() throws Exception {
		TestHttp.upload(base + "/Files/o/doc", "upload", "report.txt", "x".getBytes());
		open("/Files/o/doc");
		popup();
		click(JMenuItem.class, "Open in default application");
		// xdg-open is absent here, so opening fails and the applet shows the error in a dialog.
		JOptionPane error = find(JOptionPane.class, o -> true);
		assertEquals("Failure downloading or opening file", ((JDialog) SwingUtilities.getWindowAncestor(error)).getTitle());
		assertTrue(String.valueOf(error.getMessage()).contains("Cannot run program \"xdg-open\""), String.valueOf(error.getMessage()));
		click(JButton.class, "OK");

		popup();
		JMenuItem browser = find(JMenuItem.class, m -> "Open in browser".equals(m.getText()));
		AtomicReference<RuntimeException> thrown = new AtomicReference<>();
		// invokeAndWait runs the click on the event thread, so the exception thrown by the "Open
		// in browser" action is caught there and handed back.
		SwingUtilities.invokeAndWait(() -> {
			try {
				browser.doClick();
			} catch (RuntimeException e) {
				thrown.set(e);
			}
		});
		assertNotNull(thrown.get(), "the launch error reaches the event queue");
		assertTrue(thrown.get().getMessage().contains("Cannot run program \"xdg-open\""), thrown.get().getMessage());
	}

	@Test
	void deleteAfterConfirmationRemovesTheFileAndShowsTheEmptyState() throws Exception {
		TestHttp.upload(base + "/Files/d/doc", "upload", "gone.txt", "x".getBytes());
		open("/Files/d/doc?style=showdelete");
		click(JButton.class, "Delete");
		// Cancel keeps the stored file; the second Delete, answered OK, removes it.
		answer("Are you sure you want to delete this file?", "Cancel");
		assertTrue(new File(files, "d/doc/gone.txt").isFile());
		click(JButton.class, "Delete");
		answer("Are you sure you want to delete this file?", "OK");
		// The Upload... button appearing marks the empty state; the empty preview then has no
		// children.
		find(JButton.class, b -> "Upload...".equals(b.getText()));
		assertFalse(new File(files, "d/doc/gone.txt").exists());
		FilePreviewPanel preview = find(FilePreviewPanel.class, p -> p.getInfo() == null);
		// The component count is read on the event thread.
		SwingUtilities.invokeAndWait(() -> assertEquals(0, preview.getComponentCount()));
		assertFalse(((FileViewPanel) preview.getParent()).isResourceExists());
	}

	@Test
	void uploadButtonDropAndPasteSendFilesWithOverwriteConfirmation() throws Exception {
		File one = write("one.txt", "one");
		File two = write("two.txt", "two");
		File folder = new File(tmp, "Folder");
		write("Folder/inner.txt", "inner");

		// upload button over a stored file: asks first
		TestHttp.upload(base + "/Files/u/a", "upload", "old.txt", "old".getBytes());
		open("/Files/u/a?style=upload");
		click(JButton.class, "Upload...");
		JFileChooser chooser = find(JFileChooser.class, c -> true);
		SwingUtilities.invokeLater(() -> {
			chooser.setSelectedFile(one);
			chooser.approveSelection();
		});
		// Replacing asks first, and the item keeps only the new file, so old.txt is gone.
		answer("A file is already stored here. Do you want to replace it?", "OK");
		waitFor(() -> new File(files, "u/a/one.txt").isFile());
		find(JLabel.class, l -> "Filename: one.txt".equals(l.getText()));
		assertFalse(new File(files, "u/a/old.txt").exists());

		// a drop of several files onto the empty panel: one zip
		open("/Files/u/b");
		FilePreviewPanel preview = find(FilePreviewPanel.class, p -> true);
		// The drop event goes straight to the panel's drop target. Two files arrive as one
		// archive.zip with both entries at its top level.
		SwingUtilities.invokeAndWait(() -> preview.getDropTarget().drop(new Drop(preview, List.of(one, two))));
		waitFor(() -> new File(files, "u/b/archive.zip").isFile());
		try (ZipFile zip = new ZipFile(new File(files, "u/b/archive.zip"))) {
			assertNotNull(zip.getEntry("one.txt"));
			assertNotNull(zip.getEntry("two.txt"));
		}
		// noupload refuses a drop too
		open("/Files/u/d?style=noupload");
		FilePreviewPanel refusing = find(FilePreviewPanel.class, p -> true);
		SwingUtilities.invokeAndWait(() -> refusing.getDropTarget().drop(new Drop(refusing, List.of(one))));
		// noupload refuses the drop with a message, and no folder is created for the item.
		answer("Uploads are turned off for this item.", "OK");
		assertFalse(new File(files, "u/d").exists());

		// paste of a folder from the clipboard: confirmed, then sent as one zip
		open("/Files/u/c");
		// A folder on the clipboard is pasted as Folder.zip, with its entries under "Folder/".
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new FileList(List.of(folder)), null);
		popup();
		click(JMenuItem.class, "Paste");
		answer("The folder will be uploaded as one zip file. Continue?", "OK");
		waitFor(() -> new File(files, "u/c/Folder.zip").isFile());
		try (ZipFile zip = new ZipFile(new File(files, "u/c/Folder.zip"))) {
			assertNotNull(zip.getEntry("Folder/inner.txt"));
		}
	}

	@Test
	void unlicensedServerShowsTheErrorAndDemoShowsTheNotice() throws Exception {
		// Without the gate the page fails with the unlicensed error: a dialog first, then a label,
		// and no file panel.
		base = TestServer.start(tmp);
		open("/Applet/l/doc");
		answer("UnlicensedException: SuperContainer server is unlicensed, or demo mode has expired.", "OK");
		find(JLabel.class, l -> String.valueOf(l.getText()).startsWith("Unexpected error: java.lang.RuntimeException: com.nortetix.supercontainer.plugin.UnlicensedException"));
		assertFalse(showing(FileViewPanel.class, p -> true));

		base = TestServer.startBehindGate(tmp);
		// The isdemo parameter adds the demo notice, and the file panel is still shown.
		AppletHost.open(base + "/Files/l/doc", Map.of("isdemo", "true"));
		find(JLabel.class, l -> String.valueOf(l.getText()).contains("SuperContainer DEMO LICENSE"));
		find(FileViewPanel.class, p -> true);
	}

	// --- helpers ---

	private void open(String page) throws Exception {
		// Closing every window first makes the find below wait for the new applet rather than
		// match an old one.
		SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
		AppletHost.open(base + page, Map.of());
		find(FileViewApplet.class, a -> true);
	}

	/** Right-clicks the preview, as the platform's popup trigger. */
	private void popup() throws Exception {
		FilePreviewPanel preview = find(FilePreviewPanel.class, p -> true);
		// A press with popupTrigger set and button 3 at (10, 10) in the preview, which is how the
		// panel's popup is asked for.
		SwingUtilities.invokeAndWait(() -> preview.dispatchEvent(new MouseEvent(preview, MouseEvent.MOUSE_PRESSED,
				System.currentTimeMillis(), 0, 10, 10, 1, true, MouseEvent.BUTTON3)));
	}

	private List<String> menuItems() throws Exception {
		// Waits for the popup to show before reading every item's text in order on the event
		// thread.
		find(JMenuItem.class, m -> true);
		List<String> texts = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> all(JMenuItem.class, m -> true).forEach(m -> texts.add(m.getText())));
		return texts;
	}

	/** Waits for the option dialog holding the message and presses its button. */
	private void answer(String message, String button) throws Exception {
		JOptionPane pane = find(JOptionPane.class, o -> String.valueOf(o.getMessage()).contains(message));
		// Only a button inside that pane is pressed, so a button with the same label in another
		// dialog cannot be hit.
		AbstractButton b = find(AbstractButton.class, x -> button.equals(x.getText()) && SwingUtilities.isDescendingFrom(x, pane));
		SwingUtilities.invokeLater(b::doClick);
		// Returns only after the dialog has closed, so the next step sees what the answer did.
		waitFor(() -> !pane.isShowing());
	}

	private <T extends AbstractButton> void click(Class<T> type, String text) throws Exception {
		// Only an enabled button with that text is pressed.
		T button = find(type, b -> text.equals(b.getText()) && b.isEnabled());
		SwingUtilities.invokeLater(button::doClick);
	}

	private <T extends Component> T find(Class<T> type, Predicate<T> test) throws Exception {
		AtomicReference<T> found = new AtomicReference<>();
		waitFor(() -> {
			// The tree is read on the event thread; the first match in window order wins.
			SwingUtilities.invokeAndWait(() -> all(type, test).stream().findFirst().ifPresent(found::set));
			return found.get() != null;
		});
		return found.get();
	}

	private <T extends Component> boolean showing(Class<T> type, Predicate<T> test) throws Exception {
		AtomicReference<Boolean> result = new AtomicReference<>();
		// A single look with no waiting, used to check that something is absent.
		SwingUtilities.invokeAndWait(() -> result.set(!all(type, test).isEmpty()));
		return result.get();
	}

	private static <T extends Component> List<T> all(Class<T> type, Predicate<T> test) {
		List<T> result = new ArrayList<>();
		for (Window w : Window.getWindows()) {
			collect(w, type, test, result);
		}
		return result;
	}

	private static <T extends Component> void collect(Component c, Class<T> type, Predicate<T> test, List<T> result) {
		// A hidden component is skipped with its whole subtree, so closed dialogs and unshown
		// menus never match.
		if (!c.isShowing()) return;
		if (type.isInstance(c) && test.test(type.cast(c))) result.add(type.cast(c));
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) collect(child, type, test, result);
		}
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	private static void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			// On timeout the message lists the labels and buttons that are showing, to show where
			// the flow stopped.
			assertTrue(System.currentTimeMillis() < end, "timed out; showing: " + all(Component.class, c -> c instanceof JLabel || c instanceof AbstractButton));
			Thread.sleep(100);
		}
	}

	private File write(String path, String text) throws Exception {
		File file = new File(tmp, path);
		// Makes the parent folder, which "Folder/inner.txt" needs.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		return file;
	}

	private static byte[] jpg(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An all-black image of the given size, encoded as JPEG.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/** A file list, as a file manager puts it on the clipboard or drags it. */
	private static class FileList implements Transferable {
		private final List<File> list;

		FileList(List<File> list) {
			this.list = list;
		}

		public DataFlavor[] getTransferDataFlavors() {
			// Offers only the Java file-list flavor.
			return new DataFlavor[] {DataFlavor.javaFileListFlavor};
		}

		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return DataFlavor.javaFileListFlavor.equals(flavor);
		}

		/**
		 * Returns the list whatever flavor is asked for; callers are expected to check the flavor
		 * first.
		 */
		public Object getTransferData(DataFlavor flavor) {
			return list;
		}
	}

	/** The drop the window system hands the panel's drop target when files are dropped on it. */
	private static class Drop extends DropTargetDropEvent {
		private final FileList files;

		Drop(Component target, List<File> list) {
			// Built on the target's own drop context at point (10, 10), with copy as both the drop
			// action and the source actions.
			super(target.getDropTarget().getDropTargetContext(), new Point(10, 10), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY);
			files = new FileList(list);
		}

		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return files.isDataFlavorSupported(flavor);
		}

		public Transferable getTransferable() {
			return files;
		}

		/**
		 * Left empty because no window-system drag stands behind this event to be told the
		 * outcome.
		 */
		public void acceptDrop(int action) {
		}

		public void dropComplete(boolean success) {
		}
	}
}
