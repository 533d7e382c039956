/*
 * Runs the plug-in's server functions against a storage server that TestServer starts once for the
 * whole class behind its licence gate, with storage under the shared temporary folder. Each test
 * calls connect first, because server functions fail until SCSetBaseURL has succeeded. Tests then
 * upload with the upload helper and check the plug-in's answers or the files the server wrote
 * under files. stop restores java.io.tmpdir and stops the server. The server and its files are
 * shared, so each test works under its own record prefix (up, get, info, mv, login).
 */
package com.nortetix.supercontainer.plugin;

import com.nortetix.fmkit.types.FMBinary;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.supercontainer.TestServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.DateFormat;

import javax.imageio.ImageIO;

import static com.nortetix.supercontainer.plugin.PluginCalls.call;
import static org.junit.jupiter.api.Assertions.*;

/** The plug-in's jobs against the storage server started behind its licence gate, called through the framework. */
class SuperContainerPluginServerTest {
    /**
     * Static so that the one folder outlives every test and holds the class-wide server's storage.
     */
    @TempDir
    static File tmp;
    static File files;
    static String base;
    static String tmpDir;

    private final SuperContainerPlugin plugin = PluginCalls.newPlugin();

    @BeforeAll
    static void start() throws Exception {
        // startBehindGate returns the base address to which the tests append /Files and other
        // paths.
        base = TestServer.startBehindGate(new File(tmp, "server"));
        files = new File(tmp, "server/Files");
        // the plug-in's download cache goes to the scratch folder
        tmpDir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", tmp.getPath());
    }

    @AfterAll
    static void stop() throws Exception {
        System.setProperty("java.io.tmpdir", tmpDir);
        TestServer.stop();
    }

    /**
     * Every test calls this first because each test instance brings a fresh plug-in with no base
     * URL.
     */
    private void connect() {
        assertEquals("1", call(plugin, "SCSetBaseURL", base + "/Files"));
    }

    /**
     * Builds the arguments as path, data, then any name=value options, and expects "1". The
     * plug-in's last error text is fetched through the supplier only when the assertion fails.
     */
    private void upload(String path, Object data, String... options) {
        Object[] args = new Object[2 + options.length];
        args[0] = path;
        args[1] = data;
        System.arraycopy(options, 0, args, 2, options.length);
        assertEquals("1", call(plugin, "SCSetContainer", args), () -> plugin.getLastErrorText());
    }

    /**
     * Before any base URL is set, calls fail with a message asking for SCSetBaseURL. A URL not
     * ending at the Files folder is refused, and so is an unreachable port. The username and
     * password system properties cover only the login part and are cleared in finally, so other
     * tests run without them.
     */
    @Test
    void setBaseUrlChecksTheServerAndTheLogin() throws IOException {
        assertEquals("ERROR", call(plugin, "SCGetInfo", "a/1"));
        assertEquals("java.lang.NullPointerException: You must call SCSetBaseURL before calling this function.", call(plugin, "SCLastError"));
        assertEquals("ERROR", call(plugin, "SCSetBaseURL", base + "/Other"));
        assertTrue(call(plugin, "SCLastError").contains("is configured incorrectly, it should point to the Files directory"));
        // Port 1 on localhost is expected to have nothing listening, which gives the connection
        // failure.
        assertEquals("ERROR", call(plugin, "SCSetBaseURL", "http://localhost:1/SuperContainer/Files"));
        assertTrue(call(plugin, "SCLastError").startsWith("java.io.IOException: Unable to connect to http://localhost:1/SuperContainer/Files."));
        connect();

        System.setProperty("username", "sam");
        System.setProperty("password", "secret");
        try {
            assertEquals("ERROR", call(plugin, "SCSetBaseURL", base + "/Files", "sam", "wrong"));
            assertTrue(call(plugin, "SCLastError").startsWith("com.nortetix.supercontainer.plugin.InvalidCredentialsException: Invalid credentials!"));
            // A refused login also drops the base URL that connect set just before.
            assertEquals("ERROR", call(plugin, "SCGetInfo", "a/1"), "a refused login clears the base URL");
            assertEquals("1", call(plugin, "SCSetBaseURL", base + "/SingleFile/", "sam", "secret"));
            upload("login/1", TestServer.write(tmp, "up/a.txt", "abc".getBytes()).getPath());
            assertTrue(call(plugin, "SCGetInfo", "login/1").startsWith("a.txt\r3\r"));
        } finally {
            System.clearProperty("username");
            System.clearProperty("password");
        }
    }

    /**
     * A path argument uploads the file under its own name. Container data with filename= is stored
     * under that name and replaces what the record held. A folder path is zipped into folder.zip
     * and flagged as autozipped in the record's meta properties.
     */
    @Test
    void setContainerUploadsAFileContainerDataOrAFolderAsAZip() throws Exception {
        connect();
        upload("up/1", TestServer.write(tmp, "up/a.txt", "alpha".getBytes()).getPath());
        assertEquals("alpha", Files.readString(new File(files, "up/1/a.txt").toPath()));

        upload("up/1", FMBinary.fmBinaryForFile(TestServer.write(tmp, "up/b.txt", "beta".getBytes())), "filename=renamed.txt");
        // Names starting with a dot, such as the meta file, are filtered out, so the list shows
        // that only the renamed file remains.
        assertArrayEquals(new String[] {"renamed.txt"}, new File(files, "up/1").list((dir, name) -> !name.startsWith(".")));
        assertEquals("beta", Files.readString(new File(files, "up/1/renamed.txt").toPath()));

        TestServer.write(tmp, "up/folder/x.txt", "x".getBytes());
        TestServer.write(tmp, "up/folder/sub/y.txt", "y".getBytes());
        upload("up/2", new File(tmp, "up/folder").getPath());
        assertTrue(new File(files, "up/2/folder.zip").isFile());
        assertTrue(Files.readString(new File(files, "up/2/.supercontainer_meta.properties").toPath()).contains("x-supercontainer-autozip=true"));
    }

