/*
 * Checks per-folder server behaviour. Before the server starts, each folder under conf gets an
 * sc.properties file; the tests then upload or read under the matching Files path and check the
 * responses and the files on disk. Encryption and the image checks come from the properties alone,
 * while the password, rotate, callback and unzip extensions are registered on their folders'
 * configurations after the start. A form upload answers 302 on success and a PUT answers 201.
 * Refusals come back as 400 or 401. All tests share one server and one folder, so each uses its
 * own record path.
 */
package com.nortetix.supercontainer.web;

import com.nortetix.supercontainer.TestHttp;
import com.nortetix.supercontainer.TestServer;
import com.nortetix.supercontainer.config.ResourceConfig;
import com.nortetix.supercontainer.config.ResourceConfigCache;
import com.nortetix.supercontainer.extensions.Extension;
import com.nortetix.supercontainer.extensions.builtin.PasswordProtectExtension;
import com.nortetix.supercontainer.extensions.builtin.RotateExtension;
import com.nortetix.supercontainer.extensions.extra.CallbackExtension;
import com.nortetix.supercontainer.extensions.extra.UnzipExtension;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Encrypted storage, the upload checks and the extensions, behind the licence gate. Installed
 * extensions are turned off by ResourceConfigCache's expiry date, so each is registered on its
 * folder's ResourceConfig the way its rescan does.
 */
class ExtensionsTest {
	@TempDir
	static File tmp;
	static File files;
	static String base;

	@BeforeAll
	static void start() throws Exception {
		TestServer.write(tmp, "conf/enc/sc.properties", "encryption=AES\n".getBytes());
		TestServer.write(tmp, "conf/img/sc.properties", "com.nortetix.supercontainer.min-pixel-width=50\ncom.nortetix.supercontainer.min-pixel-height=30\nconvertToJPG=true\n".getBytes());
		TestServer.write(tmp, "conf/pw/sc.properties", "auth.readOnlyPassword=look\nauth.readWritePassword=edit\n".getBytes());
		// The rot and cb folders get empty settings and rely only on the extensions registered
		// below.
		TestServer.write(tmp, "conf/rot/sc.properties", new byte[0]);
		TestServer.write(tmp, "conf/cb/sc.properties", new byte[0]);
		TestServer.write(tmp, "conf/zip/sc.properties", "com.nortetix.extension.unzip=true\n".getBytes());
		base = TestServer.startBehindGate(tmp);
		files = new File(tmp, "Files");
		register("/pw", new PasswordProtectExtension());
		register("/rot", new RotateExtension());
		register("/cb", new CallbackExtension());
		register("/zip", new UnzipExtension());
	}

	@AfterAll
	static void stop() throws Exception {
		TestServer.stop();
	}

	/**
	 * Scans the folder's configuration through the shared cache and lets the extension add itself.
	 * sortPlugins runs after registration so that the new extension takes its place in the
	 * configuration's order.
	 */
	static void register(String folder, Extension extension) {
		ResourceConfig config = ResourceConfigCache.sharedInstance().scan(folder);
		extension.registerWithConfig(config);
		config.sortPlugins();
	}

