package com.nortetix.infrastructure;

import com.nortetix.io.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Installs a servlet's folder into FileMaker Server's Web Publishing Engine and mounts it in the
 * server's web server, or takes both out again. The folder is looked for under the servlet's name
 * in the folder the installer was started from.
 */
public abstract class DefaultInstaller {
  private static final Logger log = Logger.getLogger(DefaultInstaller.class.getName());

  private final FileMakerInstallerUtils fmUtils = new FileMakerInstallerUtils();

  /** The folder the installer was started from, which holds the servlet's folder. */
  private final File baseFolder;

  public DefaultInstaller() throws IOException {
    baseFolder = new File(".").getCanonicalFile();
  }

  /** The servlet's folder name, which is also its context path and its mount point. */
  protected abstract String getServletName();

  public String getProductTitle() {
    return getServletName();
  }

  /** Where the servlet's folder goes in the Web Publishing Engine. */
  public File getInstallDirectory() throws FileMakerConfigurationException {
    return new File(fmUtils.getWebApps(), getServletName());
  }

  public boolean isInstalled() throws FileMakerConfigurationException {
    return getInstallDirectory().exists();
  }

  /**
   * Copies the servlet's folder into the web apps folder, over an earlier copy, and adds its
   * mounts unless they are there already.
   * @return true if the web server was restarted, false if it must be restarted by hand
   */
  public boolean install() throws IOException, FileMakerConfigurationException {
    File source = new File(baseFolder, getServletName());
    if (!source.isDirectory()) {
      throw new FileNotFoundException("The installer must be placed in your " + getProductTitle()
          + " download directory to function.  Could not locate " + source);
    }
    // Looked up before anything is copied, so a server without the mount file is left untouched.
    fmUtils.getJKFile();
    File destination = getInstallDirectory();
    log.info("Copying " + source + " to " + destination);
    fmUtils.copyDirectory(source, destination);
    fmUtils.writeJKMounts(getMountPoints(), true);
    return restartWebServer();
  }

  /**
   * Deletes the servlet's folder from the web apps folder and takes its mounts out.
   * @return true if the web server was restarted, false if it must be restarted by hand
   */
  public boolean uninstall() throws IOException, FileMakerConfigurationException {
    File directory = getInstallDirectory();
    log.info("Removing " + directory);
    if (!IOUtils.deleteRecursive(directory)) {
      throw new IOException("Can't remove " + directory
          + ", please make sure you are logged in with an administrative account.");
    }
    if (fmUtils.checkExistingMounts(getMountPoints()).isEmpty()) {
      fmUtils.writeJKMounts(getMountPoints(), false);
    }
    return restartWebServer();
  }

  private List<String> getMountPoints() {
    return Collections.singletonList(getServletName());
  }

  private boolean restartWebServer() {
    try {
      fmUtils.restartWebServer();
      return true;
    } catch (IOException e) {
      log.log(Level.WARNING, "The web server must be restarted by hand", e);
      return false;
    }
  }
}
