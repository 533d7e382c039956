/*
 * Runs the installer end to end against a Tomcat that LinuxTomcat sets up under the fixed Linux
 * paths. It covers headless installs and an uninstall in a child JVM through ForkedJava, and the
 * window installer driven inside this JVM. Results are checked through the deployed page, through
 * the child's exit code and output, or through the manager API. The window test answers every
 * dialog through invokeGUI, Yes where offered and otherwise OK, records each message and polls
 * until the frame reports success.
 */
package com.nortetix.s3backup;

import com.nortetix.data.Credentials;
import com.nortetix.servlet.installer.InstallerGUI;
import com.nortetix.swing.SwingUtils;
import com.nortetix.tomcat.TestTomcat;
import com.nortetix.tomcat.TomcatAPI;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import static org.junit.jupiter.api.Assertions.*;

class SafetyNetInstallerTest {
    @TempDir
    File dir;

    /**
     * Always the same file name in the temporary folder, which is also the forked installer's
     * working directory, so a later call overwrites the earlier war.
     */
    private File war(String version) throws IOException {
        return TestTomcat.writeWar(new File(dir, "SafetyNet.war"), "SafetyNet", version);
    }

    private String dataDir() {
        return new File(dir, "data").getPath();
    }

    /**
     * Puts the headlessinstall command first, so headless("", "--silent") runs the main class with
     * the arguments headlessinstall --silent.
     */
    private ForkedJava headless(String input, String... args) throws Exception {
        String[] all = new String[args.length + 1];
        all[0] = "headlessinstall";
        System.arraycopy(args, 0, all, 1, args.length);
        return ForkedJava.run(dir, input, SafetyNetInstaller.class.getName(), all);
    }

    /** The status and body of the installed application's page. */
    private static String page(TestTomcat tomcat) throws IOException {
        // getResponseCode does not throw for error statuses, so a missing application comes back
        // as a string such as "HTTP 404" rather than an exception.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + tomcat.port + "/SafetyNet/").openConnection();
        int status = connection.getResponseCode();
        return status == 200 ? new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : "HTTP " + status;
    }

