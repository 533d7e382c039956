package com.nortetix.servlet.installer;

import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.exception.CanceledException;
import com.nortetix.io.IOUtils;
import com.nortetix.model.InvalidDataException;
import com.nortetix.servlet.admin.AppInfo;
import com.nortetix.servlet.admin.RemoteDaemon;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Install steps for applications that keep their data in a folder outside Tomcat (the 360Works
 * folder): choosing that folder, confirming that data of an older version will be upgraded,
 * keeping a copy of that data, and giving the folder to the user Tomcat runs as.
 */
public class SyncAppInstallHelper {
  private static final Logger log = Logger.getLogger(SyncAppInstallHelper.class.getName());

  /** The user Linux distributions run Tomcat as. */
  private static final String TOMCAT_USER = "tomcat";

  private final WebAppInstaller installer;
  /** The installed version whose data will be upgraded, once confirmed; else null. */
  private String oldVersion;

  public SyncAppInstallHelper(WebAppInstaller installer) {
    this.installer = installer;
  }

  private File dataDirectory() {
    return installer.getDaemonInstallDir();
  }

  /**
   * Asks where the data is kept, offering the --syncDataLocation argument or else defaultDirectory,
   * and makes the answer the install location.
   */
  public void promptForSyncDataDirectory(InstallerCallback callback, File defaultDirectory) throws CanceledException, InvalidDataException, IOException, InstallerAbortException {
    String defaultPath = installer.syncDataLocation != null ? installer.syncDataLocation : defaultDirectory.getAbsolutePath();
    String answer = callback.promptString("Data folder", "Where should " + installer.getAppName() + " keep its data?", defaultPath);
    if (answer == null) throw new CanceledException();
    if (answer.trim().isEmpty()) throw new InvalidDataException("The data folder cannot be blank.", installer, "syncDataLocation", answer);
    installer.overrideInstallLocation(new File(answer.trim()), callback);
  }

  /**
   * If an older version is installed and the data folder holds data, asks whether that data may be
   * upgraded; it cannot be used by the older version afterwards.
   */
  public void promptForSyncDataUpgrade(InstallerCallback callback) throws CanceledException {
    oldVersion = null;
    String[] data = dataDirectory().list();
    RemoteDaemon daemon = installer.getCachedDaemon();
    if (data == null || data.length == 0 || daemon == null) return;
    try {
      AppInfo app = daemon.getApplications(false).get(installer.getAppName());
      DeploymentInfo installed = app == null ? null : app.deploymentInfo;
      String newVersion = installer.getDeploymentInfo().getVersion();
      if (installed == null || installed.getVersion() == null || newVersion == null) return;
      if (new BigDecimal(installed.getVersion()).compareTo(new BigDecimal(newVersion)) < 0) {
        String message = "The data in " + dataDirectory() + " was written by version " + installed.getVersion() + " and will be upgraded to version " + newVersion + ". A copy of it is kept. Continue?";
        if (!callback.promptBoolean("Upgrade data", message, "Yes", "No")) throw new CanceledException();
        oldVersion = installed.getVersion();
      }
    }
    catch (CanceledException e) {
      throw e;
    }
    catch (Exception e) {
      log.log(Level.WARNING, "Could not compare the installed version with this one; the data is not upgraded knowingly", e);
    }
  }

  /** Copies the data folder beside itself, named after the old version, before it is upgraded. */
  public void preserveOldSyncData(InstallerCallback callback) throws InstallerAbortException {
    if (oldVersion == null) return;
    File copy = IOUtils.ensureUniqueFilename(new File(dataDirectory().getAbsoluteFile().getParentFile(), dataDirectory().getName() + " " + oldVersion + " backup"));
    callback.updateStatus("Keeping a copy of the data in " + copy);
    try {
      IOUtils.copyDirectory(dataDirectory(), copy);
    }
    catch (IOException e) {
      throw new InstallerAbortException("Could not copy the data in " + dataDirectory() + " to " + copy + ": " + e.getMessage(), e);
    }
  }

  /** Makes the Tomcat user the owner of the data folder, so the application can write there. */
  public void ownSyncDataFolder(InstallerCallback callback) throws IOException {
    IOUtils.ensureDirectoryIsReady(dataDirectory());
    try {
      installer.chown(dataDirectory(), TOMCAT_USER);
    }
    catch (RuntimeException e) {
      String message = "Could not make the " + TOMCAT_USER + " user the owner of " + dataDirectory() + "; the application may not be able to write its data there";
      callback.showWarningMessage(message);
      log.log(Level.WARNING, message, e);
    }
  }
}
