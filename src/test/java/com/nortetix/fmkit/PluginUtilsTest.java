/*
 * Checks the conversion of host-style file paths to File objects, the parsing of key=value strings
 * into Properties and the reading of booleans from text. Paths with a prefix such as filemac:,
 * filewin: or imagelinux: and plain paths all map to local files, and a folder path produced by
 * FMFileUtils maps back to the same folder.
 */
package com.nortetix.fmkit;

import com.nortetix.fm.FMFileUtils;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class PluginUtilsTest {
    @TempDir
    File tmp;

    @Test
    void hostPathsBecomeFilesAndBack() {
        assertNull(PluginUtils.fileForFMPath(" "));
        // The mac form drops the volume name after the prefix, even one that does not exist.
        assertEquals(new File("/Users/me/a.txt"), PluginUtils.fileForFMPath("filemac:/No Such Volume/Users/me/a.txt"));
        assertEquals(new File("C:" + File.separator + "dir" + File.separator + "a.txt"), PluginUtils.fileForFMPath("filewin:/C:/dir/a.txt"));
        assertEquals(new File("/srv/a.txt"), PluginUtils.fileForFMPath("imagelinux:/srv/a.txt"));
        assertEquals(new File("/srv/a.txt"), PluginUtils.fileForFMPath("/srv/a.txt"));

        File folder = new File(tmp, "my folder");
        folder.mkdir();
        // A folder round-trips: the host form keeps the space and ends with a slash, and
        // converting back gives the original File.
        String hostPath = FMFileUtils.convertToFileMaker(folder);
        assertTrue(hostPath.endsWith("my folder/"));
        assertEquals(folder, PluginUtils.fileForFMPath(hostPath));
    }

    @Test
    void keyValuesKeepTheirCase() {
        // Splits at the first '=' only and trims key and value, so " filename = a=b.txt " gives
        // key filename and value a=b.txt; a bare key gets "".
        Properties p = PluginUtils.convertKeyValuesToMap(new String[]{"showSaveDialog=yes", " filename = a=b.txt ", "flag", ""});
        assertEquals("yes", p.getProperty("showSaveDialog"));
        assertNull(p.getProperty("showsavedialog"));
        assertEquals("a=b.txt", p.getProperty("filename"));
        assertEquals("", p.getProperty("flag"));
        PluginUtils.clearZeroLengthStrings(p);
        assertFalse(p.containsKey("flag"));
        assertTrue(PluginUtils.convertKeyValuesToMap(null).isEmpty());
    }

    @Test
    void booleansFromText() {
        // Any non-zero number counts as true, negatives and fractions included; words such as
        // "maybe" count as false.
        for (String yes : new String[]{"true", "YES", "1", "-2.5"}) {
            assertTrue(PluginUtils.booleanForString(yes), yes);
        }
        for (String no : new String[]{null, "", "false", "no", "0", "0.0", "maybe"}) {
            assertFalse(PluginUtils.booleanForString(no), no);
        }
    }
}
