/*
 * Starts the web app in a temporary folder with the preferences cleared, then calls it over HTTP.
 * It checks that every data path is refused with 402 and a registration form, and that uploads,
 * PUTs, copies and deletes sent through Poll and Edit leave storage as it was. It also checks that
 * a posted activation code and name are stored in the preferences node while access stays refused.
 * All three tests share one server and folder, so each works in its own top-level folder.
 */
package com.nortetix.supercontainer.web;

import com.nortetix.supercontainer.TestHttp;
import com.nortetix.supercontainer.TestServer;
import com.nortetix.supercontainer.model.Configuration;

import java.io.File;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The web app as it starts, with the licence gate in force and the refusing licence library. */
class LicenceGateTest {
	/**
	 * Static, so one folder serves the whole class; it exists before start runs and holds both the
	 * served files and the server's data.
	 */
	@TempDir
	static File tmp;
	static String base;
	/**
	 * The node that posted registration fields land in, as the assertions on activationCode and
	 * registeredTo show.
	 */
	static final Preferences prefs = Preferences.userNodeForPackage(Configuration.class);

	@BeforeAll
	static void start() throws Exception {
		// Clearing before startup keeps a code stored by an earlier run from reaching the server
		// when it starts.
		prefs.clear();
		base = TestServer.start(tmp);
	}

	@AfterAll
	static void stop() throws Exception {
		TestServer.stop();
		// Cleared again so the code posted by postedRegistrationIsStoredAndStillRefused does not
		// outlive the run.
		prefs.clear();
	}

	@Test
	void dataPathsAnswer402WithTheRegistrationPage() throws Exception {
		HttpResponse<String> page = TestHttp.get(base + "/Files/x");
		assertEquals(402, page.statusCode());
		assertTrue(page.body().contains("Invalid or expired license!"));
		assertTrue(page.body().contains("name=\"activationCode\"") && page.body().contains("name=\"registeredTo\""));
		// Each data route is refused with 402, not only Files.
		for (String path : new String[] {"/RawData/x/a.txt", "/SingleFile/x/a.txt", "/List/x"}) {
			assertEquals(402, TestHttp.get(base + path).statusCode(), path);
		}

		HttpResponse<String> upload = TestHttp.upload(base + "/Files/x", "upload", "a.txt", "data".getBytes());
		assertEquals(402, upload.statusCode());
		// A refused upload must not even create the target folder.
		assertFalse(new File(tmp, "Files/x").exists());

		HttpResponse<String> registration = TestHttp.get(base + "/Registration");
		assertEquals(200, registration.statusCode());
		assertTrue(registration.body().contains("SuperContainer is not registered"));
	}

	@Test
	void actionsThroughPollAndEditStoreCopyAndDeleteNothing() throws Exception {
		File stored = TestServer.write(tmp, "Files/y/r1/a.txt", "data".getBytes());
		for (String page : new String[] {"/Poll", "/Edit"}) {
			TestHttp.upload(base + page + "/y/r2", "upload", "a.txt", "data".getBytes());
			TestHttp.send("PUT", base + page + "/y/r3/a.txt", HttpRequest.BodyPublishers.ofString("data"));
			TestHttp.get(base + page + "/y/r1/a.txt?copyto=/y/c1");
			TestHttp.postForm(base + page + "/y/r1/a.txt", "delete=1");
		}
		// Only the pre-written r1 may remain: r2 (upload), r3 (PUT) and c1 (copy) must never
		// appear, and the delete of r1 must have failed.
		assertArrayEquals(new String[] {"r1"}, new File(tmp, "Files/y").list());
		assertTrue(stored.exists());
	}

	@Test
	void postedRegistrationIsStoredAndStillRefused() throws Exception {
		HttpResponse<String> page = TestHttp.postForm(base + "/Files/x", "activationCode=ABCD-1234&registeredTo=Example+Ltd");
		assertEquals(402, page.statusCode());
		assertTrue(page.body().contains("Invalid or expired license!"));
		assertTrue(page.body().contains("value=\"Example Ltd\""));
		assertTrue(page.body().contains("value=\"****************\""), "the stored code is shown hidden");
		assertEquals("ABCD-1234", prefs.get("activationCode", null));
		assertEquals("Example Ltd", prefs.get("registeredTo", null));

		// posting the hidden code back keeps the stored one; a form without a name changes nothing
		TestHttp.postForm(base + "/Files/x", "activationCode=****************&registeredTo=Other");
		TestHttp.postForm(base + "/Files/x", "activationCode=WXYZ&registeredTo=");
		// The asterisk post kept ABCD-1234 but set the name to Other; the later post with an empty
		// name was ignored, so WXYZ was never stored.
		assertEquals("ABCD-1234", prefs.get("activationCode", null));
		assertEquals("Other", prefs.get("registeredTo", null));
		// Even with a stored code the refusing licence library still answers 402.
		assertEquals(402, TestHttp.get(base + "/RawData/x/a.txt").statusCode());
	}
}
