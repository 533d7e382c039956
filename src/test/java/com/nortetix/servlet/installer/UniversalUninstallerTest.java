/*
 * Runs the uninstaller end to end over a scratch install folder that install() lays out: two
 * exploded apps sharing the shortName SuperContainer, a MirrorSync war, Tomcat's manager, an
 * optional foreign "legacy" app, and Jakarta and Tomcat folders. Discovery is checked both from
 * disk and from the JakartaDaemonStandIn. Uninstalls are driven through the console screens with
 * scripted input, through main in a child JVM, and through the Swing windows by finding and
 * clicking their buttons. Each in-process uninstaller gets Linux leftovers whose commands all
 * fail, and any daemon a test starts is stopped after it.
 */
package com.nortetix.servlet.installer;

import com.nortetix.infrastructure.Platform;
import com.nortetix.servlet.admin.JakartaDaemonStandIn;
import com.nortetix.servlet.admin.RemoteDaemon;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/** The uninstaller's jobs, run against the Jakarta daemon stand-in over a scratch install folder. */
class UniversalUninstallerTest {

    /**
     * The install root; JUnit gives each test a fresh empty folder.
     */
    @TempDir
    File dir360Works;

    private JakartaDaemonStandIn daemon;

    @AfterEach
    void stopDaemon() {
        if (daemon != null) daemon.stop();
    }

    /** An install folder with three of our apps, Tomcat's manager and, if asked, somebody else's app. */
    private File install(boolean otherApp) throws IOException {
        File webapps = AppDiscovery.webappsDir(dir360Works);
        // app() makes the webapps folder through mkdirs, which the war below needs, so the war is
        // written after these calls.
        app(webapps, "SuperContainer", "SuperContainer", "4.1");
        // A second deployment of the same product under its own context; listings show it as
        // "SuperContainer 4.1 (Gallery)", and removing SuperContainer must leave it.
        app(webapps, "Gallery", "SuperContainer", "4.1");
        // MirrorSync is a packed war whose deployment.properties lies inside the archive, so
        // discovery has to read jars as well as folders.
        try (JarOutputStream war = new JarOutputStream(Files.newOutputStream(new File(webapps, "MirrorSync.war").toPath()))) {
            war.putNextEntry(new JarEntry("WEB-INF/classes/deployment.properties"));
            war.write("shortName=MirrorSync\nversion=6.2\n".getBytes(StandardCharsets.UTF_8));
        }
        // Tomcat's manager appears neither among the listed apps nor in otherWebapps, while legacy
        // lands in otherWebapps.
        assertTrue(new File(webapps, "manager/WEB-INF").mkdirs());
        if (otherApp) assertTrue(new File(webapps, "legacy").mkdirs());
        // After everything is removed, these folders are gone and only JakartaApplications is left
        // at the root.
        assertTrue(new File(dir360Works, "JakartaInternal/Logs").mkdirs());
        assertTrue(new File(dir360Works, "apache-tomcat-11.0.2/bin").mkdirs());
        return webapps;
    }

