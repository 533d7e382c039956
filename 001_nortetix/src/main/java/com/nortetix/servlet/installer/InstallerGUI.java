/*
 * Window front end: run applies the command line through HeadlessInstaller.applyArgs and builds
 * the frame. It then checks the configuration on a worker thread and enables Uninstall only if
 * canRemove reports an installation. The Install and Uninstall buttons each start a worker thread
 * through inBackground, while setBusy keeps every control disabled. Callback methods called from
 * those threads hand their Swing work to the event thread through SwingUtils.invokeGUI. Dialogs
 * wait there for the answer with join, while status updates do not wait. The future that run
 * returns completes once the window is disposed.
 */
package com.nortetix.servlet.installer;

import com.nortetix.exception.CanceledException;
import com.nortetix.exception.UserCanceledException;
import com.nortetix.infrastructure.LaunchBrowser;
import com.nortetix.swing.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

/**
 * The window front end of the web-app installer: shows the installation instructions, installs or
 * uninstalls on a background thread, shows the installer's questions as dialogs and its progress
 * in the window. Command-line arguments are taken as in {@link HeadlessInstaller}.
 */
public class InstallerGUI implements InstallerCallback {
  private static final Logger log = Logger.getLogger(InstallerGUI.class.getName());

  private final WebAppInstaller installer;
  private final Map<String, Object> given = new HashMap<>();
  /**
   * Completed by windowClosed, which fires after dispose, whether from the Close button or from
   * the window's own close box under DISPOSE_ON_CLOSE.
   */
  private final CompletableFuture<Void> closed = new CompletableFuture<>();
  private final JFrame frame = new JFrame();
  private final JEditorPane messagePane = new JEditorPane("text/html", "");
  private final JLabel statusLabel = new JLabel(" ");
  private final JProgressBar progressBar = new JProgressBar();
  private final JCheckBox hostingCheckBox = new JCheckBox("Install under another application name");
  private final JButton installButton = new JButton("Install");
  private final JButton uninstallButton = new JButton("Uninstall");
  private final JButton closeButton = new JButton("Close");

  public InstallerGUI(WebAppInstaller installer) {
    this.installer = installer;
  }

