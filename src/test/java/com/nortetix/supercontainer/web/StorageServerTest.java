/*
 * Drives the storage server over HTTP and checks what it leaves on disk: stored files under
 * Files/, cached thumbnails under thumbnails/ and header metadata in
 * .supercontainer_meta.properties. start writes folder settings under conf/ for limited, small,
 * xml and script before the app starts behind the gate. It also starts a local callback server
 * whose request queries are queued in callbacks, so the post-upload notification can be awaited.
 * The tests share one server and temporary folder, so each works in its own top-level folder. Only
 * conf/late is written while the server runs, and it takes effect after a reload.
 */
package com.nortetix.supercontainer.web;

import com.nortetix.supercontainer.TestHttp;
import com.nortetix.supercontainer.TestServer;
import com.nortetix.supercontainer.model.Configuration;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The storage server's jobs, behind the licence gate (see {@link TestServer#startBehindGate}). */
class StorageServerTest {
	/**
	 * Static, so the folder lives for the whole class and is shared by the server and every test.
	 */
	@TempDir
	static File tmp;
	/**
	 * Root of stored records; a record at /a/b is the folder files/a/b.
	 */
	static File files;
	static String base;
	static HttpServer callbackServer;
	/**
	 * Capacity ten; add in the handler throws once ten unread callbacks pile up.
	 */
	static final BlockingQueue<String> callbacks = new ArrayBlockingQueue<>(10);

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port, read back when the post-upload URL for
		// conf/small is built.
		callbackServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		callbackServer.createContext("/", exchange -> {
			callbacks.add(exchange.getRequestURI().getRawQuery());
			// A length of -1 sends the 200 with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		callbackServer.start();
		// The script writes its first two arguments to script.out, which the callback test waits
		// for.
		File script = TestServer.write(tmp, "bin/callback.sh", ("#!/bin/sh\necho \"$1 $2\" > " + new File(tmp, "script.out") + "\n").getBytes());
		assertTrue(script.setExecutable(true));
		String p = "com.nortetix.supercontainer.";
		// Turns off POST, GET and DELETE for the limited folder, so each of these answers 405.
		TestServer.write(tmp, "conf/limited/sc.properties", (p + "allow-post=false\n" + p + "allow-get=false\n" + p + "allow-delete=false\n").getBytes());
		// For the small folder: uploads over 2000 bytes refused, thumbnails no wider than 8
		// pixels, and a post-upload URL whose <<path>> and <<filename>> are filled in, giving
		// path=%2Fsmall%2Fpic&name=my+pic.png for /small/pic and "my pic.png".
		TestServer.write(tmp, "conf/small/sc.properties", (p + "max-size=2000\n" + p + "max-thumbnail-width=8\n" + p + "post-upload=http://localhost:"
				+ callbackServer.getAddress().getPort() + "/done?path=<<path>>&name=<<filename>>\n").getBytes());
		// The same allow-get switch in the XML properties format, checked as 405 on the xml
		// folder.
		TestServer.write(tmp, "conf/xml/sc.xml", ("<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties><entry key=\""
				+ p + "allow-get\">false</entry></properties>\n").getBytes());
		// A post-upload value that is a local executable path, not a URL.
		TestServer.write(tmp, "conf/script/sc.properties", (p + "post-upload=" + script.getAbsolutePath() + "\n").getBytes());
		// Every conf file except conf/late must exist before this call.
		base = TestServer.startBehindGate(tmp);
		files = new File(tmp, "Files");
	}

	@AfterAll
	static void stop() throws Exception {
		TestServer.stop();
		callbackServer.stop(0);
	}

	/**
	 * Decodes a response body so width and height can be checked.
	 */
	static BufferedImage image(byte[] bytes) throws IOException {
		return ImageIO.read(new ByteArrayInputStream(bytes));
	}

	@Test
	void loginIsAskedForWhenAPasswordIsSet() throws Exception {
		TestServer.write(tmp, "Files/login/r/a.txt", "a".getBytes());
		// Credentials come from system properties; the 200 after they are cleared shows they are
		// read per request, not at startup.
		System.setProperty("username", "sam");
		System.setProperty("password", "secret");
		try {
			HttpResponse<String> denied = TestHttp.get(base + "/Files/login/r");
			assertEquals(401, denied.statusCode());
			assertEquals("Basic realm=\"SuperContainer\"", denied.headers().firstValue("WWW-Authenticate").orElse(null));
			// RawData is guarded by the same login.
			assertEquals(401, TestHttp.get(base + "/RawData/login/r/a.txt").statusCode());
			// A wrong password and a wrong user are both refused.
			assertEquals(401, TestHttp.get(base + "/Files/login/r", "Authorization", basic("sam:wrong")).statusCode());
			assertEquals(401, TestHttp.get(base + "/Files/login/r", "Authorization", basic("tom:secret")).statusCode());
			assertEquals(200, TestHttp.get(base + "/Files/login/r", "Authorization", basic("sam:secret")).statusCode());
			// Credentials may also come as username and password query parameters.
			assertEquals(200, TestHttp.get(base + "/RawData/login/r/a.txt?username=sam&password=secret").statusCode());
		} finally {
			System.clearProperty("username");
			System.clearProperty("password");
		}
		assertEquals(200, TestHttp.get(base + "/Files/login/r").statusCode());
	}

	/**
	 * Builds an Authorization value: "Basic " plus the UTF-8 bytes of user:password in Base64.
	 */
	static String basic(String userAndPassword) {
		return "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void uploadStoresOneFilePerPathWithItsMetadata() throws Exception {
		HttpResponse<String> first = TestHttp.upload(base + "/Files/up/r1?style=noapplet", "upload", "a.txt", "first".getBytes(), "X-SuperContainer-Note", "hello");
		assertEquals(302, first.statusCode());
		// The redirect keeps the caller's style parameter and adds didUpload=1.
		assertEquals("/SuperContainer/Files/up/r1?style=noapplet&didUpload=1", first.headers().firstValue("Location").orElse(null));
		File folder = new File(files, "up/r1");
		assertEquals("first", Files.readString(new File(folder, "a.txt").toPath()));
		Properties metadata = new Properties();
		try (FileInputStream in = new FileInputStream(new File(folder, ".supercontainer_meta.properties"))) {
			metadata.load(in);
		}
		// The X-SuperContainer-Note request header is stored under its lower-cased name.
		assertEquals("hello", metadata.getProperty("x-supercontainer-note"));
		// Stored metadata comes back as a response header of the file page.
		assertEquals("hello", TestHttp.get(base + "/Files/up/r1").headers().firstValue("x-supercontainer-note").orElse(null));

		// a new upload replaces the file; without metadata headers the old metadata goes
		assertEquals(302, TestHttp.upload(base + "/Files/up/r1", "upload", "b.png", TestServer.png(4, 4)).statusCode());
		// Only b.png remains, so the old file and the old metadata file were both removed.
		assertArrayEquals(new String[] {"b.png"}, folder.list());
		// a form sent without choosing a file changes nothing
		assertEquals(302, TestHttp.upload(base + "/Files/up/r1", "upload", "", new byte[0]).statusCode());
		assertArrayEquals(new String[] {"b.png"}, folder.list());
	}

	@Test
	void putStoresTheBodyAndAnswers201() throws Exception {
		// %20 in the path is decoded, so the file is stored as "first one.txt".
		HttpResponse<String> put = TestHttp.send("PUT", base + "/Files/put/r/first%20one.txt", HttpRequest.BodyPublishers.ofString("body"));
		assertEquals(201, put.statusCode());
		assertEquals("body", Files.readString(new File(files, "put/r/first one.txt").toPath()));
		assertEquals(201, TestHttp.send("PUT", base + "/Files/put/r/second.txt", HttpRequest.BodyPublishers.ofString("2")).statusCode());
		// A second PUT into the same record replaces the first file.
		assertArrayEquals(new String[] {"second.txt"}, new File(files, "put/r").list());
		assertEquals(201, TestHttp.send("PUT", base + "/Files/put/plus/a+b.txt", HttpRequest.BodyPublishers.ofString("+")).statusCode());
		assertArrayEquals(new String[] {"a+b.txt"}, new File(files, "put/plus").list(), "a plus sign in the path stays one");
		// A path ending in a slash names no file, and the server answers 500.
		assertEquals(500, TestHttp.send("PUT", base + "/Files/put/r/", HttpRequest.BodyPublishers.ofString("x")).statusCode(), "no file name");
	}

	@Test
	void filePageShowsPreviewOrIconInfoAndForms() throws Exception {
		TestServer.write(tmp, "Files/page/img/my pic.png", TestServer.png(40, 20));
		HttpResponse<String> image = TestHttp.get(base + "/Files/page/img?style=noapplet&width=100");
		assertEquals(200, image.statusCode());
		assertEquals("true", image.headers().firstValue("X-SuperContainer-Preview").orElse(null));
		assertEquals("my pic.png", image.headers().firstValue("X-SuperContainer-Filename").orElse(null));
		assertEquals("/SuperContainer/images/png.gif", image.headers().firstValue("X-SuperContainer-IconURL").orElse(null));
		String html = image.body();
		// The preview links to RawData with the space encoded as %20 and the requested width
		// carried over.
		assertTrue(html.contains("<img id=\"preview\" src=\"/SuperContainer/RawData/page/img/my%20pic.png?width=100\""), html);
		assertTrue(html.contains("<td>my pic.png</td>") && html.contains("id=\"delete_form\"") && html.contains("name=\"upload\""));
		assertTrue(html.contains("<body class=\"Custom noapplet\""));

		TestServer.write(tmp, "Files/page/doc/notes.txt", "text".getBytes());
		String text = TestHttp.get(base + "/Files/page/doc?style=noapplet").body();
		// A text file gets an icon span of class file_txt and no preview image.
		assertTrue(text.contains("<span id=\"icon\" class=\"file_txt\">") && !text.contains("id=\"preview\""));
		assertTrue(TestHttp.get(base + "/Files/page/doc").body().contains("<applet"), "the applet is the default view");
		// The Applet route with style=listview embeds its list-view CSS.
		assertTrue(TestHttp.get(base + "/Applet/page/doc?style=listview").body().contains("body.listview a#download {width:64px;}"));

		String empty = TestHttp.get(base + "/Files/page/none?style=noapplet").body();
		// A record with no file shows the upload form but no delete form.
		assertTrue(empty.contains("<div id=\"wrapper\" class=\"empty\">") && !empty.contains("delete_form") && empty.contains("upload_form"));

		TestServer.write(tmp, "Files/page/two/a.txt", "a".getBytes());
		TestServer.write(tmp, "Files/page/two/b.txt", "b".getBytes());
		// SingleFile picks the named file out of a folder holding two.
		assertEquals("b.txt", TestHttp.get(base + "/SingleFile/page/two/b.txt?style=noapplet").headers().firstValue("X-SuperContainer-Filename").orElse(null));
		// A name with no matching file gives the empty page.
		assertTrue(TestHttp.get(base + "/SingleFile/page/two/c.txt?style=noapplet").body().contains("class=\"empty\""));
	}

	@Test
	void rawDataDownloadsAndScalesImages() throws Exception {
		byte[] original = TestServer.png(40, 20);
		TestServer.write(tmp, "Files/raw/img/pic.png", original);
		HttpResponse<byte[]> download = TestHttp.getBytes(base + "/RawData/raw/img/pic.png");
		assertEquals(200, download.statusCode());
		assertArrayEquals(original, download.body());
		assertEquals("image/png", download.headers().firstValue("Content-Type").orElse(null));
		// The size header matches the stored byte count.
		assertEquals(String.valueOf(original.length), download.headers().firstValue("X-SuperContainer-Filesize").orElse(null));
		assertEquals("40x20", TestHttp.get(base + "/Files/raw/img?style=noapplet&dimension=true").headers().firstValue("X-SuperContainer-dimension").orElse(null));

		// Width 10 on a 40x20 image keeps the ratio: 20 × 10 / 40 = 5 pixels high.
		BufferedImage thumb = image(TestHttp.getBytes(base + "/RawData/raw/img/pic.png?width=10").body());
		assertEquals(10, thumb.getWidth());
		assertEquals(5, thumb.getHeight());
		assertTrue(new File(tmp, "thumbnails/raw/img/10xt/pic.png").exists(), "the thumbnail is cached");
		// With resolution=144 the result is 20 pixels wide, twice the requested 10.
		assertEquals(20, image(TestHttp.getBytes(base + "/RawData/raw/img/pic.png?width=10&resolution=144").body()).getWidth());
		// height=100 would scale 40x20 up to 200x100, so the original 40 width comes back instead.
		assertEquals(40, image(TestHttp.getBytes(base + "/RawData/raw/img/pic.png?height=100").body()).getWidth(), "never enlarged");
		// With an Authorization header and an extra parameter, the answer's Location drops a=1 but
		// keeps width=10.
		assertEquals(base + "/RawData/raw/img/pic.png?width=10", TestHttp.get(base + "/RawData/raw/img/pic.png?a=1&width=10", "Authorization", "Basic eDp4")
				.headers().firstValue("Location").orElse(null), "the redirect keeps the size");

		assertTrue(new File(tmp, "Files/raw/img/pic.png").setLastModified(1_700_000_000_123L));
		String lastModified = TestHttp.get(base + "/RawData/raw/img/pic.png").headers().firstValue("Last-Modified").orElseThrow();
		// Sending back the server's own Last-Modified gives 304; an earlier date gives a full 200.
		assertEquals(304, TestHttp.get(base + "/RawData/raw/img/pic.png", "If-Modified-Since", lastModified).statusCode());
		assertEquals(200, TestHttp.get(base + "/RawData/raw/img/pic.png", "If-Modified-Since", "Thu, 01 Jan 1970 00:00:10 GMT").statusCode());
		assertEquals(404, TestHttp.get(base + "/RawData/raw/none/pic.png").statusCode());
		TestServer.write(tmp, "Files/raw/doc/a.txt", "a".getBytes());
		// A non-image asked for at a width with doNotDownloadNonImage set gives 204 and no body.
		assertEquals(204, TestHttp.get(base + "/RawData/raw/doc/a.txt?width=10&doNotDownloadNonImage=1").statusCode());
	}

	@Test
	void deleteCopyMoveSetbase() throws Exception {
		TestServer.write(tmp, "Files/act/r1/a.txt", "a".getBytes());
		TestServer.write(tmp, "Files/act/r1/.supercontainer_meta.properties", "x-supercontainer-k=v\n".getBytes());
		// filename names the copy in the target record; the source stays.
		HttpResponse<String> copy = TestHttp.get(base + "/Files/act/r1?copyto=/act/r2&filename=copy.txt");
		assertEquals(200, copy.statusCode());
		assertEquals(Configuration.VERSION_STRING, copy.headers().firstValue("X-SuperContainer-Version").orElse(null));
		assertTrue(new File(files, "act/r1/a.txt").exists() && new File(files, "act/r2/copy.txt").exists());

		// moveto takes the file and its metadata file and removes the emptied source folder.
		assertEquals(200, TestHttp.get(base + "/Files/act/r1?moveto=/moved/r").statusCode());
		assertFalse(new File(files, "act/r1").exists(), "the emptied source folder goes");
		assertTrue(new File(files, "moved/r/a.txt").exists() && new File(files, "moved/r/.supercontainer_meta.properties").exists());
		// A target climbing out with .. is refused, and nothing appears beside the temporary
		// folder.
		assertTrue(TestHttp.get(base + "/Files/act/r2?copyto=/../../outside").statusCode() >= 400);
		assertFalse(new File(tmp.getParentFile(), "outside").exists());

		HttpResponse<String> delete = TestHttp.postForm(base + "/Files/moved/r?style=noapplet", "delete=Delete");
		assertEquals(302, delete.statusCode());
		// A delete redirects like an upload, with didUpload=1 added.
		assertEquals("/SuperContainer/Files/moved/r?style=noapplet&didUpload=1", delete.headers().firstValue("Location").orElse(null));
		// Emptied parent folders go too: neither r nor moved remains.
		assertFalse(new File(files, "moved").exists());
		// Deleting an already empty record answers 500.
		assertEquals(500, TestHttp.postForm(base + "/Files/moved/r", "delete=Delete").statusCode(), "nothing to delete");

		TestServer.write(tmp, "Files/act/gif/pic.gif", TestServer.png(40, 20));
		assertEquals(200, TestHttp.getBytes(base + "/RawData/act/gif/pic.gif?width=10").statusCode());
		// A non-PNG name gets its thumbnail stored as name_ext.png, here pic_gif.png.
		assertTrue(new File(tmp, "thumbnails/act/gif/10xt/pic_gif.png").exists());
		assertEquals(302, TestHttp.postForm(base + "/Files/act/gif?style=noapplet", "delete=Delete").statusCode());
		assertFalse(new File(tmp, "thumbnails/act/gif").exists(), "the renamed thumbnail goes with the file");

		HttpResponse<String> setbase = TestHttp.get(base + "/Files/act?setbase=1&style=noapplet");
		assertEquals(200, setbase.statusCode());
		// setbase answers 200 with an empty body.
		assertEquals("", setbase.body());
	}

	@Test
	void listingShowsEveryFileOfAFolderAndPolls() throws Exception {
		TestServer.write(tmp, "Files/ls/r1/pic.png", TestServer.png(4, 4));
		TestServer.write(tmp, "Files/ls/r1/.supercontainer_meta.properties", "x-supercontainer-k=v\n".getBytes());
		File text = TestServer.write(tmp, "Files/ls/r2/a.txt", "a".getBytes());
		// List shows every record under /ls; poll=1 adds the polling script.
		String list = TestHttp.get(base + "/List/ls?poll=1").body();
		// Splitting with limit -1 and subtracting one counts occurrences: exactly one preview for
		// r1's PNG, and its metadata file is not listed as a file.
		assertEquals(1, list.split("id=\"preview\" src=\"/SuperContainer/RawData/ls/r1/pic.png\"", -1).length - 1, list);
		assertEquals(1, list.split("class=\"file_txt\"", -1).length - 1, list);
		// The list polls the folder itself, starting from a lastModified of 0.
		assertTrue(list.contains("src=\"/SuperContainer/poll.js\"") && list.contains("schedulePoll('/ls', 0, "));

		// Poll answers the stored file's modification time in milliseconds, or 0 for an empty
		// record.
		assertEquals(String.valueOf(text.lastModified()), TestHttp.get(base + "/Poll/ls/r2").body());
		assertEquals("0", TestHttp.get(base + "/Poll/ls/none").body());
		assertTrue(TestHttp.get(base + "/poll.js").body().contains("function schedulePoll(resourceId, lastModified, delay)"));
		// A single-file page passes its file's time, quoted, as the starting point.
		assertTrue(TestHttp.get(base + "/Files/ls/r2?style=noapplet&poll=1").body().contains("schedulePoll('/ls/r2', '" + text.lastModified() + "', "));
	}

	@Test
	void folderSettingsLimitAndCallBack() throws Exception {
		TestServer.write(tmp, "Files/limited/r/a.txt", "a".getBytes());
		HttpResponse<String> post = TestHttp.upload(base + "/Files/limited/r", "upload", "b.txt", "b".getBytes());
		assertEquals(405, post.statusCode());
		assertEquals(405, TestHttp.get(base + "/RawData/limited/r/a.txt").statusCode());
		assertEquals(405, TestHttp.postForm(base + "/Files/limited/r", "delete=1").statusCode());
		// The refused upload and delete left the folder as written.
		assertArrayEquals(new String[] {"a.txt"}, new File(files, "limited/r").list());
		TestServer.write(tmp, "Files/xml/r/a.txt", "a".getBytes());
		assertEquals(405, TestHttp.get(base + "/RawData/xml/r/a.txt").statusCode(), "sc.xml is read as XML");

		HttpResponse<String> tooBig = TestHttp.upload(base + "/Files/small/big", "upload", "big.bin", new byte[3000]);
		assertEquals(413, tooBig.statusCode());
		// A 3000-byte upload to a folder capped at 2000 is refused with 413, and the reason goes
		// in X-ErrorMessage.
		assertTrue(tooBig.headers().firstValue("X-ErrorMessage").orElse("").contains("max-size of 2000"));
		assertFalse(new File(files, "small/big/big.bin").exists());
		// An input-stream body has no known length, so no Content-Length is sent; the capped
		// folder answers 411.
		HttpResponse<String> unknownLength = TestHttp.send("POST", base + "/Files/small/big", HttpRequest.BodyPublishers.ofInputStream(
				() -> new ByteArrayInputStream("--b\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"x.txt\"\r\n\r\nx\r\n--b--\r\n".getBytes())),
				"Content-Type", "multipart/form-data; boundary=b");
		assertEquals(411, unknownLength.statusCode());

		assertEquals(302, TestHttp.upload(base + "/Files/small/pic", "upload", "my pic.png", TestServer.png(40, 20)).statusCode());
		// Waits up to ten seconds for the callback; its slashes arrive as %2F and the space as +.
		assertEquals("path=%2Fsmall%2Fpic&name=my+pic.png", callbacks.poll(10, TimeUnit.SECONDS));
		// Asked for 30 pixels, the thumbnail is held to the folder's 8.
		assertEquals(8, image(TestHttp.getBytes(base + "/RawData/small/pic/my%20pic.png?width=30").body()).getWidth(), "thumbnail width capped");

		assertEquals(302, TestHttp.upload(base + "/Files/script/r", "upload", "s.txt", "s".getBytes()).statusCode());
		File out = new File(tmp, "script.out");
		// Polls up to 50 × 100 ms, because the script's output may appear only after the response.
		for (int i = 0; i < 50 && !out.exists(); i++) Thread.sleep(100);
		// The script got the record path and the file name as its two arguments.
		assertEquals("/script/r s.txt", Files.readString(out.toPath()).trim());

		// settings written while running apply after ?reload
		TestServer.write(tmp, "Files/late/r/a.txt", "a".getBytes());
		TestServer.write(tmp, "conf/late/sc.properties", "com.nortetix.supercontainer.allow-get=false\n".getBytes());
		// Still 200 after conf/late was written, so settings are kept in memory until reload.
		assertEquals(200, TestHttp.get(base + "/RawData/late/r/a.txt").statusCode());
		TestHttp.get(base + "/Files/late?reload&style=noapplet");
		assertEquals(405, TestHttp.get(base + "/RawData/late/r/a.txt").statusCode());
	}

	@Test
	void editAnswersOptionsWithDavHeaders() throws Exception {
		// OPTIONS on an Edit path is answered whether or not the record exists.
		HttpResponse<String> options = TestHttp.send("OPTIONS", base + "/Edit/any/r", HttpRequest.BodyPublishers.noBody());
		assertEquals(200, options.statusCode());
		assertEquals("1", options.headers().firstValue("DAV").orElse(null));
		assertEquals("GET, PUT, POST, OPTIONS, PROPFIND, PROPPATCH, MOVE, COPY, DELETE", options.headers().firstValue("Allow").orElse(null));
	}
}
