/*
 * Drives a two-card Swing wizard that installs, upgrades or removes SuperContainer through one
 * Installer instance. main first looks for a SuperContainer folder in the working directory or
 * under build. runGUI then builds the welcome card "One" and the message card "Two", checks the
 * server paths, and shows either card One or card Two with an error and a Quit button. The next
 * and Remove buttons both go through performAction: on macOS it asks for an admin password and
 * runs the job on a worker thread behind a modal progress dialog; elsewhere it runs the job
 * directly on the event thread. The static currentCard decides whether the next button runs the
 * job or exits, and success moves the wizard to card Two.
 */
package com.nortetix.supercontainer.installer;

import com.nortetix.security.LoginFailedException;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class InstallerGUI {
    /**
     * Named after Installer rather than this class, so it is the same logger that any code logging
     * under that name uses; startSpinner attaches its status handler here.
     */
    private static final Logger log = Logger.getLogger(Installer.class.getName());

    /**
     * Holds "One" or "Two" for the visible card. It is volatile because runGUI sets it on the
     * thread that calls it, while the button handlers read it on the event thread.
     */
    private static volatile String currentCard;
    /**
     * True on macOS, which selects the password prompt and worker-thread path and skips setting
     * the system look and feel.
     */
    private static final boolean isOSX = System.getProperty("os.name").toLowerCase().startsWith("mac");

    private Installer installer = new Installer();
    private final CardLayout cardLayout = new CardLayout(10, 20);
    private final JPanel cardPanel = new JPanel(cardLayout);
    private JFrame theFrame = new JFrame("SuperContainer Installer");
    private final JButton cancel = new JButton("Cancel");
    /**
     * Field initializers run in order, so installer is already set when getRunLabel runs here;
     * declaring installer below this line would make it null at this point.
     */
    private final JButton next = new JButton(getRunLabel());
    private final JButton remove = new JButton("Remove");
    JTextArea info = new JTextArea();
    private JDialog progress;
    private ConsoleHandler statusHandler;

    private String getRunLabel() {
        // Read only while the fields are built and in the welcome text, so the label is not
        // updated after an install.
        return installer.isSuperContainerInstalled() ? "Upgrade" : "Install";
    }

    private void performAction (final String type) {
        // Disabled so a second click cannot start a second run. It is re-enabled only on cancel or
        // on a failed login. A press before the first card is set is ignored.
        if (currentCard == null) {
            return;
        }
        next.setEnabled(false);
        // Only the welcome card runs a job; on card "Two" the button reads Quit or Finish and just
        // exits.
        if (currentCard.equals("One")) {
            boolean escapeDialog = false;
            if (isOSX) {
                JPasswordField passwordField = new JPasswordField();
                JLabel passLabel = new JLabel("Password:");
                Object [] objs = new Object[] {passLabel, passwordField};
                // The same field is reused, so pressing OK with an empty field shows the dialog
                // again. Cancel or closing the dialog returns something other than OK_OPTION and
                // ends the loop with escapeDialog set.
                while ((passwordField.getPassword().length <= 0) && (!escapeDialog)) {
                    int choice = JOptionPane.showConfirmDialog(null, objs, "System Admin Password", JOptionPane.OK_CANCEL_OPTION);
                    if (choice == JOptionPane.OK_OPTION) {
                        // The password is stored statically on Installer before the worker starts,
                        // so the job can read it.
                        Installer.setPassword(String.valueOf(passwordField.getPassword()));
                    } else {
                        escapeDialog = true;
                        next.setEnabled(true);
                    }
                }
                if (!escapeDialog) {
                    // The job runs on its own thread because the modal dialog from startSpinner
                    // blocks in setVisible on the event thread while it keeps dispatching events.
                    // That is what lets the later stopSpinner and result runnables still run.
                    Runnable runnable = new Runnable() {
                        public void run() {
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    startSpinner();
                                }
                            });
                            // Stays null on success; the final runnable uses this to choose
                            // between the error dialog and success.
                            String error = null;
                            try {
                                if (type.equals("install")) {
                                    log.log(Level.INFO, "Installing");
                                    installer.runInstaller();
                                    log.log(Level.INFO, "Installation complete");
                                } else {
                                    log.log(Level.INFO, "Removing");
                                    installer.runUninstaler();
                                    log.log(Level.INFO, "Uninstall complete");
                                }
                            } catch (LoginFailedException e1) {
                                log.log(Level.INFO, e1.getMessage(), e1);
                                error = "Authentication failed, incorrect password";
                                // Only a bad password re-enables the button so the user can retry;
                                // any other error leaves it disabled, and only Cancel remains.
                                next.setEnabled(true);
                            } catch (Exception e1) {
                                log.log(Level.INFO, e1.getMessage(), e1);
                                error = "An unexpected error occurred during installation";
                            } finally {
                                // Queued in finally and after startSpinner, so the dialog is
                                // closed before the error message or success card appears, even
                                // when the job throws.
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        stopSpinner();
                                    }
                                });
                            }

                            // The anonymous Runnable below can only capture a final local, so the
                            // result is copied here.
                            final String error1 = error;
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    if (error1 != null) {
                                        JOptionPane.showMessageDialog(theFrame, error1, "Installation Error", JOptionPane.ERROR_MESSAGE);
                                    } else {
                                        success(type);
                                    }
                                }
                            });
                        }
                    };
                    // Run the installation on a separate thread.
                    (new Thread(runnable)).start();
                    // Returns so the success call at the end of this method does not run; on this
                    // path success comes from the worker's queued runnable.
                    return;
                }
            } else {
                // Without a password prompt the job runs inside the button handler, blocking the
                // event thread until it returns, with no progress dialog.
                try {
                    if (type.equals("install")) {
                        installer.runInstaller();
                    } else {
                        installer.runUninstaler();
                    }
                } catch (LoginFailedException ex) {
                    log.log(Level.INFO, ex.getMessage(), ex);
                    JOptionPane.showMessageDialog(theFrame, "Authentication failed, incorrect password", "Installation Error", JOptionPane.ERROR_MESSAGE);
                    next.setEnabled(true);
                    return;
                } catch (IOException ex) {
                    log.log(Level.INFO, ex.getMessage(), ex);
                    JOptionPane.showMessageDialog(theFrame, "An unexpected error occurred during installation", "Installation Error", JOptionPane.ERROR_MESSAGE);
                    // Unlike a login failure, the button stays disabled here.
                    return;
                } catch (IllegalStateException ex) {
                    // An IllegalStateException is logged and reported, and the success screen is
                    // not shown.
                    log.log(Level.INFO, ex.getMessage(), ex);
                    JOptionPane.showMessageDialog(theFrame, "An unexpected error occurred during installation", "Installation Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }
            // On macOS a started job has already returned, so this point is reached on macOS only
            // after Cancel, which skips success. Elsewhere it is reached only when the job
            // finished without an exception.
            if (!escapeDialog) {
                success(type);
            }
        } else {
            System.exit(0);
        }
    }
    
    public void runGUI () throws ClassNotFoundException, UnsupportedLookAndFeelException, IllegalAccessException, InstantiationException {
        // Paints its image at the (x, y) offset on top of the normal panel background.
        class JImagePanel extends JPanel {
            private BufferedImage image ;
            int x;
            int y;

            public JImagePanel(BufferedImage image, int x, int y) {
                this.image = image ;
                this.x = x;
                this.y = y;
            }

            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                g.drawImage(image, x, y, null) ;
            }
        }

        // Pressing Enter anywhere in the frame triggers the next button.
        theFrame.getRootPane().setDefaultButton(next);

        JPanel panelOne = new JPanel(new BorderLayout());
        JLabel headerLabel = new JLabel("<html><B>Welcome to SuperContainer Deployment Assistant</B>");
        // Uses getRunLabel so the closing instruction names the same action as the button.
        JTextArea welcomeLabel = new JTextArea("\n\n\nSuperContainer is a tool for efficiently storing documents and images from within a FileMaker Pro web viewer.\n\nDeployment Assistant is intended for deploying SuperContainer with FileMaker Server's Web Publishing Engine.\n* Adds SuperContainer web application to the hosting folder of Tomcat built into WPE.\n* Backs up and modifies webserver configuration to make SuperContainer available on port 80.\n* Backs up and reapplies SuperContainer settings from previous versions if such exist.\n\nClick " + getRunLabel() + " to proceed with deployment.");
        JLabel footerLabel = new JLabel("<html><B>Note, You must be logged in with an administrative account.</B>");
        welcomeLabel.setEditable(false);
        welcomeLabel.setLineWrap(true);
        welcomeLabel.setWrapStyleWord(true);
        welcomeLabel.setOpaque(false);  
        panelOne.add(headerLabel, BorderLayout.NORTH);
        panelOne.add(welcomeLabel, BorderLayout.CENTER);
        panelOne.add(footerLabel, BorderLayout.SOUTH);
        cardPanel.add("One", panelOne);
        
        JPanel panelTwo = new JPanel(new BorderLayout());
        info.setEditable(false);
        info.setFocusable(false);
        info.setLineWrap(true);
        info.setWrapStyleWord(true);
        info.setOpaque(false);
        panelTwo.add(info, BorderLayout.CENTER);
        cardPanel.add("Two", panelTwo);
        
        JPanel buttonPanel = new JPanel(new BorderLayout());
        JPanel cancelAndNextPanel = new JPanel();
        buttonPanel.add(cancelAndNextPanel, BorderLayout.CENTER);
        JPanel removePanel = new JPanel();
        buttonPanel.add(removePanel, BorderLayout.WEST);
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed (ActionEvent event) {
                System.exit(0);
            }
        });
        cancelAndNextPanel.add(cancel);
        next.addActionListener(new ActionListener() {
            public void actionPerformed (ActionEvent event) {
                performAction("install");
            }
        });
        cancelAndNextPanel.add(next);
        remove.addActionListener(new ActionListener() {
            public void actionPerformed (ActionEvent event) {
                performAction("remove");
            }
        });
        // Remove is only enabled when an existing installation is detected.
        if (installer.isSuperContainerInstalled()) {
            remove.setEnabled(true);
        } else {
            remove.setEnabled(false);
        }
        removePanel.add(remove);



        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        mainPanel.add(cardPanel, BorderLayout.CENTER);

        // The components were created after main set the look and feel; this reapplies it to the
        // whole frame tree. macOS is skipped here as in main.
        if (!isOSX) {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            SwingUtilities.updateComponentTreeUI(theFrame);
        }

        theFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        theFrame.getContentPane().add(mainPanel);
        theFrame.setResizable(true);
        // Centring is done while the frame still has zero size, so its top-left corner lands at
        // the screen centre. The shift then moves it left by half its width and up by three fifths
        // of its height. For example, on a 1920x1080 screen the centre (960, 540) becomes
        // (960-312, 540-264) = (648, 276).
        theFrame.setLocationRelativeTo(null);
        theFrame.setSize(625, 440);
        Point location = theFrame.getLocation();
        theFrame.setLocation(new Double(location.getX()).intValue() - theFrame.getWidth()/2,
                             new Double(location.getY()).intValue() - (theFrame.getHeight()/5) * 3);
        theFrame.setVisible(true);

        // Both checks must pass to offer the install card. currentCard is set only after the frame
        // is visible, so presses before this point are ignored.
        if (installer.validateWebappsPath()) {
            if (installer.validateJKFiles()) {
                currentCard = "One";
            } else {
                // Only two cards were added, so next moves from "One" to "Two".
                cardLayout.next(cardPanel);
                currentCard = "Two";
                remove.setVisible(false);
                cancel.setVisible(false);
                next.setEnabled(true);
                next.setText("Quit");
                next.setSelected(true);
                info.setText("Web Publishing is not deployed and not integrated with webserver.\n\nIf you're using FMS 9, please run the Deployment Assistant.");
            }
        } else {
            cardLayout.next(cardPanel);
            currentCard = "Two";
            remove.setVisible(false);
            cancel.setVisible(false);
            next.setEnabled(true);
            next.setText("Quit");
            next.setSelected(true);
            info.setText("Can not find FileMaker Server Web Publishing engine.\n\nPlease make sure Web Publishing Engine is installed and try again.");
        }
    }

    /**
     * Runs on the event thread, from the button handler or from invokeLater. Setting currentCard
     * to "Two" makes the next press of the Finish button exit.
     */
    private void success (String actionType) {
        cardLayout.next(cardPanel);
        currentCard = "Two";
        remove.setVisible(false);
        cancel.setVisible(false);
        next.setEnabled(true);
        next.setText("Finish");
        next.setSelected(true);
        if (actionType.equals("install")) {
            info.setText("SuperContainer was successfully installed.  Web server needs to be restarted for changes to take effect, restarting the machine will work as well.");
        } else {
            info.setText("SuperContainer was successfully removed.");
        }
    }

    private void startSpinner() {
        JProgressBar bar = new JProgressBar();
        bar.setMinimumSize(new Dimension(600, 16));
        bar.setPreferredSize(bar.getMinimumSize());
        bar.setIndeterminate(true);
        final JLabel status = new JLabel("Authenticating...");
        // The empty options array gives the dialog no buttons; together with DO_NOTHING_ON_CLOSE
        // below, it can only be closed by stopSpinner.
        progress = new JOptionPane(new JComponent[] {bar, status}, JOptionPane.INFORMATION_MESSAGE, JOptionPane.YES_NO_OPTION, null, new Object[0]).createDialog(theFrame, "Installing, please wait...");
        // Each message logged through this logger, such as "Installing", becomes the status line.
        // stopSpinner removes this handler again.
        statusHandler = new ConsoleHandler() {
            @Override
            public void publish(LogRecord record) {
                status.setText(record.getMessage());
                status.repaint();
            }
        };
        log.addHandler(statusHandler);
        // Being modal, the setVisible call below does not return until stopSpinner hides the
        // dialog.
        progress.setModal(true);
        progress.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        progress.pack();
        progress.setVisible(true);
    }

    private void stopSpinner() {
        // Detaching the handler stops later log records from updating the label of a disposed
        // dialog. The fields it uses are set by startSpinner, which always runs earlier in the
        // event queue.
        log.removeHandler(statusHandler);
        progress.setVisible(false);
        progress.dispose();
    }

    public static void main(String[] args) throws ClassNotFoundException, UnsupportedLookAndFeelException, InstantiationException, IllegalAccessException, IOException {
        if (!isOSX) {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        // Resolved against the working directory, so the installer must be started from the folder
        // that holds SuperContainer.
        File baseFolder = new File("./SuperContainer").getCanonicalFile();
        try {
            if (!baseFolder.exists()) {
                // Fallback for running from a project checkout, where the folder sits under build
                // relative to the working directory.
                File buildFolder = new File("build");
                if (buildFolder.exists()) {
                    baseFolder = new File(buildFolder, "SuperContainer");
                }
            }
            if (!baseFolder.exists()) {
                // Thrown into the catch just below, so a missing folder and any other failure
                // during the check show the same message and exit with status 1.
                throw new IllegalStateException("Base folder does not exist: " + baseFolder);
            }
        }
        catch (Exception e1) {
            log.log(Level.SEVERE, "Exception while checking for web folder and classes.", e1);
            JOptionPane.showMessageDialog(null, "You must have the SuperContainer folder and the Installer.jar file in the same folder as each other.\nPlease correct this problem and try again.",
                    "Missing SuperContainer folder", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
        (new InstallerGUI()).runGUI();
    }
}