	/** An image whose left half is red. */
	static byte[] image(int width, int height, String format) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// Columns below width / 2 are pure red and the rest stay black; for example, width 80
		// makes columns 0 to 39 red.
		for (int x = 0; x < width / 2; x++) for (int y = 0; y < height; y++) image.setRGB(x, y, 0xff0000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	/**
	 * Both a form upload and a PUT are stored encrypted, after which a 16-byte key file exists
	 * under keys. The text is longer than one 16-byte block.
	 */
	@Test
	void encryptedFolderStoresCipherTextAndRawDataDecrypts() throws Exception {
		byte[] text = "secret text, more than one block long".getBytes();
		assertEquals(302, TestHttp.upload(base + "/Files/enc/r1", "upload", "a.txt", text).statusCode());
		assertEquals(201, TestHttp.send("PUT", base + "/Files/enc/r2/b.txt", HttpRequest.BodyPublishers.ofByteArray(text)).statusCode());
		assertEquals(16, new File(tmp, "keys/AES.key").length(), "an AES key is made under keys/");
		for (String stored : new String[] {"enc/r1/a.txt", "enc/r2/b.txt"}) {
			byte[] onDisk = Files.readAllBytes(new File(files, stored).toPath());
			// Reading the bytes as ISO-8859-1 maps every byte to one char, so the plain word could
			// only appear if it were stored unencrypted.
			assertFalse(new String(onDisk, StandardCharsets.ISO_8859_1).contains("secret"), stored);
			// RawData hands back the decrypted bytes.
			assertArrayEquals(text, TestHttp.getBytes(base + "/RawData/" + stored).body(), stored);
		}
	}

	/**
	 * A 20x40 PNG fails the 50x30 minimum on width and nothing is stored, while 60x40 passes.
	 */
	@Test
	void uploadChecksMinimumPixelsAndConvertsTiffToJpeg() throws Exception {
		HttpResponse<String> small = TestHttp.upload(base + "/Files/img/small", "upload", "s.png", image(20, 40, "png"));
		assertEquals(400, small.statusCode());
		assertEquals("Image must be at least 50x30", small.headers().firstValue("X-ErrorMessage").orElse(null));
		assertFalse(new File(files, "img/small").exists());
		assertEquals(302, TestHttp.upload(base + "/Files/img/big", "upload", "b.png", image(60, 40, "png")).statusCode());
		assertTrue(new File(files, "img/big/b.png").exists());
		// In a folder without settings the limit is taken from the request parameter. With only a
		// width given, the 40-pixel height is not checked.
		String widthOnly = base + "/Files/other/r?com.nortetix.supercontainer.min-pixel-width=50";
		assertEquals(400, TestHttp.upload(widthOnly, "upload", "b.png", image(40, 40, "png")).statusCode(),
				"without a folder setting the request parameter counts");
		assertEquals(302, TestHttp.upload(widthOnly, "upload", "b.png", image(60, 40, "png")).statusCode(), "a limit not set is no limit");

		// convertToJPG turns the TIFF into scan.jpg with its width of 60 kept, and no TIFF is left
		// in the folder.
		assertEquals(302, TestHttp.upload(base + "/Files/img/tif", "upload", "scan.tif", image(60, 40, "tiff")).statusCode());
		assertArrayEquals(new String[] {"scan.jpg"}, new File(files, "img/tif").list());
		assertEquals(60, ImageIO.read(new File(files, "img/tif/scan.jpg")).getWidth());
	}

	/**
	 * Before any password, every action is refused with a Basic challenge, though the folder page
	 * itself still shows. Only the Basic scheme is read, and the user name in it is ignored.
	 */
	@Test
	void passwordProtectedFolderAsksBeforeEachAction() throws Exception {
		TestServer.write(tmp, "Files/pw/r/a.txt", "a".getBytes());
		assertEquals(200, TestHttp.get(base + "/Files/pw/r?style=noapplet").statusCode(), "the page shows");
		HttpResponse<String> raw = TestHttp.get(base + "/RawData/pw/r/a.txt");
		assertEquals(401, raw.statusCode());
		assertEquals("Basic realm=\"SuperContainer\"", raw.headers().firstValue("WWW-Authenticate").orElse(null));
		assertEquals(401, TestHttp.upload(base + "/Files/pw/r", "upload", "b.txt", "b".getBytes()).statusCode());
		assertEquals(401, TestHttp.postForm(base + "/Files/pw/r", "delete=1").statusCode());
		assertEquals(401, TestHttp.get(base + "/RawData/pw/r/a.txt", "Authorization", "Bearer look").statusCode(), "only Basic is read");

		// the read-only password shows, but does not change
		assertEquals(200, TestHttp.get(base + "/RawData/pw/r/a.txt", "Authorization", basic("any:look")).statusCode());
		// The read-only password is refused for changes whether it comes as a header or as a
		// password parameter.
		assertEquals(401, TestHttp.upload(base + "/Files/pw/r?password=look", "upload", "b.txt", "b".getBytes()).statusCode());
		assertEquals(401, TestHttp.postForm(base + "/Files/pw/r", "delete=1&password=look").statusCode());
		assertArrayEquals(new String[] {"a.txt"}, new File(files, "pw/r").list());

		// The read-write password allows the upload. b.txt replaces a.txt, and the later delete
		// removes the whole record folder.
		assertEquals(302, TestHttp.upload(base + "/Files/pw/r", "upload", "b.txt", "b".getBytes(), "Authorization", basic("any:edit")).statusCode());
		assertArrayEquals(new String[] {"b.txt"}, new File(files, "pw/r").list());
		assertEquals(302, TestHttp.postForm(base + "/Files/pw/r", "delete=1&password=edit").statusCode());
		assertFalse(new File(files, "pw/r").exists());
	}

	static String basic(String userAndPassword) {
		// Encodes user:password as UTF-8 and then Base64, the form of an HTTP Basic credential.
		return "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void rotateTurnsTheUploadedImageClockwise() throws Exception {
		// rotate=90 turns an 80x40 JPEG into 40x80. A clockwise turn moves the red left half to
		// the top.
		assertEquals(302, TestHttp.upload(base + "/Files/rot/r?rotate=90", "upload", "wide.jpg", image(80, 40, "jpg")).statusCode());
		BufferedImage rotated = ImageIO.read(new File(files, "rot/r/wide.jpg"));
		assertEquals(40, rotated.getWidth());
		assertEquals(80, rotated.getHeight());
		// Pixel (20,10) near the top must be mostly red and (20,70) near the bottom nearly free of
		// red; the wide thresholds allow for JPEG loss.
		assertTrue((rotated.getRGB(20, 10) & 0xff0000) > 0xc00000 && (rotated.getRGB(20, 70) & 0xff0000) < 0x400000, "the red left half is now on top");
	}

	@Test
	void callbackIsCalledAfterAnUpload() throws Exception {
		BlockingQueue<String> calls = new ArrayBlockingQueue<>(5);
		// A local HTTP server on a free port records each request's method and URI in the queue.
		HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
		server.createContext("/", exchange -> {
			calls.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			String callback = "http://localhost:" + server.getAddress().getPort() + "/uploaded?id=7";
			// The callback URL is encoded so that its own query survives as one parameter. The
			// server then POSTs to it with the query kept.
			assertEquals(302, TestHttp.upload(base + "/Files/cb/r?callback=" + URLEncoder.encode(callback, "UTF-8"), "upload", "a.txt", "a".getBytes()).statusCode());
			assertEquals("POST /uploaded?id=7", calls.poll(10, TimeUnit.SECONDS));
			assertEquals(302, TestHttp.upload(base + "/Files/cb/r", "upload", "b.txt", "b".getBytes()).statusCode());
			assertNull(calls.poll(1, TimeUnit.SECONDS), "no callback parameter, no call");
			String elsewhere = "http://127.0.0.2:" + server.getAddress().getPort() + "/uploaded";
			assertEquals(302, TestHttp.upload(base + "/Files/cb/r?callback=" + URLEncoder.encode(elsewhere, "UTF-8"), "upload", "c.txt", "c".getBytes()).statusCode());
			assertNull(calls.poll(1, TimeUnit.SECONDS), "a callback to a host other than the uploader's is not called");
		} finally {
			server.stop(0);
		}
	}

	@Test
	void unzipUnpacksIntoTheFolderAndRefusesAnEntryLeadingOutside() throws Exception {
		// The zip's entries are written flat into the record folder, so sub/two.txt ends up as
		// two.txt, and the zip itself is removed.
		assertEquals(302, TestHttp.upload(base + "/Files/zip/r1", "upload", "pack.zip", zip("one.txt", "sub/", "sub/two.txt")).statusCode());
		assertEquals("one.txt", Files.readString(new File(files, "zip/r1/one.txt").toPath()));
		assertEquals("sub/two.txt", Files.readString(new File(files, "zip/r1/two.txt").toPath()));
		assertFalse(new File(files, "zip/r1/pack.zip").exists());

		File outside = TestServer.write(tmp, "outside.txt", "untouched".getBytes());
		File folder = new File(files, "zip/r2");
		folder.mkdirs();
		// .link is a symbolic link in the record folder that points at a file outside it, and the
		// bad zip has an entry with that same name.
		Files.createSymbolicLink(new File(folder, ".link").toPath(), outside.toPath());
		assertEquals(302, TestHttp.upload(base + "/Files/zip/r2", "upload", "bad.zip", zip("one.txt", ".link")).statusCode());
		// The outside file keeps its content, the other entry is still unpacked, and this time the
		// zip is kept.
		assertEquals("untouched", Files.readString(outside.toPath()));
		assertTrue(new File(folder, "one.txt").exists());
		assertTrue(new File(folder, "bad.zip").exists());
	}

	/** A zip whose entries hold their own names. */
	static byte[] zip(String... names) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			for (String name : names) {
				out.putNextEntry(new ZipEntry(name));
				// Folder entries, whose names end in a slash, get no data, so sub/ is a plain
				// directory entry.
				if (!name.endsWith("/")) out.write(name.getBytes());
			}
		}
		return bytes.toByteArray();
	}
}
