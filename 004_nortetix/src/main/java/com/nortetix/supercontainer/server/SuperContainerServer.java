/*
 * Starts the SuperContainer desktop server. It first probes localhost for an instance that already
 * answers with a version header, and lets the user quit or continue. It then finds the base
 * folder, wires an AppServerWrapper into an AdminPanelController, and on the Swing event thread
 * shows the admin frame and starts the server. The probe runs before any frame is built, so a
 * refused continuation throws out of main before setup begins. Startup failures are reported both
 * to the log and in a dialog.
 */
package com.nortetix.supercontainer.server;

import com.nortetix.infrastructure.ClassUtils;
import com.nortetix.infrastructure.LogUtils;
import com.nortetix.supercontainer.model.Configuration;

import java.awt.EventQueue;
import java.awt.Label;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class SuperContainerServer {

    private static final Logger log = Logger.getLogger(SuperContainerServer.class.getName());

    /**
     * Throws SuperContainerRunningException only when a probed URL returns the version header and
     * the user does not end up with option 0; unreachable URLs are skipped.
     */
    public static void checkIsSuperContainerInstalled() throws IOException, SuperContainerRunningException {
        // These are tried in order: the default HTTP port, port 8080, then HTTPS. Every URL is
        // checked, even after a hit the user chose to continue past.
        final URL[] urlsToCheck = {
            new URL("http://localhost/SuperContainer"),
            new URL("http://localhost:8080/SuperContainer"),
            new URL("https://localhost/SuperContainer")
        };

        for (final URL url : urlsToCheck) {
            try {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Reading a header opens the connection; when nothing listens this throws
                // IOException, which is caught below so the loop moves on.
                String info = conn.getHeaderField("X-SuperContainer-Version");
                if (info == null) { // OK
                } else {
                    Object[] buttonTitles = {"Exit", "Continue"};
                    final JOptionPane optionPane = new JOptionPane(
                        new Label("SuperContainer is already running at " + url +  "(Auto Start in 15 seconds)"),
                        JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, null, null);
                    final JDialog prompt = optionPane.createDialog( optionPane, "Exit SuperContainer Server?");
                    // Auto-continue timer: after 15 s it selects option 0 on the event thread, but
                    // only if the dialog is still showing.
                    final Thread continueSuperContainer = new Thread("continue") {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(15000);
                                EventQueue.invokeLater(new Runnable() {
                                    public void run() {
                                        if (prompt.isVisible()) {
                                            optionPane.setValue(0);
                                            prompt.dispose();
                                        }
                                    }
                                });
                            } catch (InterruptedException e) {
                                log.fine("Quit thread was interrupted");
                            }
                        }
                    };
                    // A daemon thread, so a timer that is still sleeping never keeps the JVM
                    // alive.
                    continueSuperContainer.setDaemon(true);
                    continueSuperContainer.start();
                    // Blocks until the modal dialog is closed, either by the user or by the timer.
                    prompt.setVisible(true);
                    // Ends the timer's sleep early once the dialog is gone, so the timer logs and
                    // exits instead of firing.
                    continueSuperContainer.interrupt();
                    prompt.dispose();

                    // get the actual option, escape to exit
                    Object selection = optionPane.getValue();
                    // Option 0 is the OK button, which the timer also sets; any other value,
                    // including a non-Integer one, aborts startup.
                    if (!(selection instanceof Integer) || (Integer) selection != 0) {
                        throw new SuperContainerRunningException("SuperContainer is already running at "+url);
                    }
                }
                conn.disconnect();
            } catch (IOException e1) {
                // could not find running SuperContainer, keep going
            }
        }
    }
    /**
     * The entry point for the program.
     *
     * @param args The command line parameters
     */
    @SuppressWarnings({"ProhibitedExceptionDeclared"})
    public static void main(String[] args) throws Throwable {


        // Prints environment and classpath details to stdout first, so they appear even if startup
        // aborts.
        System.out.println(LogUtils.getSystemInfo() + "\n" + ClassUtils.dumpAllClassPaths(SuperContainerServer.class.getClassLoader()));
        checkIsSuperContainerInstalled();
        // Always false, so the server is always started below.
        final boolean toStop = false;
        try {
            // Set before the frame is created so that the macOS menu bar and application name
            // settings can take effect.
            System.setProperty("apple.laf.useScreenMenuBar", "true");
            System.setProperty("com.apple.mrj.application.apple.menu.about.name", "SuperContainer");

            // The canonical form resolves "./" against the working directory, so error messages
            // show the full path.
            File baseFolder = new File("./SuperContainer").getCanonicalFile();
            try {
                if (!baseFolder.exists()) {
                    // Fallback for running from build output:
                    // out/artifacts/SuperContainer_exploded, used only when out/artifacts exists.
                    File buildFolder = new File("out/artifacts");
                    if (buildFolder.exists())
                        baseFolder = new File(buildFolder, "SuperContainer_exploded");
                }
                // Reached when neither the folder nor the fallback exists; the catch turns this
                // into a dialog and exit status 1.
                if (!baseFolder.exists())
                    throw new IllegalStateException("Base folder does not exist: " + baseFolder);
            } catch (Exception e) {
                log.log(Level.SEVERE, "Exception while checking for web folder and classes.", e);

                JOptionPane.showMessageDialog(null, "You must have the SuperContainer folder and the SuperContainer.jar file in the same folder as each other.\n" +
                        "Please correct this problem and try again.",
                        "Missing SuperContainer folder",
                        JOptionPane.ERROR_MESSAGE);
                System.exit(1);
            }

            final AdminPanelController controller = new AdminPanelController();
            final AppServerWrapper server = new AppServerWrapper();
            server.setBaseFolder(baseFolder);
            controller.setServer(server);

            // invokeAndWait builds the UI on the event thread and makes main wait until the frame
            // is shown and startServer has returned.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    final JFrame frame = new JFrame("SuperContainer Server");
                    log.log(Level.FINE, "Showing SuperContainer Server dialog");
                    frame.setContentPane(controller.getPanel());
                    frame.pack();
                    frame.setVisible(true);
                    // Closing the window does nothing by itself; the listener below routes it to
                    // controller.doQuit instead.
                    frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                    frame.addWindowListener(new WindowAdapter() {
                        @Override
                        public void windowClosing(WindowEvent e) {
                            controller.doQuit();
                        }
                    });
                    if (Configuration.isMac()) {
                        try {
                            log.log(Level.FINE, "Setting up mac-specific application hooks");
                            // The class is loaded by name so it is only needed on macOS. Its first
                            // public constructor is called with the controller, and any failure
                            // only logs a warning.
                            Class.forName("com.nortetix.supercontainer.server.MacApplication")
                                    .getConstructors()[0].newInstance(controller);
                        } catch (Exception e) {
                            log.log(Level.WARNING, "Could not instantiate mac-specific application settings", e);
                        }
                    }
                    try {
                        if (!toStop) {
                            controller.startServer();
                        }
                    } catch (Throwable t) {
                        String message;
                        // Exceptions show only their message; Errors use toString so the type name
                        // is kept.
                        if (t instanceof Exception)
                            message = t.getMessage();
                        else
                            message = t.toString();
                        log.log(Level.SEVERE, "Problem starting server: " + message, t);
                        JOptionPane.showMessageDialog(frame, "Problem starting/stopping: " + message);
                    }
                }
            });
        } catch (Throwable t) {
            // Any failure whose text names LogFileException is dropped with no log, dialog or
            // rethrow. Everything else is logged, shown and rethrown from main.
            if (!t.toString().contains("LogFileException")) {
                log.log(Level.SEVERE, "Problem starting server: " + t.toString(), t);
                JOptionPane.showMessageDialog(null, "Cannot run SuperContainerServer: " + t.toString());
                throw t;
            }
        }
    }
}
