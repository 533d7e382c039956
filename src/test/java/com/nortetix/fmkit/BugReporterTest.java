/*
 * Drives the problem-report dialog through its Swing components and checks the file it writes to a
 * temporary report folder. Before each test the bugReportFolder system property points at a fresh
 * JUnit temp directory, and afterwards it is cleared and all windows are disposed. submit builds
 * the dialog on the event thread, shows it asynchronously, fills the fields by component order,
 * clicks OK asynchronously and waits for the follow-up dialog by its title. message and report
 * then read that dialog's text and the single file written.
 */
package com.nortetix.fmkit;

import com.nortetix.license.client.Registration;
import com.nortetix.supercontainer.plugin.SuperContainerPlugin;

import java.awt.Dialog;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.nortetix.swing.SwingTestUtils.*;
import static org.junit.jupiter.api.Assertions.*;

/** The problem-report dialog of the plug-in framework, delivering to the report-sender stand-in. */
class BugReporterTest {
	@TempDir
	File reports;

	@BeforeEach
	void folder() {
		// Set before each test so a report lands in the temp directory that report() lists.
		System.setProperty("bugReportFolder", reports.getPath());
	}

	@AfterEach
	void close() throws Exception {
		System.clearProperty("bugReportFolder");
		// Disposing every window keeps a dialog left open by one test from being found by the
		// next.
		disposeAll();
	}

	/** Opens the dialog for the plug-in, fills it in and presses OK; returns the message dialog that follows. */
	Dialog submit(String title, Registration registration, String email, String phone, String problem, boolean includeLog, boolean priority) throws Exception {
		BugReporter reporter = onEdt(() -> new BugReporter((Frame) null, new SuperContainerPlugin(), registration));
		// Queued rather than waited for, so the test thread is not held while the dialog is
		// showing.
		SwingUtilities.invokeLater(() -> reporter.setVisible(true));
		onEdt(() -> {
			// Fields are taken by position, the first text field being the email and the second
			// the phone, so this depends on the dialog's component order.
			List<JTextField> fields = find(reporter, JTextField.class);
			fields.get(0).setText(email);
			fields.get(1).setText(phone);
			find(reporter, JTextArea.class).get(0).setText(problem);
			find(reporter, JCheckBox.class).get(0).setSelected(includeLog);
			// The support-level button is found by its label; orElseThrow fails the test if that
			// label changes.
			find(reporter, JRadioButton.class).stream().filter(b -> b.getText().contains("Priority support")).findFirst().orElseThrow().setSelected(priority);
			return null;
		});
		// Clicked asynchronously because the click opens another dialog, which waitForDialog then
		// finds by title.
		SwingUtilities.invokeLater(() -> button(reporter, "OK").doClick());
		return waitForDialog(title);
	}

	static String message(Dialog dialog) throws Exception {
		return onEdt(() -> find(dialog, JOptionPane.class).get(0).getMessage().toString());
	}

	String report() throws Exception {
		File[] files = reports.listFiles();
		// Exactly one file must exist, so a report written twice also fails.
		assertEquals(1, files.length);
		return Files.readString(files[0].toPath());
	}

	@Test
	void deliversOneReportWithTheValuesEntered() throws Exception {
		Dialog sent = submit("Problem Report Sent", null, "ann@example.com", "555 1234", "Upload fails\nevery time", false, true);
		assertTrue(message(sent).startsWith("Problem report sent!"));
		// Compared exactly: a null registration gives Order ID 0, and the problem text keeps its
		// line break.
		assertEquals("From: ann@example.com\nPhone: 555 1234\nSummary: SuperContainer Companion Plugin problem report\n"
				+ "Support level: priority\nOrder ID: 0\n\nInstructions to reproduce:\nUpload fails\nevery time\n", report());
	}

	@Test
	void emptyProblemIsSentWithTheDefaultOptions() throws Exception {
		Dialog sent = submit("Problem Report Sent", null, "ann@example.com", "", "", true, false);
		assertTrue(message(sent).startsWith("Problem report sent!"));
		String report = report();
		assertTrue(report.contains("Support level: free\n"));
		// Including the log adds a Log date line whose value varies, so only its label is checked.
		assertTrue(report.contains("Log date: "));
		assertTrue(report.endsWith("Instructions to reproduce:\n\n"));
	}

	@Test
	void missingEmailOrRefusedLicenceSendsNothing() throws Exception {
		Dialog error = submit("Could not submit bug report", null, "", "555 1234", "Upload fails", true, false);
		assertEquals("You must include an email address", message(error));
		// Closes the error dialog first so the second submit cannot find the old dialog with the
		// same title.
		disposeAll();

		// A key the dialog rejects; the error message quotes it back.
		Registration registration = new Registration((byte) 2, (short) 21);
		registration.setLicenseKey("123456-ABCD");
		error = submit("Could not submit bug report", registration, "ann@example.com", "", "Upload fails", true, false);
		assertTrue(message(error).contains("The licence key '123456-ABCD' is not valid"));
		// Neither refusal may leave a file in the report folder.
		assertEquals(0, reports.listFiles().length);
	}
}