    /**
     * Decides which questions a run will ask: the installer is expected to raise the web-server
     * question only when nothing accepts connections on port 80.
     */
    private static boolean webServerOnPort80() {
        try (Socket ignored = new Socket("127.0.0.1", 80)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    void headlessInstallDeploysTheWarAndFindsTheSameVersionWhenRunAgain() throws Exception {
        try (LinuxTomcat linux = new LinuxTomcat()) {
            war("1.5");
            // Silent mode takes the manager password, data folder and host name from arguments;
            // the host name shows up in the success URL.
            ForkedJava first = headless("", "--silent", "--password", "pw", "-sdl", dataDir(), "-shn", "testhost");
            assertEquals(0, first.exitCode, first::toString);
            assertTrue(first.out.contains("SafetyNet was successfully installed; access it at http://testhost:" + linux.tomcat.port + "/SafetyNet/"), first::toString);
            assertEquals("<html><body>SafetyNet 1.5</body></html>", page(linux.tomcat));
            assertTrue(new File(dataDir()).isDirectory());

            // Asked in text now: the web server question (if there is none on port 80), then the version.
            ForkedJava again = headless(webServerOnPort80() ? "no\n" : "yes\nno\n", "-sdl", dataDir(), "-shn", "testhost");
            assertEquals(0, again.exitCode, again::toString);
            assertTrue(again.out.contains("Version 1.5 is already installed on this server. Do you want to install it again?"), again::toString);
            assertTrue(again.out.contains("Installation canceled."), again::toString);
        }
    }

    @Test
    void missingWarOrWrongManagerPasswordStopsTheInstall() throws Exception {
        ForkedJava noWar = headless("", "--silent");
        assertNotEquals(0, noWar.exitCode);
        assertTrue(noWar.err.contains("SafetyNet.war file. Installation cannot continue"), noWar::toString);

        try (LinuxTomcat linux = new LinuxTomcat()) {
            war("1.5");
            // Rewrites the Tomcat users with another password, so the installer's manager login
            // gets HTTP 401 and nothing is deployed, hence the 404 below.
            linux.tomcat.writeUsers(LinuxTomcat.USER, "not-the-password");
            ForkedJava refused = headless("", "--silent", "-sdl", dataDir());
            assertNotEquals(0, refused.exitCode);
            assertTrue(refused.err.contains("InstallerAbortException: Unable to install: Could not install SafetyNet: HTTP 401"), refused::toString);
            assertEquals("HTTP 404", page(linux.tomcat));
        }
    }

    @Test
    void uninstallRemovesTheAppFromTomcat() throws Exception {
        try (LinuxTomcat linux = new LinuxTomcat()) {
            // The war is deployed directly through the manager API, so the uninstall is tested
            // without the installer having installed anything.
            TomcatAPI manager = new TomcatAPI(new URL("http://127.0.0.1:" + linux.tomcat.port), new Credentials(LinuxTomcat.USER, LinuxTomcat.PASSWORD));
            manager.deploy("/SafetyNet", war("1.5"));
            assertEquals("<html><body>SafetyNet 1.5</body></html>", page(linux.tomcat));

            ForkedJava uninstall = headless("", "uninstall");
            assertEquals(0, uninstall.exitCode, uninstall::toString);
            assertTrue(uninstall.out.contains("SafetyNet has been uninstalled successfully."), uninstall::toString);
            assertEquals("HTTP 404", page(linux.tomcat));
            assertFalse(manager.getApplications().containsKey("SafetyNet"));
        }
    }

    @Test
    void windowInstallAsksInDialogsAndDeploysTheWar() throws Exception {
        try (LinuxTomcat linux = new LinuxTomcat()) {
            SafetyNetInstaller installer = new SafetyNetInstaller(war("2.0"));
            // join yields the supplier's result, itself a future, which the test awaits after
            // clicking Close.
            CompletableFuture<Void> closed = SwingUtils.invokeGUI(() -> new InstallerGUI(installer).run(new String[] {"-sdl", dataDir(), "-shn", "testhost"})).join();
            // The frame is found by its title among all open windows; orElseThrow fails the test
            // if the installer opened no such frame.
            JFrame frame = (JFrame) Arrays.stream(Window.getWindows()).filter(w -> w instanceof JFrame && "SafetyNet Installer".equals(((JFrame) w).getTitle())).findFirst().orElseThrow();
            AbstractButton install = (AbstractButton) button(frame, "Install");
            JEditorPane message = (JEditorPane) find(frame, c -> c instanceof JEditorPane);
            List<String> asked = new ArrayList<>();

            // Dialogs shown before Install becomes enabled are answered first.
            answerDialogsUntil(install::isEnabled, asked);
            SwingUtils.invokeGUI(() -> { install.doClick(); return null; }).join();
            // Waiting for the success text as well as the enabled button keeps answering until the
            // install has finished, not merely until the button can be clicked.
            answerDialogsUntil(() -> install.isEnabled() && message.getText().contains("Installation was successful"), asked);

            assertEquals("<html><body>SafetyNet 2.0</body></html>", page(linux.tomcat));
            String url = "http://testhost:" + linux.tomcat.port + "/SafetyNet/";
            assertNotNull(find(frame, c -> c instanceof JLabel && ((JLabel) c).getText().contains(url)));
            // The group step is expected to fail on this machine and to be reported in a dialog
            // without stopping the install.
            assertTrue(asked.stream().anyMatch(m -> m.contains("Could not add Tomcat to the fmsadmin group")), asked::toString);
            // The web-server warning is expected exactly when nothing listens on port 80.
            assertEquals(webServerOnPort80(), asked.stream().noneMatch(m -> m.contains("There is no Web Server running")), asked::toString);

            SwingUtils.invokeGUI(() -> { ((AbstractButton) button(frame, "Close")).doClick(); return null; }).join();
            closed.get(10, TimeUnit.SECONDS);
        }
    }

    /** Answers each dialog the installer shows - Yes where it asks, else OK - until done. */
    private static void answerDialogsUntil(BooleanSupplier done, List<String> asked) throws Exception {
        // One minute across all rounds; on timeout the failure lists every message answered so
        // far.
        long until = System.currentTimeMillis() + 60000;
        // The condition is read through invokeGUI, as the clicks below are made, so the components
        // are not read from the test thread.
        while (!SwingUtils.invokeGUI(done::getAsBoolean).join()) {
            assertTrue(System.currentTimeMillis() < until, "the installer did not finish; asked " + asked);
            SwingUtils.invokeGUI(() -> {
                for (Window window : Window.getWindows()) {
                    // Only showing dialogs are handled; the message of the JOptionPane inside each
                    // one is recorded before a button is pressed.
                    if (window instanceof JDialog && window.isShowing()) {
                        asked.add(String.valueOf(((JOptionPane) find(window, c -> c instanceof JOptionPane)).getMessage()));
                        Component yes = button(window, "Yes");
                        ((AbstractButton) (yes != null ? yes : button(window, "OK"))).doClick();
                    }
                }
                return null;
            }).join();
            // A short pause lets the installer react to the answer before the condition is read
            // again.
            Thread.sleep(100);
        }
    }

    private static Component button(Component root, String text) {
        return find(root, c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()));
    }

    /** The first showing component under root that matches. */
    private static Component find(Component root, Predicate<Component> matches) {
        // A component that is not showing is never matched, and neither is anything under it,
        // because a child shows only when all its ancestors do. The search is depth-first, and
        // each component is tested before its children.
        if (root.isShowing() && matches.test(root)) return root;
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                Component found = find(child, matches);
                if (found != null) return found;
            }
        }
        return null;
    }
}
