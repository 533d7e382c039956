package com.nortetix.servlet.installer;

import com.nortetix.exception.UserCanceledException;
import com.nortetix.model.InvalidDataException;
import com.nortetix.tomcat.TomcatStoppedException;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;

import org.jetbrains.annotations.Nullable;

/**
 * Something that can install and uninstall software.
 * <p/>
 * The UI should get the current install dir from {@link #getCurrentInstallDirectory}. If the user clicks Browse, then the UI should call {@link #overrideInstallLocation(File, com.nortetix.servlet.installer.InstallerCallback)}. If the click cancel, that should be interpreted as
 * {@link com.nortetix.exception.UserCanceledException}.
 * <p/>
 * The UI should then call runInstaller() or runUninstaller().
 */
public abstract class AbstractInstaller {

  /**
   * Returns whether we are installed, or false if Tomcat is stopped.
   */
  public boolean canRemove(final InstallerCallback callback) throws IOException {
    // Only TomcatStoppedException is mapped to false; an IOException from isInstalled still
    // propagates.
    try {
      return this.isInstalled(callback);
    } catch(final TomcatStoppedException ignored) {
      return false;
    }
  }

  /**
   * Throws UserCanceledException if the user cancels.
   */
  public abstract void overrideInstallLocation(@Nullable final File dir, final InstallerCallback callback) throws UserCanceledException, IOException, InstallerAbortException;

  /**
   * Throws UserCanceledException if the user cancels.
   */
  public abstract void overrideApplicationName(final InstallerCallback callback) throws UserCanceledException, InvalidDataException;

  /**
   * Returns true iff we are installed.
   */
  public abstract boolean isInstalled(InstallerCallback callback) throws IOException, TomcatStoppedException;

  /**
   * Returns the directory in which the product has already been installed.
   */
  public abstract File getCurrentInstallDirectory(InstallerCallback callback) throws RemoteException, IOException;

  /**
   * Executes the install process. In the launcher, the caller must check {@link #checkConfiguration(InstallerCallback)} before calling this.
   */
  public abstract void runInstaller(final InstallerCallback callback) throws IOException, UserCanceledException, InstallerAbortException, InterruptedException, InvalidDataException;

  /**
   * Uninstalls the product.
   */
  public abstract void runUninstaller(final InstallerCallback callback) throws IOException, InstallerAbortException, InterruptedException;

  /**
   * BuildInstaller writes this text verbatim as the macOS installer's welcome page, so it must be
   * HTML.
   */
  public abstract String getInstallInstructions();

  /**
   * Written verbatim by BuildInstaller as the install conclusion page.
   */
  public abstract String getSuccessMessage();

  /**
   * Written verbatim by BuildInstaller as the uninstall conclusion page.
   */
  public abstract String getUninstallMessage();

  /**
   * Throws an exception if the configuration is not supported.
   * <p/>
   * Default implementation does nothing.
   */
  @SuppressWarnings("EmptyMethod")
  public void checkConfiguration(final InstallerCallback callback) throws Exception {
  }

  /**
   * Returns something like "SuperContainer Installer".
   */
  public abstract String getProductTitle();

  /**
   * Notification that an install has been completed.
   * <p/>
   * Default implementation does nothing.
   */
  @SuppressWarnings("EmptyMethod")
  public void installFinished(final InstallerCallback callback) {
  }

  /**
   * BuildInstaller calls this before editing the distribution files, so an IOException here stops
   * the package build.
   */
  public abstract String getVersionInfo() throws IOException;

}
