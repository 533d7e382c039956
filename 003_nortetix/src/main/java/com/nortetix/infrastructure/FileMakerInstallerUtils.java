package com.nortetix.infrastructure;

import com.nortetix.exception.UserCanceledException;
import com.nortetix.io.IOUtils;
import com.nortetix.io.ProcessExecutionException;
import com.nortetix.io.ProcessUtils;
import com.nortetix.windows.NoSuchRegistryEntryException;
import com.nortetix.windows.WindowsRegistry;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Methods for a utility program that installs the software into FileMaker
 * server.
 */
public class FileMakerInstallerUtils {
  private static final Logger log = Logger.getLogger(FileMakerInstallerUtils.class.getName());

  private File fmServerHome;
  private File wpeHome;
  private File webApps;
  /**
   * Set by getWpeHome: 12, 9, or left at 0 for the oldest layout. It stays 0 until getWpeHome has
   * run.
   */
  private int version;
  private File jkConfigFile;

  private static final String CR = System.lineSeparator();

  /** Location of the tomcat directory, which shouldn't change */
  private File tomcatDir;

  /**
   * Returns 0 until getWpeHome has been called.
   */
  public int getVersion() {
    return version;
  }

  /**
   * This method finds the FileMaker Server home directory by looking in the
   * registry (on Windows) and in common locations.
   * 
   * @return FileMaker Server home directory, i.e. Program Files/FileMaker/FileMaker
   *         Server/
   */
  public static File getFmServerHome() {
    // On Windows, it's pretty easy to read from the registry.
    if (Platform.isWin()) {
      // Any failure in the registry scan, including the rethrow for the newest version, lands in
      // the catch below and falls through to the standard locations. If a key exists but its
      // directory does not, the scan also just falls through.
      try {
        // Check for everything from FMS 8 to 22.
        int oldestVersion = 8;
        int newestVersion = 22;
        // Versions are tried oldest first, so the lowest version whose InstallLocation is an
        // existing directory wins. The version is formatted with one decimal, so 19 reads the key
        // FileMaker Server\19.0\Services.
        for (int i = oldestVersion; i <= newestVersion; i++) {
          try {
            String fmServerPath =
                WindowsRegistry.readRegistry(
                    String.format(Locale.ROOT,
                        "HKLM\\SOFTWARE\\FileMaker\\FileMaker Server\\%.1f\\Services",
                        (double) i),
                    "InstallLocation");
            File candidate = new File(fmServerPath);
            if (candidate.exists() && candidate.isDirectory()) {
              log.info("Found FileMaker Server at path %s".formatted(candidate.getAbsolutePath()));
              return candidate;
            }
          } catch (NoSuchRegistryEntryException e) {
            // This is not a problem; keep looking.
            if (i == newestVersion) {
              // However, at the end, it's a complete failure.
              throw e;
            }
            // Continue the for loop.
          }
        }
      } catch (Exception e) {
        log.log(Level.WARNING, "Could not determine FileMaker Server location from registry; will check standard locations");
      }
      // Moving on to check the standard locations.
    }

    File filemakerDir;
    // Fallback locations: on Mac the candidate is /Library/FileMaker Server, and on Linux it is
    // /opt/FileMaker/FileMaker Server.
    switch (Platform.current) {
      case mac:
        filemakerDir = new File("/Library");
        break;
      case linux:
        filemakerDir = new File("/opt/FileMaker");
        break;
      case windows:
        String PROGRAM_FILES_DRIVE_AND_FOLDER = System.getenv("PROGRAMFILES");
        String PROGRAM_FILES_DRIVE_AND_FOLDER_64BIT = System.getenv("PROGRAMFILES(X86)");
        // When PROGRAMFILES(X86) exists it replaces PROGRAMFILES, so on 64-bit Windows the
        // candidate is e.g. C:\Program Files (x86)\FileMaker\FileMaker Server.
        if (PROGRAM_FILES_DRIVE_AND_FOLDER_64BIT != null
            && new File(PROGRAM_FILES_DRIVE_AND_FOLDER_64BIT).exists()) {
          PROGRAM_FILES_DRIVE_AND_FOLDER = PROGRAM_FILES_DRIVE_AND_FOLDER_64BIT;
        }
        File programsBaseDir = new File(PROGRAM_FILES_DRIVE_AND_FOLDER);

        filemakerDir = new File(programsBaseDir, "FileMaker");
        break;
      default:
        throw new IllegalStateException("Unsupported platform: " + Platform.current);
    }

    File fmCandidate = new File(filemakerDir, "FileMaker Server");
    
    // Only existence is checked here, unlike the registry path, which also requires a directory.
    if (fmCandidate.exists()) {
      log.info("Found FileMaker Server at path %s".formatted(fmCandidate.getAbsolutePath()));
      return fmCandidate;
    }
    // Unchecked, so callers such as getWpeHome pass it on rather than wrapping it in
    // FileMakerConfigurationException.
    throw new IllegalStateException("FileMaker Server is not installed on this computer, or cannot be found");
  }

