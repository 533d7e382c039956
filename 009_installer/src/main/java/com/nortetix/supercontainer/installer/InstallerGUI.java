/*
 * Builds a two-card Swing window, a welcome card and a message card, and drives an install,
 * upgrade or removal through Installer from the Next and Remove buttons. main checks for a
 * SuperContainer folder before calling runGUI. runGUI lays out the cards and buttons, shows the
 * frame, and then, depending on the Installer's path checks, either leaves the welcome card up or
 * jumps to a message card offering only Quit. performAction, success and failure share the static
 * currentCard marker and the button states; once any outcome is shown, the next press of Next ends
 * the program.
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
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class InstallerGUI {
  /**
   * Named after Installer, so any Logger.getLogger call with that same name returns this logger,
   * and the handler added in startSpinner also sees those records.
   */
  private final static Logger log = Logger.getLogger(Installer.class.getName());
  /**
   * This is "One" only while the welcome card is showing, and "Two" on any message card.
   * performAction reads it and ignores a button press until it is set.
   */
  private static volatile String currentCard;

  /**
   * Decides whether the system look and feel is applied, and which web server the success text
   * names.
   */
  private final static boolean isOSX = System.getProperty("os.name").toLowerCase().startsWith("mac");

  /**
   * Must be initialised before next, because next's initialiser calls getRunLabel, which reads
   * this field; moving it below would throw a NullPointerException during construction.
   */
  private Installer installer = new Installer();

  /**
   * Gaps of 10 horizontal and 20 vertical pixels put a margin around whichever card is showing.
   */
  private final CardLayout cardLayout = new CardLayout(10, 20);

  private final JPanel cardPanel = new JPanel(cardLayout);


  private JFrame theFrame = new JFrame("SuperContainer Installer");


  private final JButton cancel = new JButton("Cancel");
  private final JButton next = new JButton(getRunLabel());
  private final JButton remove = new JButton("Remove");


  /**
   * Body text of the message card, written by runGUI, success and failure.
   */
  JTextArea info = new JTextArea();
  /**
   * Set by startSpinner; stopSpinner dereferences it, so it must run after startSpinner.
   */
  private JDialog progress;

  /**
   * Read twice, once for the Next button and once for the welcome text, so both say Upgrade or
   * both say Install.
   */
  private String getRunLabel() {
    return installer.isSuperContainerInstalled()?"Upgrade":"Install";
  }


  /**
   * Runs the action synchronously on the calling thread, which is the event dispatch thread when a
   * button fires it, so the window is not repainted until it returns. "install" runs the installer
   * and any other string uninstalls. On the message card, any press exits instead.
   */
  private void performAction(String type) {
    if (currentCard == null) {
      return;
    }
    // Stays disabled until success or failure re-enables it as Finish or Quit.
    next.setEnabled(false);
    if (currentCard.equals("One")) {
      boolean escapeDialog = false;
      try {
        if (type.equals("install")) {
          installer.runInstaller();
        } else {
          installer.runUninstaler();
        }
      } catch (LoginFailedException e) {
        // Failures show a message card instead of the result card.
        escapeDialog = true;
        failure(type, e);
      } catch (IOException e) {
        escapeDialog = true;
        failure(type, e);
      } catch (IllegalStateException e) {
        escapeDialog = true;
        failure(type, e);
      } catch (InterruptedException e) {
        // Restores the interrupt flag that catching the exception cleared.
        Thread.currentThread().interrupt();
        escapeDialog = true;
        failure(type, e);
      }
      // Only reached without a failure card when none of the four caught exceptions occurred.
      if (!escapeDialog) {
        success(type);
      }
    } else {
      // Any card other than One is a message card, where Next reads Finish or Quit.
      System.exit(0);
    }
  }


  public void runGUI() throws ClassNotFoundException, UnsupportedLookAndFeelException, IllegalAccessException, InstantiationException {

    class JImagePanel extends JPanel {

      private BufferedImage image;
      int x;
      int y;

      public JImagePanel(BufferedImage image, int x, int y) {
        this.image = image;
        this.x = x;
        this.y = y;
      }

      @Override
      protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        g.drawImage(image, x, y, null);
      }
    }

    // Pressing Enter anywhere in the frame fires Next.
    theFrame.getRootPane().setDefaultButton(next);
    JPanel panelOne = new JPanel(new BorderLayout());

    {
      JLabel headerLabel = new JLabel("<html><B>Welcome to SuperContainer Deployment Assistant</B>");

      JTextArea welcomeLabel = new JTextArea("\n\n\nSuperContainer is a tool for efficiently storing " +
              "documents and images from within a FileMaker Pro web viewer.\n\n" +
              "Deployment Assistant is intended for deploying SuperContainer with FileMaker Server's Web Publishing " +
              "Engine.\n* Adds SuperContainer web application to the hosting folder of Tomcat built into WPE.\n" +
              "* Backs up and modifies webserver configuration to make SuperContainer available on port 80.\n" +
              "* Backs up and reapplies SuperContainer settings from previous versions if such exist.\n\n" +
              "Click " + getRunLabel() + " to proceed with deployment.");

      JLabel footerLabel = new JLabel("<html><B>Note, You must be logged in with an administrative account.</B>");

      welcomeLabel.setEditable(false);
      welcomeLabel.setLineWrap(true);
      welcomeLabel.setWrapStyleWord(true);
      welcomeLabel.setOpaque(false);
      panelOne.add(headerLabel, BorderLayout.NORTH);
      panelOne.add(welcomeLabel, BorderLayout.CENTER);
      panelOne.add(footerLabel, BorderLayout.SOUTH);


    }
    // Added first, so CardLayout shows it initially; with only two cards, each cardLayout.next
    // call made from this card lands on "Two".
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
      public void actionPerformed(ActionEvent event) {
        System.exit(0);
      }
    });
    cancelAndNextPanel.add(cancel);

    next.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {

        performAction("install");
      }
    });
    cancelAndNextPanel.add(next);

    remove.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {

        performAction("remove");

      }
    });

    // Removal is offered only when an existing installation is detected.
    if(installer.isSuperContainerInstalled()) {
      remove.setEnabled(true);
    } else {
      remove.setEnabled(false);
    }

    removePanel.add(remove);

    JPanel mainPanel = new JPanel(new BorderLayout());

    mainPanel.add(buttonPanel, BorderLayout.SOUTH);

    mainPanel.add(cardPanel, BorderLayout.CENTER);

    // Every system other than Mac gets its system look and feel. The tree is updated because the
    // components already exist under the previous one.
    if (!isOSX) {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      SwingUtilities.updateComponentTreeUI(theFrame);
    }
    theFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    theFrame.getContentPane().add(mainPanel);
    theFrame.setResizable(true);
    theFrame.setLocationRelativeTo(null);
    // setLocationRelativeTo ran while the frame had no size, which puts its top-left corner at the
    // screen centre. Subtracting half the width and three fifths of the height then moves it up
    // and left. On a 1920x1080 screen that gives (960 - 312, 540 - 264) = (648, 276): centred
    // horizontally and slightly above the vertical middle.
    theFrame.setSize(625, 440);
    Point location = theFrame.getLocation();
    theFrame.setLocation(new Double(location.getX()).intValue() - theFrame.getWidth() / 2,
            new Double(location.getY()).intValue() - theFrame.getHeight() / 5 * 3);
    theFrame.setVisible(true);

    // The frame is already visible here, but currentCard is still null, so presses are ignored
    // until these checks finish. A missing webapps path is reported first; only when both checks
    // pass does the welcome card become active.
    if (!installer.validateWebappsPath()) {
      cardLayout.next(cardPanel);
      currentCard = "Two";
      remove.setVisible(false);
      cancel.setVisible(false);
      next.setEnabled(true);
      next.setText("Quit");
      next.setSelected(true);
      info.setText("Can not find FileMaker Server Web Publishing engine.\n\n" +
              "Please make sure Web Publishing Engine is installed and try again.");
    } else {
      if(!installer.validateJKFiles()) {
        cardLayout.next(cardPanel);
        currentCard = "Two";
        remove.setVisible(false);
        cancel.setVisible(false);
        next.setEnabled(true);
        next.setText("Quit");
        next.setSelected(true);
        info.setText("Web Publishing is not deployed and not integrated with webserver.\n\n" +
                "If you're using FMS 9, please run the Deployment Assistant.");
      } else {
        currentCard = "One";
      }
    }
  }


  /**
   * Shows the message card with only a Finish button, which exits on its next press because
   * currentCard is now "Two".
   */
  private void success(String actionType) {
    cardLayout.next(cardPanel);
    currentCard = "Two";
    remove.setVisible(false);
    cancel.setVisible(false);
    next.setEnabled(true);
    next.setText("Finish");
    next.setSelected(true);

    if(actionType.equals("install")) {
      info.setText("SuperContainer was successfully installed.  " + (isOSX?"Apache":"IIS")
                + " Web server needs to be restarted for changes to take effect, restarting the machine will work as well.");
    } else {
      info.setText("SuperContainer was successfully removed.");
    }

  }

  /**
   * Logs the full stack trace, then shows the exception message on the message card; a null
   * message appears as the text "null" because of string concatenation.
   */
  private void failure(String actionType, Exception e) {
    log.log(Level.SEVERE, e.getMessage(), e);
    cardLayout.next(cardPanel);
    currentCard = "Two";
    remove.setVisible(false);
    cancel.setVisible(false);
    next.setEnabled(true);
    next.setText("Quit");
    next.setSelected(true);
    info.setText("SuperContainer could not be " + (actionType.equals("install") ? "installed" : "removed")
            + ".\n\n" + e.getMessage());
  }

  /**
   * Opens a modal, buttonless, uncloseable dialog with an indeterminate bar. The label under the
   * bar is replaced by each record message published to log through an added handler. Because the
   * dialog is modal, setVisible blocks the caller until stopSpinner hides it from another event.
   * Each call adds another handler.
   */
  private void startSpinner() {
    JProgressBar bar = new JProgressBar();
    bar.setMinimumSize(new Dimension(600, 16));
    bar.setPreferredSize(bar.getMinimumSize());
    bar.setIndeterminate(true);
    final JLabel status = new JLabel("Authenticating...");
    progress = new JOptionPane(new JComponent[]{bar, status}, JOptionPane.INFORMATION_MESSAGE,
            JOptionPane.YES_NO_OPTION, null, new Object[0]).createDialog(theFrame,
            "Installing, please wait...");
    log.addHandler(new ConsoleHandler() {
      @Override
      public void publish(LogRecord record) {
        status.setText(record.getMessage());
        status.repaint();
      }
    });
    progress.setModal(true);
    progress.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    progress.pack();
    progress.setVisible(true);
  }

  /**
   * Hides and releases the dialog created by startSpinner.
   */
  private void stopSpinner() {
    progress.setVisible(false);
    progress.dispose();
  }


  /**
   * Applies the system look and feel before any dialog is created, locates the SuperContainer
   * folder, and then starts runGUI on the calling thread.
   */
  public static void main(String[] args)
          throws ClassNotFoundException, UnsupportedLookAndFeelException, InstantiationException, IllegalAccessException, IOException {
    // set look and feel to default system look and feel, so JOptionDialog below looks good


    if (!isOSX) {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }


    // Resolved against the working directory; if it is absent, build/SuperContainer is tried
    // instead, without canonicalising it.
    File baseFolder = new File("./SuperContainer").getCanonicalFile();
    try {
      if (!baseFolder.exists()) {
        File buildFolder = new File("build");
        if (buildFolder.exists()) {
          baseFolder = new File(buildFolder, "SuperContainer");
        }
      }
      if (!baseFolder.exists()) {
        throw new IllegalStateException("Base folder does not exist: " + baseFolder);
      }

    } catch (Exception e) {
      log.log(Level.SEVERE, "Exception while checking for web folder and classes.", e);
      JOptionPane.showMessageDialog(null,
              "You must have the SuperContainer folder and the Installer.jar file in the same folder as each other.\n" +
                      "Please correct this problem and try again.",
              "Missing SuperContainer folder",
              JOptionPane.ERROR_MESSAGE);
      System.exit(1);
    }

    new InstallerGUI().runGUI();
  }
}