  /**
   * Shows the installer window; call on the event thread.
   *
   * @return completes when the window is closed
   */
  public CompletableFuture<Void> run(String[] args) throws Exception {
    // Leftover words are ignored here, unlike in HeadlessInstaller. A missing required argument
    // still throws before any window is shown.
    HeadlessInstaller.applyArgs(installer, args, given);

    frame.setTitle(installer.getProductTitle() + " Installer");
    frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    frame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosed(WindowEvent e) {
        closed.complete(null);
      }
    });
    messagePane.setEditable(false);
    messagePane.setText(installer.getInstallInstructions());
    JScrollPane scrollPane = new JScrollPane(messagePane);
    scrollPane.setPreferredSize(new Dimension(520, 260));

    JPanel statusPanel = new JPanel(new BorderLayout(4, 4));
    statusPanel.add(new JLabel("Version: " + installer.getVersionInfo()), BorderLayout.NORTH);
    statusPanel.add(hostingCheckBox, BorderLayout.CENTER);
    JPanel progressPanel = new JPanel(new BorderLayout(4, 4));
    progressPanel.add(statusLabel, BorderLayout.NORTH);
    progressPanel.add(progressBar, BorderLayout.SOUTH);
    statusPanel.add(progressPanel, BorderLayout.SOUTH);

    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(uninstallButton);
    buttons.add(closeButton);
    buttons.add(installButton);

    JPanel content = new JPanel(new BorderLayout(8, 8));
    content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
    content.add(scrollPane, BorderLayout.NORTH);
    content.add(statusPanel, BorderLayout.CENTER);
    content.add(buttons, BorderLayout.SOUTH);
    frame.setContentPane(content);
    // Pressing Enter starts an install.
    frame.getRootPane().setDefaultButton(installButton);

    installButton.addActionListener(e -> inBackground(true));
    uninstallButton.addActionListener(e -> inBackground(false));
    closeButton.addActionListener(e -> frame.dispose());

    frame.pack();
    frame.setLocationRelativeTo(null);
    frame.setVisible(true);

    // Controls stay disabled until the check finishes, so no install can start before
    // checkConfiguration has run.
    setBusy(true);
    new Thread(() -> {
      boolean installed = false;
      try {
        installer.checkConfiguration(this);
        installed = installer.canRemove(this);
      }
      catch (Exception e) {
        showErrorMessage(e.getMessage());
      }
      // Copied into an effectively final variable so the lambda can capture it.
      boolean removable = installed;
      SwingUtils.invokeGUI(() -> {
        setBusy(false);
        uninstallButton.setEnabled(removable);
        return null;
      });
    }, "Installer check").start();
    return closed;
  }

  private void setBusy(boolean busy) {
    progressBar.setIndeterminate(busy);
    installButton.setEnabled(!busy);
    uninstallButton.setEnabled(!busy);
    closeButton.setEnabled(!busy);
    hostingCheckBox.setEnabled(!busy);
  }

  private void inBackground(boolean install) {
    // Read on the event thread before the worker starts, so the worker never touches the checkbox.
    boolean hosting = hostingCheckBox.isSelected();
    setBusy(true);
    new Thread(() -> {
      String message = null;
      boolean removable = false;
      try {
        if (install) {
          if (hosting) installer.overrideApplicationName(this);
          installer.runInstaller(this);
          installer.installFinished(this);
          message = installer.getSuccessMessage();
        }
        else {
          installer.runUninstaller(this);
          message = installer.getUninstallMessage();
        }
        // Only a successful run reaches this line. Uninstall is then enabled if canRemove still
        // finds the installation.
        removable = installer.canRemove(this);
      }
      catch (UserCanceledException e) {
        updateStatus(install ? "Installation canceled." : "Uninstall canceled.");
        removable = !install;
      }
      catch (Exception e) {
        log.log(Level.SEVERE, install ? "Installation failed" : "Uninstall failed", e);
        showErrorMessage(e.getMessage());
        updateStatus(install ? "Installation failed." : "Uninstall failed.");
      }
      String html = message;
      boolean canRemove = removable;
      SwingUtils.invokeGUI(() -> {
        if (html != null) messagePane.setText(html);
        setBusy(false);
        uninstallButton.setEnabled(canRemove);
        return null;
      });
    }, install ? "Install" : "Uninstall").start();
  }

  /** The message as HTML that wraps at the dialog's width. */
  private static String wrapped(String message) {
    // The ampersand is escaped first so the entities added afterward are not escaped again. For
    // example, "a<b\nc" becomes "a&lt;b<br>c". String.valueOf turns a null message into "null".
    String text = String.valueOf(message).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
    // The fixed body width makes JOptionPane's HTML label wrap instead of growing sideways.
    return "<html><body style='width: 380px'>" + text + "</body></html>";
  }

  private <T> T onEventThread(java.util.concurrent.Callable<T> callable) {
    // Blocks the calling worker until the callable has run on the event thread, then returns its
    // result.
    return SwingUtils.invokeGUI(callable).join();
  }

  @Override
  public void updateStatus(String message) {
    log.info(message);
    // Status changes are queued without waiting, so progress reporting never blocks the worker.
    SwingUtils.invokeGUI(() -> {
      statusLabel.setText(message);
      return null;
    });
  }

  @Override
  public boolean promptBoolean(String title, String message, String yesMessage, String noMessage) {
    // In silent mode, every yes/no question is answered yes without a dialog.
    if (installer.silentMode) return true;
    // Only option 0, the yes button, gives true. Closing the dialog returns -1 and counts as no.
    return onEventThread(() -> JOptionPane.showOptionDialog(frame, wrapped(message), title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
            new Object[] {yesMessage, noMessage}, yesMessage) == 0);
  }

  @Override
  public String promptString(String title, String message, String defValue) {
    // This is the same skip rule as HeadlessInstaller's answeredAlready.
    if (installer.silentMode || (defValue != null && given.containsValue(defValue))) return defValue;
    // Cancel or closing the dialog returns null, which the callers treat as a cancellation.
    return onEventThread(() -> (String) JOptionPane.showInputDialog(frame, wrapped(message), title, JOptionPane.QUESTION_MESSAGE, null, null, defValue));
  }

  @Override
  public UsernamePasswordReportStats promptForUsernamePasswordReportStats() throws CanceledException {
    String username = promptString("Admin user name", "Enter the admin user name", installer.username);
    // Unlike the console version, the current password is offered as the default, and silent mode
    // does not require one. A null password in silent mode ends in the CanceledException below.
    String password = given.containsKey("password") ? installer.password : promptString("Admin password", "Enter the admin password", installer.password);
    if (username == null || password == null) throw new CanceledException();
    // In silent mode without the flag, this asks promptBoolean, which answers yes, so statistics
    // are reported.
    boolean reportStats = given.containsKey("reportingStats") ? Boolean.parseBoolean(installer.reportingStats)
            : promptBoolean("Usage statistics", "May anonymous usage statistics be reported?", "Yes", "No");
    return new UsernamePasswordReportStats(username, password, reportStats);
  }

  @Override
  public void showErrorMessage(String message) {
    onEventThread(() -> {
      JOptionPane.showMessageDialog(frame, wrapped(message), "Error", JOptionPane.ERROR_MESSAGE);
      return null;
    });
  }

  @Override
  public void showWarningMessage(String message) {
    onEventThread(() -> {
      JOptionPane.showMessageDialog(frame, wrapped(message), "Warning", JOptionPane.WARNING_MESSAGE);
      return null;
    });
  }

  @Override
  public void launchBrowser(URL url) {
    // The URL is shown before the launch attempt, so the user still sees it if no browser opens.
    updateStatus("Installed; open " + url + " in a web browser.");
    try {
      new LaunchBrowser(true).launch(url.toString());
    }
    catch (Exception e) {
      // A browser that cannot be opened is only logged, so the finished install is not reported as
      // failed.
      log.log(Level.INFO, "Could not open a browser at " + url, e);
    }
  }
}