  /**
   * @return the WpeHome directory
   * @throws FileMakerConfigurationException
   */
  public final File getWpeHome() throws FileMakerConfigurationException {
    // Lazy initialisation; fmServerHome, tomcatDir, webApps and version are all filled in here as
    // a side effect.
    if (wpeHome == null) {
      // Sanity check... make sure the directory exists.
      fmServerHome = getFmServerHome();
      File webCandidate = new File(fmServerHome, "Web Publishing");

      if (!webCandidate.exists()) {
        throw new FileMakerConfigurationException(
            "The Web Publishing Engine is not installed; there is no web publishing directory at "
                + webCandidate.getAbsolutePath());
      }
      this.wpeHome = webCandidate;
      // Look for Tomcat;
      // there are multiple possible locations.
      tomcatDir = new File(wpeHome, "publishing-engine/jwpc-tomcat"); // FMS 12
      if (tomcatDir.exists()) {
        version = 12;
        webApps = tomcatDir;
      } else {
        tomcatDir = new File(wpeHome, "publishing-engine/cwpe-tomcat"); // FMS 9
        if (tomcatDir.exists()) {
          version = 9;
          webApps = new File(tomcatDir, "bin");
        } else {
          tomcatDir = new File(wpeHome, "jakarta-tomcat"); // older FMS
          if (!tomcatDir.exists()) {
            throw new FileMakerConfigurationException(
                "The Web Publishing Engine is installed, but damaged. There is no tomcat directory at "
                    + tomcatDir.getAbsolutePath());
          }
          webApps = new File(tomcatDir, "webapps");
        }
      }
    }
    return wpeHome;
  }

  /**
   * Null until getWpeHome has been called.
   */
  public File getTomcatDir() {
    return tomcatDir;
  }

  /**
   * @return the File that needs to be modified when we make a change to the JK
   *         mount configuration, i.e. the list of URIs
   * @throws FileMakerConfigurationException
   */
  public final File getJKFile() throws FileMakerConfigurationException {
    if (jkConfigFile == null) {
      // Must run before reading version and fmServerHome below, because both are only set by
      // getWpeHome.
      File wpeHome = getWpeHome();
      // Multiple locations for these files
      File jkFile;
      File adminWebFolder;
      // FMS 9 and 12 keep the config under the server's Admin folder; older versions keep it under
      // the Web Publishing folder.
      if (version >= 9) {
        // WPE 9 and later
        adminWebFolder = new File(fmServerHome, "Admin/admin-helper/WEB-INF/conf");
      } else {
        // Older WPE
        adminWebFolder = new File(wpeHome, "web-configuration/WEB-INF/conf");
      }
      // File names by platform and version: on Mac, mod_proxy.conf (12+), mod_jk.conf (9 to 11) or
      // mod_jk_paths.conf (older); everywhere else, uriworkermap.properties.
      if (Platform.isMac()) {
        if (version >= 12) {
          // WPE 12 uses mod_proxy
          jkFile = new File(adminWebFolder, "mod_proxy.conf");
        } else if (version >= 9) {
          // WPE 9 up to 12
          jkFile = new File(adminWebFolder, "mod_jk.conf");
        } else {
          // Older WPE
          jkFile = new File(adminWebFolder, "mod_jk_paths.conf");
        }
      } else {
        // Other platforms; same in all versions
        jkFile = new File(adminWebFolder, "uriworkermap.properties");
      }
      // jkConfigFile stays null on failure, so a later call looks again.
      if (!jkFile.exists()) {
        throw new FileMakerConfigurationException(
            "Web Publishing is not deployed and not integrated with webserver.\n\n"
                + "If you're using FMS 9, please run the Deployment Assistant. "
                + "Could not locate JK mount config file at "
                + jkFile.getAbsolutePath());
      }
      this.jkConfigFile = jkFile;
    }
    return jkConfigFile;
  }

