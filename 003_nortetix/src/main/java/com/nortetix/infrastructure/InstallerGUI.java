/*
 * Builds a Swing window for a DefaultInstaller. run lays out a message area with Remove, Cancel
 * and Install buttons, then asks the installer whether the product is already present so it can
 * relabel Install as Upgrade, enable Remove and show the target folder. Clicking Install or Remove
 * calls perform, which runs install or uninstall and hands the outcome text to finish. finish
 * switches the window into a closing state with one relabeled button, and run also uses it when
 * the server cannot be found at startup.
 */
package com.nortetix.infrastructure;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * The window of a {@link DefaultInstaller}: it says where the product goes and offers Install
 * (Upgrade over an earlier copy), Remove and Cancel, then shows the outcome with one button that
 * closes it.
 */
public class InstallerGUI {
  private static final Logger log = Logger.getLogger(InstallerGUI.class.getName());

  private final DefaultInstaller installer;
  private final JFrame frame;
  private final JTextArea message = new JTextArea();
  private final JButton install = new JButton("Install");
  private final JButton remove = new JButton("Remove");
  /**
   * Starts as Cancel; finish relabels it Finish or Quit, and it is then the only button left
   * visible.
   */
  private final JButton close = new JButton("Cancel");

  public InstallerGUI(DefaultInstaller installer) {
    this.installer = installer;
    frame = new JFrame(installer.getProductTitle() + " Installer");
  }

  /** Builds and shows the window; call it on the event dispatch thread. */
  public void run() {
    message.setEditable(false);
    message.setLineWrap(true);
    message.setWrapStyleWord(true);
    message.setOpaque(false);
    message.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(remove);
    buttons.add(close);
    buttons.add(install);
    install.addActionListener(e -> perform(true));
    remove.addActionListener(e -> perform(false));
    close.addActionListener(e -> frame.dispose());
    // Enter triggers Install until finish moves the default to the close button.
    frame.getRootPane().setDefaultButton(install);
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    frame.getContentPane().add(message, BorderLayout.CENTER);
    frame.getContentPane().add(buttons, BorderLayout.SOUTH);

    try {
      boolean installed = installer.isInstalled();
      install.setText(installed ? "Upgrade" : "Install");
      // Remove is usable only when an installed copy exists.
      remove.setEnabled(installed);
      message.setText("Click " + install.getText() + " to put " + installer.getProductTitle()
          + " into FileMaker Server's Web Publishing Engine at\n" + installer.getInstallDirectory()
          + "\nand to make it available through the web server.\n\n"
          + "Note, you must be logged in with an administrative account.");
    } catch (FileMakerConfigurationException | IllegalStateException e) {
      log.log(Level.WARNING, "FileMaker Server's Web Publishing Engine was not found", e);
      // The window is still shown below, with the error text and only a Quit button.
      finish(e.getMessage(), "Quit");
    }
    frame.setSize(560, 320);
    frame.setLocationRelativeTo(null);
    frame.setVisible(true);
  }

  private void perform(boolean isInstall) {
    try {
      // Called from the button listener, so install or uninstall runs on the event dispatch thread
      // and the window does not repaint until it returns.
      boolean restarted = isInstall ? installer.install() : installer.uninstall();
      finish(installer.getProductTitle() + " was successfully " + (isInstall ? "installed." : "removed.")
          + (restarted ? " The web server was restarted."
              : " The web server needs to be restarted for the change to take effect; restarting the machine will work as well."),
          "Finish");
    } catch (IOException | FileMakerConfigurationException e) {
      log.log(Level.SEVERE, (isInstall ? "Installation" : "Removal") + " failed", e);
      finish((isInstall ? "Installation" : "Removal") + " failed: " + e.getMessage(), "Quit");
    }
  }

  /** Shows the outcome and leaves one button, which closes the window. */
  private void finish(String text, String buttonLabel) {
    message.setText(text);
    // Hiding both action buttons means perform can run at most once per window.
    install.setVisible(false);
    remove.setVisible(false);
    close.setText(buttonLabel);
    frame.getRootPane().setDefaultButton(close);
  }
}
