/*
 * Exercises the io file helpers against a JUnit temp folder: zipping a folder and extracting it
 * again, copying and deleting trees, choosing an unused numbered name, moving files and creating
 * folders. The write helper makes missing parent folders before writing UTF-8 text, so a test can
 * set up nested files in one call.
 */
package com.nortetix.io;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.*;

class IOUtilsTest {
    @TempDir
    File tmp;

    private File write(File file, String text) throws IOException {
        // The result of mkdirs is ignored; Files.write fails anyway if the folder could not be
        // made.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    void zipRoundTripThroughZipCreatorAndZipExtractor() throws IOException {
        File source = new File(tmp, "folder");
        write(new File(source, "a.txt"), "alpha");
        write(new File(source, "sub/b.txt"), "beta");
        File zip = new File(tmp, "out/folder.zip");
        // out/ is not created beforehand, so createZip has to make the zip's parent folder.
        new ZipCreator().createZip(source, zip);

        File dest = new File(tmp, "unzipped");
        File[] written;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            written = new ZipExtractor().extractZip(in, dest);
        }
        // Entries keep the source folder's name at the top, so files land under dest/folder.
        assertEquals("alpha", IOUtils.fileAsString(new File(dest, "folder/a.txt")));
        assertEquals("beta", IOUtils.fileAsString(new File(dest, "folder/sub/b.txt")));
        // At least the two files plus one folder, without fixing how many folder entries are
        // reported.
        assertTrue(written.length >= 3);

        // extracting again over existing files fails unless overwriting is asked for
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            assertThrows(IOException.class, () -> new ZipExtractor().extractZip(in, dest));
        }
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // The extra true allows replacing existing files, so this pass must not throw.
            new ZipExtractor().extractZip(in, dest, true);
        }
    }

    @Test
    void deleteRecursiveRemovesNestedFoldersAndCopyDirectoryCopiesThem() throws IOException {
        File root = new File(tmp, "root");
        write(new File(root, "x/y/z.txt"), "z");
        write(new File(root, "top.txt"), "t");
        File copy = new File(tmp, "copy");
        IOUtils.copyDirectory(root, copy);
        assertEquals("z", IOUtils.fileAsString(new File(copy, "x/y/z.txt")));

        // Only the original tree is removed; the copy made earlier stays.
        assertTrue(IOUtils.deleteRecursive(root));
        assertFalse(root.exists());
        assertTrue(new File(copy, "top.txt").exists());
        // A path that never existed still counts as deleted.
        assertTrue(IOUtils.deleteRecursive(new File(tmp, "never-there")));
    }

    @Test
    void ensureUniqueFilenameNumbersTakenNames() throws IOException {
        File file = new File(tmp, "report.txt");
        assertEquals(file, IOUtils.ensureUniqueFilename(file));
        write(file, "1");
        // A number goes before the extension: report.txt becomes report 2.txt, and report 3.txt
        // once that exists.
        File second = IOUtils.ensureUniqueFilename(file);
        assertEquals("report 2.txt", second.getName());
        write(second, "2");
        assertEquals("report 3.txt", IOUtils.ensureUniqueFilename(file).getName());
        // asking for a numbered copy never gives back the free original name
        assertEquals("free 2.bak", IOUtils.ensureUniqueFilename(new File(tmp, "free.bak"), true).getName());
    }

    @Test
    void moveFileRefusesToReplaceUnlessAsked() throws IOException {
        File a = write(new File(tmp, "a.txt"), "a");
        File b = write(new File(tmp, "b.txt"), "b");
        assertThrows(IOException.class, () -> IOUtils.moveFile(a, b));
        IOUtils.moveFile(a, b, true);
        assertFalse(a.exists());
        assertEquals("a", IOUtils.fileAsString(b));
        // a.txt is gone after the move, so moving it again fails.
        assertThrows(IOException.class, () -> IOUtils.moveFile(a, new File(tmp, "c.txt")));
    }

    @Test
    void mkdirsTellsWhetherItCreatedTheFolder() throws IOException {
        File dir = new File(tmp, "m/n");
        assertTrue(IOUtils.mkdirs(dir));
        // The second call returns false because nothing was created; creating beneath a file
        // throws.
        assertFalse(IOUtils.mkdirs(dir));
        File blocker = write(new File(tmp, "file"), "x");
        assertThrows(IOException.class, () -> IOUtils.mkdirs(new File(blocker, "sub")));
    }
}