  /**
   * @return the directory where FMS stores Web Publishing, i.e. where the
   *         *.WAR files are stored
   * @throws FileMakerConfigurationException
   */
  public final File getWebApps() throws FileMakerConfigurationException {
    // Just making sure it's set; ignoring return value
    getWpeHome();
    return webApps;
  }

  /**
   * Writes new list of jk mount points to disk and/or removes jk mount points
   * from disk.
   * 
   * If the add parameter is true, mount points already present in the
   * configuration are skipped; if all of them are present, nothing is written.
   * 
   * @param mountPoints list of mount points to add or remove
   * @param add if true, then add these anchors; if false, remove.
   * 
   * @throws FileMakerConfigurationException
   * @throws IOException
   */
  public final void writeJKMounts(List<String> mountPoints, final boolean add)
      throws FileMakerConfigurationException, IOException {
    if (add) {
      // Reads the JK file, so a missing config fails here before any backup is made.
      mountPoints = checkExistingMounts(mountPoints);
      if (mountPoints.isEmpty()) {
        log.log(Level.INFO, "Already mounted from a previous installation");
        return;
      }
    }
    File jkFile = getJKFile();

    // Backup
    File backupFile =
        IOUtils.ensureUniqueFilename(new File(jkFile.getParentFile(), jkFile.getName() + ".bak"),
            true);
    // The backup is taken before any write, so the previous contents survive even if the rewrite
    // below fails.
    IOUtils.copyFile(jkFile, backupFile);

    // Read in the current settings
    String jkSettings = IOUtils.fileAsString(jkFile);

    if (add) {
      // Add mount points in the format for the platform, WPE version, and name
      // of the mount configuration file.
      String whichWorker = (version >= 12 ? "jwpc" : "cwpe");
      if (Platform.isMac()) {
        // WPE on Mac uses Apache; the names of the configuration files vary.
        if (jkFile.getName().equals("mod_proxy.conf")) {
          for (String mountPoint : mountPoints) {
            jkSettings += CR + "ProxyPass" + " /" + mountPoint + " ajp://127.0.0.1:16021/" + mountPoint;
            jkSettings += CR + "ProxyPassReverse" + " /" + mountPoint + " ajp://127.0.0.1:16021/" + mountPoint;
          }          
        } else {
          // Any other mod_jk settings file uses the "JkFmMount" or "JKFmMount" command
          String mountCommand = (version < 9 ? "JKFmMount" : "JkFmMount");
          for (String mountPoint : mountPoints) {
            jkSettings += CR + mountCommand + " /" + mountPoint + " " + whichWorker;
            jkSettings += CR + mountCommand + " /" + mountPoint + "/* " + whichWorker;
          }
        }

      } else {
        // Everywhere else, the same file format is used.
        for (String mountPoint : mountPoints) {
          jkSettings += CR + "/" + mountPoint + "=" + whichWorker;
          jkSettings += CR + "/" + mountPoint + "/*=" + whichWorker;
        }
      }
    } else {
      // Strip the ones we should remove
      StringBuilder newContents = new StringBuilder(jkSettings.length());
      BufferedReader br = new BufferedReader(new StringReader(jkSettings));
      String eachLine;
      while ((eachLine = br.readLine()) != null) {
        boolean includeLine = true;
        for (String mountPoint : mountPoints) {
          // A line is dropped if it contains any mount point anywhere as a substring, whether or
          // not it is a mount line.
          if (eachLine.contains(mountPoint)) {
            includeLine = false;
            break;
          }
        }
        if (includeLine) {
          // Rejoined with the platform separator and no trailing separator.
          if (newContents.length() > 0) {
            newContents.append(CR);
          }
          newContents.append(eachLine);
        }
      }
      jkSettings = newContents.toString();
    }
    // Write them back out (with privilege escalation via authopen on Mac)
    if (Platform.isMac()) {
      log.log(Level.INFO, "using authopen command.");
      // authopen -w writes its standard input to the file with elevated rights; the new contents
      // are piped in below.
      String[] cmds = new String[] {"/usr/libexec/authopen", "-w", jkFile.getAbsolutePath()};
      Process process = Runtime.getRuntime().exec(cmds);
      OutputStream out = process.getOutputStream();
      try {
        out.write(jkSettings.getBytes(StandardCharsets.UTF_8));
      } finally {
        // The stream is closed before waitFor so authopen sees end of input and can exit.
        out.close();
      }
      try {
        int result = process.waitFor();
        if (result != 0) {
          // Read the error stream for the failure message
          String errorMessage = IOUtils.inputStreamAsString(process.getErrorStream());
          throw new IOException("Could not write to configuration file at "
              + jkFile.getAbsolutePath() + ": " + errorMessage);
        }
      } catch (InterruptedException e) {
        throw new RuntimeException("Process was interrupted while writing to JkConfiguration file");
      }

    } else {
      // Between the delete and the create the file does not exist; the .bak copy made above holds
      // the previous contents.
      if (!jkFile.delete())
        throw new RuntimeException("Could not delete the JK file at " + jkFile.getAbsolutePath());
      if (!jkFile.createNewFile())
        throw new RuntimeException("Could not create new JK file at " + jkFile.getAbsolutePath());

      FileOutputStream out = new FileOutputStream(jkFile);
      ByteArrayInputStream in = new ByteArrayInputStream(jkSettings.getBytes(StandardCharsets.UTF_8));
      try {
        IOUtils.writeInputToOutput(in, out, 8 * 1024);
      } finally {
        in.close();
        out.close();
      }
    }
    if (add) {
      // Sanity check: verify file was written correctly
      List<String> remainingMounts = checkExistingMounts(mountPoints);
      if (!remainingMounts.isEmpty()) {
        throw new RuntimeException(
            "An error occurred; these mount points were not written: " + remainingMounts);
      }
    }
  }

