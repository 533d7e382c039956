package com.nortetix.supercontainer.server;

import com.nortetix.supercontainer.TestHttp;
import com.nortetix.supercontainer.TestServer;
import com.nortetix.supercontainer.model.Configuration;

import java.awt.Component;
import java.awt.Container;
import java.awt.Label;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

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
	void startCommandServesOn8020AndASecondStartAsks() throws Exception {
		assumeTrue(portFree(8020), "port 8020 is in use");
		Process launcher = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-DfilesFolder=" + new File(tmp, "Files"), "-Djava.util.prefs.userRoot=" + new File(tmp, "prefs"), "-Djava.io.tmpdir=" + tmp,
				"-cp", System.getProperty("java.class.path"), SuperContainerServer.class.getName())
				.directory(TestServer.webFolder().getParentFile()).redirectErrorStream(true)
				.redirectOutput(new File(tmp, "launcher.log")).start();
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			HttpResponse<String> root = waitForServer("http://localhost:8020/SuperContainer/", launcher);
			assertEquals(Configuration.VERSION_STRING, root.headers().firstValue("X-SuperContainer-Version").orElse(null));
			assertEquals(402, TestHttp.get("http://localhost:8020/SuperContainer/Files/x").statusCode());

			Future<?> secondStart = executor.submit(() -> {
				SuperContainerServer.checkIsSuperContainerInstalled();
				return null;
			});
			JOptionPane question = waitForQuestion("Exit SuperContainer Server?");
			assertTrue(((Label) question.getMessage()).getText().startsWith("SuperContainer is already running at http://localhost:8020/SuperContainer"));
			SwingUtilities.invokeAndWait(() -> question.setValue(JOptionPane.CANCEL_OPTION));
			ExecutionException e = assertThrows(ExecutionException.class, () -> secondStart.get(20, TimeUnit.SECONDS));
			assertInstanceOf(SuperContainerRunningException.class, e.getCause());
		} finally {
			executor.shutdownNow();
			launcher.destroy();
			launcher.waitFor(20, TimeUnit.SECONDS);
		}
	}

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
		IOException refused = assertThrows(IOException.class, secondController::startServer);
		assertTrue(refused.getMessage().contains("port " + second.port));
		assertTrue(labels(secondPanel).contains("not running"));

		assertEquals(0, quitTrappingExit(controller));
		assertFalse(server.isRunning());
		assertThrows(ConnectException.class, () -> TestHttp.get(url + "/"));
	}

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
