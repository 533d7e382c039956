/*
 * Exercises the plug-in's local-file functions by name through PluginCalls.call, which gives back
 * the function's text, "1" for success or "ERROR", with the error text left for SCLastError. Each
 * test builds files under the JUnit temporary folder with write, calls one or more functions and
 * then checks both the answer and what is on disk. Some tests change the os.name and
 * java.io.tmpdir system properties to steer the plug-in. restore puts the values captured at
 * construction back after each test, so later tests see the real platform. The chooser test runs
 * the blocking call on another thread and drives the dialog through the Swing event queue.
 */
package com.nortetix.supercontainer.plugin;

import com.nortetix.fm.FMFileUtils;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import static com.nortetix.supercontainer.plugin.PluginCalls.call;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/** The plug-in's jobs on local files, called through the plug-in framework. */
class SuperContainerPluginLocalTest {
    /**
     * JUnit injects a fresh folder for each test and removes it afterwards, so files from one test
     * never reach another.
     */
    @TempDir
    File tmp;

    /**
     * JUnit makes a new instance for each test method by default, so each test starts with its own
     * plug-in and no earlier last error.
     */
    private final SuperContainerPlugin plugin = PluginCalls.newPlugin();
    /**
     * Captured when the instance is made, before any test changes the properties, so restore can
     * put the machine's real values back.
     */
    private final String osName = System.getProperty("os.name");
    private final String tmpDir = System.getProperty("java.io.tmpdir");