  /** Checks the current mounts and returns the ones passed in that are not yet mounted */
  public final List<String> checkExistingMounts(List<String> mountPoints)
      throws FileMakerConfigurationException, IOException {
    // Works on a copy, so the caller's list is never modified. Matching is by substring on any
    // line, and reading stops once every mount point has been found. The JK file is opened even
    // for an empty list.
    List<String> result = new ArrayList<>(mountPoints);
    BufferedReader br = new BufferedReader(new FileReader(getJKFile()));
    try {
      String eachLine;

      while ((eachLine = br.readLine()) != null && result.size() > 0) {
        ListIterator<String> it = result.listIterator();
        while (it.hasNext()) {
          if (eachLine.contains(it.next())) {
            it.remove();
          }
        }
      }
    } finally {
      br.close();
    }
    return result;
  }

  public final void copyDirectory(File srcDir, File dest) throws IOException {
    try {
      IOUtils.copyDirectory(srcDir, dest);
    } catch (FileNotFoundException e) {
      // The Windows "Access is denied" message is turned into a hint about administrative rights.
      if (e.getMessage().contains("Access is denied")) {
        throw new IOException(
            "Can't write to the installation directory, please make sure you are logged in with an administrative account.",
            e);
      }
      // Any other: just rethrow
      throw e;
    }

  }

  public void restartWebServer() throws IOException {
    try {
      // Stop runs first; if it fails, start is never attempted.
      String[] cmds = {"fmsadmin", "stop httpserver"};
      ProcessUtils.doShellCommand(cmds, null, null);
      cmds = new String[] {"fmsadmin", "start httpserver"};
      ProcessUtils.doShellCommand(cmds, null, null);
    } catch (ProcessExecutionException e) {
      throw new IOException("Could not restart web server: " + e.toString(), e);
    } catch (UserCanceledException e) {
      throw new IOException("Process was interrupted while waiting for web server to restart.", e);
    }
  }
}