    @Test
    void getContainerAndDownloadFetchTheFileOrAThumbnailAndUnpackAZip() throws Exception {
        connect();
        byte[] photo = TestServer.png(400, 300);
        upload("get/1", FMBinary.fmBinaryForFile(TestServer.write(tmp, "get/photo.png", photo)));
        FMType whole = plugin.callFunction("SCGetContainer", null, new FMText("get/1"));
        assertArrayEquals(photo, ((FMBinary) whole).getData());
        assertEquals(FMBinary.PNG, ((FMBinary) whole).getStreamType());
        // With a width and height of 100, the 400x300 image is scaled to fit while keeping its
        // ratio, which gives 100x75.
        FMBinary thumb = (FMBinary) plugin.callFunction("SCGetContainer", null, new FMText("get/1"), new FMText("100"), new FMText("100"));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(thumb.getData()));
        assertEquals(100, image.getWidth());
        assertEquals(75, image.getHeight());
        // A missing record gives null here rather than ERROR.
        assertNull(call(plugin, "SCGetContainer", "get/none"));

        File dest = new File(tmp, "downloads");
        // SCDownload saves the file under the destination folder and returns its file URL. The
        // filename option renames the saved copy.
        String url = call(plugin, "SCDownload", "get/1", dest.getPath());
        assertEquals("file://" + new File(dest, "photo.png").toURI().getPath(), url);
        assertArrayEquals(photo, Files.readAllBytes(new File(URI.create(url)).toPath()));
        call(plugin, "SCDownload", "get/1", dest.getPath(), "", "", "filename=copy.png", "progress=false");
        assertArrayEquals(photo, Files.readAllBytes(new File(dest, "copy.png").toPath()));

        TestServer.write(tmp, "get/folder/x.txt", "x".getBytes());
        TestServer.write(tmp, "get/folder/sub/y.txt", "y".getBytes());
        upload("get/2", new File(tmp, "get/folder").getPath());
        // A record stored as an autozipped folder is unpacked on download, and the URL points at
        // the folder with a trailing slash.
        assertEquals("file://" + dest.toURI().getPath() + "folder/", call(plugin, "SCDownload", "get/2", dest.getPath()));
        assertEquals("y", Files.readString(new File(dest, "folder/sub/y.txt").toPath()));

        // Unlike SCGetContainer, downloading a missing record is an error.
        assertEquals("ERROR", call(plugin, "SCDownload", "get/none", dest.getPath()));
        assertEquals("java.io.FileNotFoundException: No such folderPath on SuperContainer server: get/none", call(plugin, "SCLastError"));
    }

    @Test
    void getInfoGivesNameSizeDateAndTheAskedFields() throws Exception {
        connect();
        byte[] photo = TestServer.png(40, 30);
        upload("info/1", FMBinary.fmBinaryForFile(TestServer.write(tmp, "info/p.png", photo)));
        // Splitting with -1 keeps trailing empty fields, so the count of lines matches what the
        // plug-in sent. One argument may hold several field names separated by newlines, so MD5
        // and width both come from the second argument, and a leading slash in the path is
        // accepted.
        String[] lines = call(plugin, "SCGetInfo", "/info/1", "MD5\nwidth", "height", "dimension", "note").split("\r", -1);
        assertEquals("p.png", lines[0]);
        assertEquals(String.valueOf(photo.length), lines[1]);
        // The third line is a date in the default locale's short date and medium time form.
        assertNotNull(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).parse(lines[2]));
        // The expected hash is written as 32 lower-case hex digits with leading zeros kept.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(photo)));
        // After name, size and date, the asked fields follow in order, and an unknown name such as
        // note comes back as itself.
        assertArrayEquals(new String[] {md5, "40", "30", "40x30", "note"}, java.util.Arrays.copyOfRange(lines, 3, lines.length));
        assertNull(call(plugin, "SCGetInfo", "info/none"));
    }

    /**
     * SCMove renames the record on the server, and SCDelete accepts a full URL as well as a record
     * path.
     */
    @Test
    void moveAndDeleteChangeTheServer() throws Exception {
        connect();
        upload("mv/1", TestServer.write(tmp, "mv/a.txt", "a".getBytes()).getPath());
        assertEquals("1", call(plugin, "SCMove", "mv/1", "mv/2"));
        assertNull(call(plugin, "SCGetInfo", "mv/1"));
        assertEquals("a", Files.readString(new File(files, "mv/2/a.txt").toPath()));
        assertEquals("1", call(plugin, "SCDelete", base + "/Files/mv/2"));
        assertNull(call(plugin, "SCGetInfo", "mv/2"));
        assertFalse(new File(files, "mv/2/a.txt").exists());
    }
}
