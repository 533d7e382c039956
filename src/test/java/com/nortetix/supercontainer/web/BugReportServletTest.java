/*
 * Checks the problem-report form at /SubmitBugReport against a server started once behind the
 * licence gate. Reports are written as files into the folder named by the bugReportFolder
 * property, which is set before the server starts. Both tests share that folder, so the second
 * compares file counts before and after instead of expecting an empty folder. stop also clears the
 * password property that the first test sets.
 */
package com.nortetix.supercontainer.web;

import com.nortetix.supercontainer.TestHttp;
import com.nortetix.supercontainer.TestServer;

import java.io.File;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The problem-report form at /SubmitBugReport (the licence gate does not cover it; the actions run behind it here). */
class BugReportServletTest {
	@TempDir
	static File tmp;
	static File reports;
	static String base;

	@BeforeAll
	static void start() throws Exception {
		reports = new File(tmp, "reports");
		System.setProperty("bugReportFolder", reports.getPath());
		base = TestServer.startBehindGate(tmp);
	}

	@AfterAll
	static void stop() throws Exception {
		TestServer.stop();
		System.clearProperty("bugReportFolder");
		System.clearProperty("password");
	}

	@Test
	void reportIsDeliveredWithTheFormValuesWithoutTheLoginThatActionsNeed() throws Exception {
		// With the password property set, a PUT is refused with 401 and writes nothing, yet the
		// form is accepted without a login.
		System.setProperty("password", "secret");
		assertEquals(401, TestHttp.send("PUT", base + "/Files/r/a.txt", HttpRequest.BodyPublishers.ofString("a")).statusCode());
		assertFalse(new File(tmp, "Files/r").exists());
		HttpResponse<String> answer = TestHttp.postForm(base + "/SubmitBugReport", "email=ann%40example.com&name=Ann&phone=555-1234&summary=Upload+fails"
				+ "&supportLevel=priority&supportProvider=splash&error=Boom&description=Step+1%0AStep+2&logDate=03/15/2024&sessionId=s1");
		assertEquals(200, answer.statusCode());
		assertEquals("<html><head><title>Your problem report has been sent</title></head><body>Your problem report has been emailed."
				+ " We will respond to your report as soon as we are able.</body></html>", answer.body());
		File[] delivered = reports.listFiles();
		assertEquals(1, delivered.length);
		String report = Files.readString(delivered[0].toPath());
		// Each field appears in the report file. The form's log date is rewritten in
		// year-month-day order, and the description's encoded newline becomes a line break.
		for (String line : new String[] {"From: ann@example.com", "To: support@provider.example, plugins@vendor.example", "Name: Ann", "Phone: 555-1234",
				"Summary: Upload fails", "Support level: priority", "Application URL: " + base, "Log date: 2024-03-15",
				"Error message:\nBoom\n", "Instructions to reproduce:\nStep 1\nStep 2\n"}) {
			assertTrue(report.contains(line), line + " in\n" + report);
		}
	}

	@Test
	void reportWithoutEmailGetsTheErrorAnswer() throws Exception {
		// listFiles and list return null while the folder does not exist yet, and that case counts
		// as zero files.
		File[] before = reports.listFiles();
		HttpResponse<String> answer = TestHttp.postForm(base + "/SubmitBugReport", "name=Ann&summary=No+address");
		assertEquals(200, answer.statusCode());
		assertTrue(answer.body().startsWith("<html><head><title>Problem report failed</title></head><body>The problem report could not be sent: "), answer.body());
		assertEquals(before == null ? 0 : before.length, reports.list() == null ? 0 : reports.list().length);
	}
}