    @AfterEach
    void restore() {
        System.setProperty("os.name", osName);
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    /**
     * Creates missing parent folders and writes the file's own name as its content, so a test can
     * tell which file ended up where; for example a.txt holds the bytes of "a.txt".
     */
    private File write(File file) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), file.getName().getBytes());
        return file;
    }

    /**
     * Splits a carriage-return separated result into a set, so comparisons ignore the order in
     * which the plug-in lists files.
     */
    private static HashSet<String> lines(String text) {
        return new HashSet<>(Arrays.asList(text.split("\r")));
    }

    /**
     * Without a depth argument only the top folder is listed: a.txt and the Tool.app bundle count
     * as entries, while the hidden file, the sub folder and the file inside the bundle do not.
     * With "1" and a plain path the scan goes one level down and adds sub/b.txt, but the bundle is
     * still not entered. The lower-case name shows that function names match regardless of case.
     */
    @Test
    void scanDirectoryListsVisibleFilesAndBundles() throws IOException {
        File a = write(new File(tmp, "a.txt"));
        File b = write(new File(tmp, "sub/b.txt"));
        write(new File(tmp, ".hidden"));
        File bundle = new File(tmp, "Tool.app");
        write(new File(bundle, "inside.txt"));
        String top = FMFileUtils.convertToFileMaker(tmp);

        assertEquals(lines(FMFileUtils.convertToFileMaker(a) + "\r" + FMFileUtils.convertToFileMaker(bundle)),
                lines(call(plugin, "SCScanDirectory", top)));
        assertEquals(lines(FMFileUtils.convertToFileMaker(a) + "\r" + FMFileUtils.convertToFileMaker(bundle) + "\r"
                + FMFileUtils.convertToFileMaker(b)), lines(call(plugin, "scscandirectory", tmp.getPath(), "1")));
    }

    /**
     * The error text survives repeated SCLastError calls and is cleared by the next call to any
     * other function, here SCVersion. An ordinary exception is reported with its class name in
     * front.
     */
    @Test
    void lastErrorStaysUntilAnotherFunctionIsCalled() {
        File missing = new File(tmp, "missing");
        assertEquals("ERROR", call(plugin, "SCScanDirectory", missing.getPath()));
        String error = "java.io.FileNotFoundException: Could not find directory: " + missing;
        assertEquals(error, call(plugin, "SCLastError"));
        assertEquals(error, call(plugin, "SCLastError"));
        assertEquals("2.744", call(plugin, "SCVersion"));
        assertNull(call(plugin, "SCLastError"));
        // a FeedbackException's text is shown as it is
        assertEquals("ERROR", call(plugin, "SCMoveLocalFile", "", missing.getPath()));
        assertEquals("sourceFile should not be null", call(plugin, "SCLastError"));
    }

    /**
     * The move creates the missing folders on the way to the destination and accepts the
     * destination in converted form. It refuses to replace an existing file and leaves that source
     * file in place.
     */
    @Test
    void moveLocalFileMovesIntoNewFolderButNotOverAnExistingFile() throws IOException {
        File source = write(new File(tmp, "a.txt"));
        File dest = new File(tmp, "new/folder/b.txt");
        assertEquals("1", call(plugin, "SCMoveLocalFile", source.getPath(), FMFileUtils.convertToFileMaker(dest)));
        assertFalse(source.exists());
        assertEquals("a.txt", new String(Files.readAllBytes(dest.toPath())));

        File other = write(new File(tmp, "c.txt"));
        assertEquals("ERROR", call(plugin, "SCMoveLocalFile", other.getPath(), dest.getPath()));
        assertTrue(call(plugin, "SCLastError").contains("already exists"));
        assertTrue(other.exists());
    }

    /**
     * A file already deleted is refused the second time, and a folder path is refused while the
     * folder stays.
     */
    @Test
    void deleteLocalFileDeletesFilesOnly() throws IOException {
        File file = write(new File(tmp, "sub/a.txt"));
        assertEquals("1", call(plugin, "SCDeleteLocalFile", file.getPath()));
        assertFalse(file.exists());
        assertEquals("ERROR", call(plugin, "SCDeleteLocalFile", file.getPath()));
        assertTrue(call(plugin, "SCLastError").contains("File does not exist"));
        assertEquals("ERROR", call(plugin, "SCDeleteLocalFile", file.getParent()));
        assertTrue(call(plugin, "SCLastError").contains("Cannot delete directory"));
        assertTrue(file.getParentFile().exists());
    }

    @Test
    void clearLocalCacheRemovesTheDownloadFolder() throws IOException {
        // The cache folder is placed under java.io.tmpdir and named after the user, so pointing
        // the property at the test folder keeps the clearing inside it; restore undoes this.
        System.setProperty("java.io.tmpdir", tmp.getPath());
        File cache = new File(tmp, "supercontainer_downloads_" + System.getProperty("user.name"));
        write(new File(cache, "Files/1/a.txt"));
        File other = write(new File(tmp, "other.txt"));
        // Clearing removes the cache folder with everything below it and leaves other files in the
        // temp folder alone.
        assertEquals("1", call(plugin, "SCClearLocalCache"));
        assertFalse(cache.exists());
        assertTrue(other.exists());
    }

    /**
     * The folder and file URLs are resolved from one of two base-path arguments, and which one is
     * used depends on the os.name property.
     */
    @Test
    void folderAndFileUrlsFollowThePlatform() throws IOException {
        File folder = new File(tmp, "base/Folder 1");
        write(new File(folder, ".DS_Store"));
        File file = write(new File(folder, "doc.pdf"));
        String base = new File(tmp, "base").getPath();

        // This first call runs under the machine's own os.name, and the test expects the function
        // to be unavailable there.
        assertEquals("ERROR", call(plugin, "SCGetFolderURL", base, base, "Folder 1"));
        assertTrue(call(plugin, "SCLastError").contains("not available on this operating system"));

        // Under a Mac name the first base path is used. The file URL picks the folder's one file
        // and skips .DS_Store, and a missing folder raises an IOException.
        System.setProperty("os.name", "Mac OS X");
        assertEquals("file://" + folder.toURI().getPath(), call(plugin, "SCGetFolderURL", base, "", "Folder 1"));
        assertEquals("file://" + file.toURI().getPath(), call(plugin, "SCGetFileURL", base, "", "Folder 1"));
        assertEquals("ERROR", call(plugin, "SCGetFileURL", base, "", "Folder 2"));
        assertEquals("java.io.IOException: Folder directory does not exist or is not set correctly", call(plugin, "SCLastError"));

        // Under a Windows name the second base path is used instead. That path must be set, while
        // the first may be null.
        System.setProperty("os.name", "Windows 10");
        assertEquals("file://" + file.toURI().getPath(), call(plugin, "SCGetFileURL", null, base, "Folder 1"));
        assertEquals("ERROR", call(plugin, "SCGetFileURL", base, null, "Folder 1"));
        assertTrue(call(plugin, "SCLastError").contains("winPath must not be empty"));
    }

    /**
     * This test needs a display. SCChooseFile blocks until the dialog closes, so it runs on a pool
     * thread while this thread finds the chooser and approves or cancels it. After approval,
     * SCPluginModelPrefs reports the start folder as the last folder. A cancel gives null, and an
     * unknown file type is refused with an IllegalArgumentException.
     */
    @Test
    void chooseFileReturnsTheChosenFolderOrNothingWhenCancelled() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        File start = new File(tmp, "start");
        File chosen = new File(start, "chosen");
        chosen.mkdirs();

        CompletableFuture<String> result = CompletableFuture.supplyAsync(() -> call(plugin, "SCChooseFile", start.getPath(), "folders", "Pick"));
        JFileChooser chooser = waitForChooser();
        assertEquals("Pick", chooser.getDialogTitle());
        assertEquals(start, chooser.getCurrentDirectory());
        // Chooser changes go through the event thread, and approveSelection closes the dialog so
        // the pending call can return.
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(chosen);
            chooser.approveSelection();
        });
        assertEquals(FMFileUtils.convertToFileMaker(chosen), result.get(10, TimeUnit.SECONDS));
        assertEquals(start, SCPluginModelPrefs.getLastDir());

        result = CompletableFuture.supplyAsync(() -> call(plugin, "SCChooseFile", start.getPath(), "files and folders"));
        JFileChooser second = waitForChooser();
        assertEquals(JFileChooser.FILES_AND_DIRECTORIES, second.getFileSelectionMode());
        SwingUtilities.invokeAndWait(second::cancelSelection);
        assertNull(result.get(10, TimeUnit.SECONDS));

        assertEquals("ERROR", call(plugin, "SCChooseFile", start.getPath(), "pictures"));
        assertTrue(call(plugin, "SCLastError").startsWith("java.lang.IllegalArgumentException: fileType must be one of"));
    }

    /**
     * Polls up to 100 times, 100 ms apart (about ten seconds), for a showing dialog whose content
     * pane holds a JFileChooser as its first component. The window list is read on the event
     * thread, and if several dialogs match, the last one found wins.
     */
    private static JFileChooser waitForChooser() throws Exception {
        for (int i = 0; i < 100; i++) {
            JFileChooser[] found = new JFileChooser[1];
            EventQueue.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponentCount() > 0
                            && ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser) {
                        found[0] = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
                    }
                }
            });
            if (found[0] != null) {
                return found[0];
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no file chooser shown");
    }
}
