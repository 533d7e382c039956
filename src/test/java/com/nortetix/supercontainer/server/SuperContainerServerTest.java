/*
 * Starts the server three ways: as a child Java process through its real main method on fixed port
 * 8020; as a child whose start finds another server already answering on 8080; and in this JVM
 * through AdminPanelController on a free port. Child processes get their own files folder,
 * preferences root and temp folder under the test folder, and their output goes to a log file that
 * the tests read. Tests that need a fixed port are skipped when it is taken. The in-process test
 * sets the filesFolder property, which clearFilesFolder removes after each test.
 */
package com.nortetix.supercontainer.server;

import com.nortetix.supercontainer.TestHttp;
import com.nortetix.supercontainer.TestServer;
import com.nortetix.supercontainer.model.Configuration;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class SuperContainerServerTest {
	@TempDir
	File tmp;

	@AfterEach
	void clearFilesFolder() {
		System.clearProperty("filesFolder");
	}

	/** The start command (run from target/, where the build lays out ./SuperContainer) on the launcher's fixed port. */
	@Test
	void startCommandServesOn8020AndASecondStartReportsThePortInUse() throws Exception {
		// assumeTrue skips the test, rather than failing it, when the port is busy.
		assumeTrue(portFree(8020), "port 8020 is in use");
		Process launcher = launch(SuperContainerServer.class, "launcher.log");
		Process second = null;
		try {
			// Waits until the launcher accepts connections and fails early if the process exits
			// first.
			HttpResponse<String> root = waitForServer("http://localhost:8020/SuperContainer/", launcher);
			assertEquals(Configuration.VERSION_STRING, root.headers().firstValue("X-SuperContainer-Version").orElse(null));
			assertEquals(402, TestHttp.get("http://localhost:8020/SuperContainer/Files/x").statusCode());

			second = launch(SuperContainerServer.class, "second.log");
			File log = new File(tmp, "second.log");
			// Polls the second log up to 120 times, 500 ms apart, for the port message. The second
			// process must still be alive at each check, so the message is reported while the
			// process keeps running.
			for (int i = 0; i < 120 && !Files.readString(log.toPath()).contains("Could not listen on port 8020"); i++) {
				assertTrue(second.isAlive(), "the second start ended");
				Thread.sleep(500);
			}
			assertTrue(Files.readString(log.toPath()).contains("Problem starting server: Could not listen on port 8020"));
		} finally {
			// Both processes are ended, the second first, and each gets 20 seconds to exit so
			// neither keeps holding the port.
			for (Process p : new Process[] {second, launcher}) {
				if (p == null) continue;
				p.destroy();
				p.waitFor(20, TimeUnit.SECONDS);
			}
		}
	}

	/** With a SuperContainer answering on port 8080, the start asks; Cancel ends the process. */
	@Test
	void cancelOnTheRunningPromptEndsTheProcess() throws Exception {
		assumeTrue(portFree(8080), "port 8080 is in use");
		// A minimal HTTP server on port 8080 answers under /SuperContainer with the version
		// header, which the launched start takes as a server already running there.
		HttpServer running = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
		running.createContext("/SuperContainer", exchange -> {
			exchange.getResponseHeaders().add("X-SuperContainer-Version", Configuration.VERSION_STRING);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		running.start();
		Process launcher = launch(CancelPrompt.class, "cancelled.log");
		try {
			// CancelPrompt presses Cancel. The process must then end within 60 seconds with a
			// non-zero status and the running exception in its log.
			assertTrue(launcher.waitFor(60, TimeUnit.SECONDS), "the process still runs after Cancel");
			String out = Files.readString(new File(tmp, "cancelled.log").toPath());
			assertNotEquals(0, launcher.exitValue());
			assertTrue(out.contains("SuperContainerRunningException: SuperContainer is already running at http://localhost:8080/SuperContainer"), out);
		} finally {
			// destroyForcibly covers the case where the process never ended.
			launcher.destroyForcibly();
			running.stop(0);
		}
	}

	/** Starts the launcher and presses Cancel on its "already running" prompt. */
	public static class CancelPrompt {
		/**
		 * Runs as the child process's main class. A daemon thread waits for the exit question and
		 * sets the option pane's value to CANCEL_OPTION on the event thread. Because it is a
		 * daemon, it does not keep the process alive if the launcher ends without showing the
		 * prompt.
		 */
		public static void main(String[] args) throws Throwable {
			Thread cancel = new Thread(() -> {
				try {
					JOptionPane question = waitForQuestion("Exit SuperContainer Server?");
					SwingUtilities.invokeLater(() -> question.setValue(JOptionPane.CANCEL_OPTION));
				} catch (InterruptedException e) {
					// the launcher ended first
				}
			});
			cancel.setDaemon(true);
			cancel.start();
			SuperContainerServer.main(args);
		}
	}

	/**
	 * Runs the given main class with this JVM's own java binary and class path, in the parent
	 * folder of TestServer.webFolder(). Standard output and errors go together into the named log
	 * under the test folder.
	 */
	private Process launch(Class<?> main, String log) throws IOException {
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-DfilesFolder=" + new File(tmp, "Files"), "-Djava.util.prefs.userRoot=" + new File(tmp, "prefs"), "-Djava.io.tmpdir=" + tmp,
				"-cp", System.getProperty("java.class.path"), main.getName())
				.directory(TestServer.webFolder().getParentFile()).redirectErrorStream(true)
				.redirectOutput(new File(tmp, log)).start();
	}

	/**
	 * Port 0 lets the system choose a free port, and the URL the server then reports appears among
	 * the panel's labels.
	 */
	@Test
	void panelShowsAddressPortInUseIsReportedAndQuitStops() throws Exception {
		System.setProperty("filesFolder", new File(tmp, "Files").getPath());
		AppServerWrapper server = new AppServerWrapper();
		server.port = 0;
		server.setBaseFolder(TestServer.webFolder());
		AdminPanelController controller = new AdminPanelController();
		controller.setServer(server);
		Container panel = controller.getPanel();
		controller.startServer();
		String url = server.getUrl();
		assertTrue(labels(panel).contains(url), labels(panel));
		assertEquals(Configuration.VERSION_STRING, TestHttp.get(url + "/").headers().firstValue("X-SuperContainer-Version").orElse(null));

		AppServerWrapper second = new AppServerWrapper();
		second.port = Integer.parseInt(url.replaceAll(".*:(\\d+)/.*", "$1"));
		second.setBaseFolder(TestServer.webFolder());
		AdminPanelController secondController = new AdminPanelController();
		secondController.setServer(second);
		Container secondPanel = secondController.getPanel();
		// The second server fails to start on the taken port with an IOException naming the port,
		// and its panel shows not running.
		IOException refused = assertThrows(IOException.class, secondController::startServer);
		assertTrue(refused.getMessage().contains("port " + second.port));
		assertTrue(labels(secondPanel).contains("not running"));

		// Quitting the first server exits with status 0 and stops it, so new connections are
		// refused.
		assertEquals(0, quitTrappingExit(controller));
		assertThrows(ConnectException.class, () -> TestHttp.get(url + "/"));
	}

	/**
	 * Installs a security manager that allows everything but turns System.exit into a
	 * SecurityException after recording the status. This lets doQuit run without ending the test
	 * JVM. The manager is removed in finally even if the assertion fails.
	 */
	private static int quitTrappingExit(AdminPanelController controller) {
		int[] status = {-1};
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit " + code);
			}
		});
		try {
			assertThrows(SecurityException.class, controller::doQuit);
		} finally {
			System.setSecurityManager(null);
		}
		return status[0];
	}

	/**
	 * Collects the text of every JLabel in the component tree, depth first and one per line. A
	 * JLabel is itself a Container, so its children are searched too.
	 */
	private static String labels(Container container) {
		StringBuilder text = new StringBuilder();
		for (Component c : container.getComponents()) {
			if (c instanceof JLabel) text.append(((JLabel) c).getText()).append('\n');
			if (c instanceof Container) text.append(labels((Container) c));
		}
		return text.toString();
	}

	private static boolean portFree(int port) {
		try (ServerSocket socket = new ServerSocket(port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Retries up to 120 times, 500 ms apart, but only on ConnectException; any other failure
	 * propagates at once.
	 */
	private static HttpResponse<String> waitForServer(String url, Process launcher) throws Exception {
		for (int i = 0; i < 120; i++) {
			try {
				return TestHttp.get(url);
			} catch (ConnectException e) {
				assertTrue(launcher.isAlive(), "the launcher ended");
				Thread.sleep(500);
			}
		}
		throw new AssertionError("no server at " + url);
	}

	/**
	 * Checks the window list up to 100 times, 200 ms apart, for a showing dialog with the given
	 * title, and takes its first content component as the option pane. It reads window state from
	 * the calling thread, not the event thread.
	 */
	private static JOptionPane waitForQuestion(String title) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
					return (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
				}
			}
			Thread.sleep(200);
		}
		throw new AssertionError("no dialog " + title);
	}
}