    private static void app(File webapps, String context, String shortName, String version) throws IOException {
        File classes = new File(webapps, context + "/WEB-INF/classes");
        assertTrue(classes.mkdirs());
        Files.write(new File(classes, "deployment.properties").toPath(),
                ("shortName=" + shortName + "\nversion=" + version + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private UniversalUninstaller uninstaller() {
        return new UniversalUninstaller(new JakartaDaemonAccess(Platform.linux, dir360Works), Platform.linux) {
            @Override
            LinuxLeftovers createLinuxLeftovers() {
                // Nothing of the machine's own users or firewall is looked at
                return new LinuxLeftovers(command -> new LinuxLeftovers.CommandResult(1, ""));
            }
        };
    }

    private static ConsoleScreens console(String input, ByteArrayOutputStream out, UninstallerOptions options) {
        PrintStream print = new PrintStream(out, true);
        // The same stream is passed for both outputs so everything the screens print lands in one
        // buffer.
        return new ConsoleScreens(new BufferedReader(new StringReader(input)), print, print, options);
    }

    /** Runs UniversalUninstaller.main in a child JVM; returns the exit code and the output. */
    private static Object[] runMain(String... args) throws Exception {
        // Uses the test's own java and classpath; headless mode keeps the child from opening
        // windows.
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), UniversalUninstaller.class.getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Closing the child's stdin makes any prompt read end of input rather than wait for it.
        process.getOutputStream().close();
        // The output is read to its end before waitFor, so the child cannot stall on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        // Element 0 is the exit code, boxed, and element 1 is the merged output.
        return new Object[]{process.exitValue(), output};
    }

    @Test
    void versionHelpAndUsageErrorsExitWithTheirCodes() throws Exception {
        Object[] version = runMain("--version");
        assertEquals(0, version[0]);
        assertEquals(UniversalUninstaller.VERSION, ((String) version[1]).trim());
        Object[] help = runMain("--help");
        assertEquals(0, help[0]);
        assertTrue(((String) help[1]).contains("--keep-linux-user"), (String) help[1]);
        // An unknown option, --yes with no choice of apps, and --app together with --all are each
        // usage errors, and each points to --help.
        for (String[] args : new String[][]{{"--frobnicate"}, {"--yes"}, {"--app", "Gallery", "--all"}}) {
            Object[] result = runMain(args);
            assertEquals(UniversalUninstaller.EXIT_USAGE, result[0], Arrays.toString(args));
            assertTrue(((String) result[1]).contains("--help"), (String) result[1]);
        }
    }

    @Test
    void listComesFromTheDaemonOrElseFromTheWebappsFolder() throws Exception {
        File webapps = install(true);
        JakartaDaemonAccess access = new JakartaDaemonAccess(Platform.linux, dir360Works);
        // One line per app: the name --app takes, a tab, then product and version, with the
        // context in brackets when it differs from the shortName.
        String expected = "Installed applications (the name to give to --app, then what it is):\n"
                + "  MirrorSync\tMirrorSync 6.2\n  SuperContainer\tSuperContainer 4.1\n  Gallery\tSuperContainer 4.1 (Gallery)";

        AppDiscovery.Result fromDisk = AppDiscovery.discover(access);
        assertEquals(AppDiscovery.Source.DISK, fromDisk.source);
        assertEquals(Collections.singletonList("legacy"), fromDisk.otherWebapps);
        assertEquals(expected, ConsoleScreens.listing(new UninstallChoice(fromDisk)));

        daemon = JakartaDaemonStandIn.start(webapps);
        AppDiscovery.Result fromDaemon = AppDiscovery.discover(access);
        assertEquals(AppDiscovery.Source.DAEMON, fromDaemon.source);
        assertEquals(Collections.singletonList("legacy"), fromDaemon.otherWebapps);
        assertEquals(expected, ConsoleScreens.listing(new UninstallChoice(fromDaemon)));
    }

    @Test
    void consoleFlowRemovesTheNumbersChosenAndQCancels() throws Exception {
        File webapps = install(false);
        daemon = JakartaDaemonStandIn.start(webapps);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        UninstallerOptions options = UninstallerOptions.parse("--text");
        // "q" at the first prompt cancels with EXIT_CANCELLED and leaves the files in place.
        assertEquals(UniversalUninstaller.EXIT_CANCELLED, uninstaller().run(console("q\n", out, options), options));
        assertTrue(out.toString().contains("Nothing was uninstalled."), out.toString());
        assertTrue(new File(webapps, "SuperContainer").exists());

        // The buffer is emptied so the checks below see only the second run's text.
        out.reset();
        // Three apps are listed, so "7" is rejected and asked again; "2" picks SuperContainer and
        // "y" answers the [y/N] confirmation.
        assertEquals(UniversalUninstaller.EXIT_OK, uninstaller().run(console("7\n2\ny\n", out, options), options));
        String text = out.toString();
        for (String line : new String[]{"  1. MirrorSync 6.2", "  2. SuperContainer 4.1", "  3. SuperContainer 4.1 (Gallery)",
                "\"7\" is not in the list", "Uninstall SuperContainer 4.1? [y/N]", "Uninstalling SuperContainer...",
                "Uninstalled SuperContainer 4.1."}) {
            assertTrue(text.contains(line), line + " in\n" + text);
        }
        assertFalse(new File(webapps, "SuperContainer").exists());
        // Gallery shares SuperContainer's shortName but is a separate context and stays.
        assertTrue(new File(webapps, "Gallery").exists());
    }

    @Test
    void unattendedRunsRemoveThroughTheDaemonAndTheServerAfterTheLastApp() throws Exception {
        File webapps = install(true);
        daemon = JakartaDaemonStandIn.start(webapps);

        // "gallery" in lower case still selects the Gallery context in this child-JVM run.
        Object[] one = runMain("--app", "gallery", "--yes", "--keep-linux-user");
        assertEquals(UniversalUninstaller.EXIT_OK, one[0], (String) one[1]);
        assertTrue(((String) one[1]).contains("Uninstalled SuperContainer 4.1 (Gallery)."), (String) one[1]);
        assertFalse(new File(webapps, "Gallery").exists());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        UninstallerOptions options = UninstallerOptions.parse("--all", "--yes");
        // With Gallery gone, --all removes the last two apps, and that takes the server too,
        // giving EXIT_EVERYTHING_REMOVED.
        assertEquals(UniversalUninstaller.EXIT_EVERYTHING_REMOVED, uninstaller().run(console("", out, options), options));
        assertTrue(out.toString().contains("Uninstalled MirrorSync 6.2 and SuperContainer 4.1."), out.toString());
        assertTrue(out.toString().contains("still holds legacy"), out.toString());
        // The server is gone; somebody else's app is kept with the folders holding it
        assertThrows(Exception.class, () -> LocateRegistry.getRegistry("127.0.0.1", 43734).lookup(RemoteDaemon.RMI_NAME));
        assertEquals(Collections.singletonList("legacy"), Arrays.asList(webapps.list()));
        assertEquals(Collections.singletonList("JakartaApplications"), Arrays.asList(dir360Works.list()));
    }

    @Test
    void windowFlowChoosesConfirmsShowsProgressAndTheResult() throws Exception {
        // Skipped where no display is available.
        assumeFalse(GraphicsEnvironment.isHeadless());
        File webapps = install(false);
        daemon = JakartaDaemonStandIn.start(webapps);
        // run blocks until the result dialog is closed, so it runs on another thread while this
        // one clicks through the windows.
        CompletableFuture<Integer> exit = CompletableFuture.supplyAsync(
                () -> uninstaller().run(new UniversalUninstaller.SwingScreens(), Collections.emptyList()));

        // The chooser is the dialog that holds a checkbox labelled with the app.
        Window chooser = await(w -> w instanceof JDialog && find(w, JCheckBox.class, "SuperContainer 4.1") != null);
        SwingUtilities.invokeAndWait(() -> find(chooser, JCheckBox.class, "SuperContainer 4.1").doClick());
        click(chooser, "Uninstall");
        // A warning-type option pane asks for confirmation, and an information-type pane reports
        // the result.
        Window warning = await(w -> message(w, JOptionPane.WARNING_MESSAGE) != null);
        assertTrue(message(warning, JOptionPane.WARNING_MESSAGE).contains("Uninstall SuperContainer 4.1?"));
        click(warning, "Uninstall");
        Window result = await(w -> message(w, JOptionPane.INFORMATION_MESSAGE) != null);
        assertTrue(message(result, JOptionPane.INFORMATION_MESSAGE).contains("Uninstalled SuperContainer 4.1."));
        click(result, "OK");

        assertEquals(UniversalUninstaller.EXIT_OK, exit.get(30, TimeUnit.SECONDS));
        assertFalse(new File(webapps, "SuperContainer").exists());
        boolean progressShown = false;
        // Once the run has ended, the progress frame's text area is looked up among all windows
        // and must have shown the progress line.
        for (Window w : Window.getWindows()) {
            JTextArea status = w instanceof JFrame ? find(w, JTextArea.class, null) : null;
            progressShown |= status != null && status.getText().contains("Uninstalling SuperContainer...");
        }
        assertTrue(progressShown);
    }

    /**
     * Polls every 100 ms, up to 200 times (about 20 seconds), for a showing window that passes the
     * test.
     */
    private static Window await(Predicate<Window> test) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && test.test(w)) return w;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("window did not show");
    }

    private static void click(Window window, String text) throws Exception {
        AbstractButton button = find(window, AbstractButton.class, text);
        assertNotNull(button, text);
        // invokeLater rather than invokeAndWait, because a click that opens a modal dialog would
        // block until that dialog closed.
        SwingUtilities.invokeLater(button::doClick);
    }

    /** The text of the option pane in the window if it shows a message of this type. */
    private static String message(Window window, int type) {
        JOptionPane pane = find(window, JOptionPane.class, null);
        if (pane == null || pane.getMessageType() != type) return null;
        Object message = pane.getMessage();
        // A pane's message may be a JLabel or a plain string; both are turned into text.
        return message instanceof javax.swing.JLabel ? ((javax.swing.JLabel) message).getText() : String.valueOf(message);
    }

    private static <T extends Component> T find(Component root, Class<T> type, String text) {
        // The cast to AbstractButton happens only when text is given, so callers pass a text only
        // with button types; with null, any component type matches.
        if (type.isInstance(root) && (text == null || text.equals(((AbstractButton) root).getText()))) {
            return type.cast(root);
        }
        if (root instanceof Container) {
            // Depth-first; the first match in component order is returned.
            for (Component child : ((Container) root).getComponents()) {
                T found = find(child, type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
