/*
 * Installs a web application from its war file into a Tomcat daemon on this computer, sets that
 * daemon up when it is absent or too old, and removes apps and daemons again. The constructor
 * reads the war's deployment.properties and the install directory. runInstaller then runs
 * preInstall and install, and install, isInstalled and runUninstaller reach the daemon through
 * loadTomcatDaemon, which fills cachedDaemon with an RMI stub on macOS and Windows or a
 * LocalTomcat on Linux. cachedDaemon, appName and redirects are the state that later steps and
 * StatusUpdateThread read. The members near the end remove the Jakarta daemon's service, admin
 * tool and folders.
 */
package com.nortetix.servlet.installer;

import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.exception.CanceledException;
import com.nortetix.infrastructure.FileMakerConfigurationException;
import com.nortetix.infrastructure.FileMakerInstallerUtils;
import com.nortetix.infrastructure.LogUtils;
import com.nortetix.infrastructure.Platform;
import com.nortetix.io.HttpClientUtils;
import com.nortetix.io.IOUtils;
import com.nortetix.io.ProcessExecutionException;
import com.nortetix.io.ProcessUtils;
import com.nortetix.io.ZipExtractor;
import com.nortetix.model.InvalidDataException;
import com.nortetix.net.LocalhostLookup;
import com.nortetix.servlet.admin.AppInfo;
import com.nortetix.servlet.admin.ApplicationException;
import com.nortetix.servlet.admin.DaemonInfo;
import com.nortetix.servlet.admin.DaemonUtils;
import com.nortetix.servlet.admin.LocalTomcat;
import com.nortetix.servlet.admin.RemoteDaemon;
import com.nortetix.shared.Arg;
import com.nortetix.shared.DebugTimer;
import com.nortetix.tomcat.TomcatStoppedException;
import com.nortetix.windows.NoSuchRegistryEntryException;
import com.nortetix.windows.WindowsRegistry;
import com.nortetix.windows.WindowsRegistryAccessException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.rmi.UnmarshalException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.jetbrains.annotations.Nullable;

/**
 * The installer for web applications. This installer includes support for installing the Tomcat
 * application server daemon and optionally installing the builtin Tomcat Admin Java application
 * (which is installed in the 360Works directory).
 */
@SuppressWarnings({"SameParameterValue", "unchecked", "WeakerAccess"})
public abstract class WebAppInstaller extends AbstractInstaller {
  private static final Logger log = Logger.getLogger(WebAppInstaller.class.getName());

  // Minimum daemon version that install() asks loadTomcatDaemon for. Versions are compared as
  // BigDecimal numbers, not as dotted strings, so a daemon reporting 2.7 counts as newer than
  // 2.624 and one reporting 2.62 as older.
  private final static BigDecimal daemonVersion = new BigDecimal("2.624");

  // Shared helper for the fmUtils webapps directory: isInstalled and
  // uninstallFromWebPublishingEngine look there for an older copy of the app, and on Windows its
  // writeJKMounts is called while removing that copy.
  public static final FileMakerInstallerUtils fmUtils = new FileMakerInstallerUtils();

  /** Download URL of the JRE for Apple Silicon Macs. */
  static final String JRE_M1_MAC = "https://downloads.example/jre/mac/arm64/jre-17.0.7_7.zip";

  /** Download URL of the JRE for Intel Macs. */
  static final String JRE_INTEL_MAC = "https://downloads.example/jre/mac/x86_64/jre-17.0.7_7.zip";
  
  /** Download URL of the JRE for 64-bit Windows. */
  static final String JRE_64BIT_WINDOWS = "https://downloads.example/jre/win/x86_64/jre-17.0.7_7.zip";

  /** Download URL of the JRE for 32-bit Windows. */
  static final String JRE_32BIT_WINDOWS = "https://downloads.example/jre/win/i386/jre-17.0.7_7.zip";

  /**
   * Debug mode loads the daemon files from the development tree and skips the writeable check on the 360Works directory.
   */
  public boolean debugMode;

  // Daemon handle that loadTomcatDaemon fills: an RMI stub found in the loopback registry on macOS
  // and Windows, or a LocalTomcat on Linux. It stays null until such a call succeeds, and install,
  // runUninstaller and StatusUpdateThread call methods on it, so loadTomcatDaemon has to run
  // before them.
  private RemoteDaemon cachedDaemon;

  private final File originalWarFile;
  // Short name from the deployment info. It keeps its value when the user renames the app, so
  // copies stored under the first name are still found and removed.
  private final String originalAppName;
  private final String versionInfo;
  // Directory that holds the daemon's Internal folder, its logs and the admin tool. Every path
  // that loadTomcatDaemon and the removal code build starts here, so it has to be set before they
  // run.
  private File _daemonInstallDir;
  private String appName;
  // Last status passed on by updateStatus, which both the installer thread and StatusUpdateThread
  // call. It is volatile so that each thread sees the other's latest write when it skips repeats.
  private volatile String lastStatus;
  // Extra URL redirects, each from a path at the server root to a path under the app. The same map
  // is handed to the daemon on install and on undeploy.
  private final Map<String,String> redirects = new HashMap<>();
  // Set by overrideInstallLocation when it wrote a new install location to the Windows registry.
  // loadTomcatDaemon then skips its "daemon is current" shortcuts and installs a fresh daemon for
  // the new folder.
  private boolean registryValueChanged = false;
  // Where the admin tool was last copied. On macOS the copy into /Applications runs second, so
  // when both copies succeed this ends up pointing at that one.
  private File userAppManager;
  private URL webAppUrl;
  // Deployment info of the copy already on the server, set by isInstalled. install compares its
  // version with the war's version and prompts. It is null when nothing is installed or when
  // isInstalled has not run.
  private DeploymentInfo currentDeploymentInfo;
  private final DeploymentInfo installerDeploymentInfo;
  private AppInfo installedApp;
  private ResourceBundle _resourceBundle;
  // Static, so the file handler is created and attached to the root logger once per JVM. Later
  // checkConfiguration calls, on this or any other instance, reuse it instead of adding handlers
  // that would each write every record.
  private static FileHandler logHandler;

  // True when processArgs saw "headlessinstall". overrideApplicationName then treats a blank name
  // as invalid data.
  protected boolean headless;

  @Arg(required = false, shortFlag = "-u", longFlag = "--username", helpText = "This optional argument will set the admin username, allowing the installer to bypass the input of this value.")
  public String username = "admin";

  @Arg(required = false, shortFlag = "-p", longFlag = "--password", helpText = "This optional argument will set the admin password, allowing the installer to bypass the input of this value.")
  public String password = "";

  @Arg(required = false, shortFlag = "-sdl", longFlag = "--syncDataLocation", helpText = "This optional argument will set the sync data's location, allowing the installer to bypass the input of this value.")
  public String syncDataLocation;

  @Arg(required = false, shortFlag = "-hcn", longFlag = "--hostingContextName", helpText = "This optional argument will set the application's name (in the case that a hosting install is selected), allowing the installer to bypass the input of this value.")
  public String hostingContextName;

  @Arg(required = false, shortFlag = "-rs", longFlag = "--reportingStats", helpText = "This optional argument will set the selection of reportingStats, allowing the installer to bypass the input of this value.")
  public String reportingStats = "true";

  // Evaluated when the instance is built, from the local host lookup. preInstall offers it as the
  // default answer to the Linux hostname prompt.
  @Arg(required = false, shortFlag = "-shn", longFlag = "--serverHostName", helpText = "This optional argument will set MirrorSync's value for the hostname of the server on a linux installation, allowing the installer to bypass the input of this value.")
  public String hostNameFromArguments = LocalhostLookup.getLocalhostName();

  // A boxed Boolean that starts as false. It makes overrideApplicationName throw instead of
  // prompting again, and makes install continue past a web forwarding error without asking. It
  // must never be set to null, because the if tests unbox it and a null would throw
  // NullPointerException.
  @Arg(required = false, shortFlag = "-sil", longFlag = "--silent", helpText = "This optional argument will run the installer in silent mode, using the default value for all prompts. When running in silent mode, a --password parameter must be supplied.")
  public Boolean silentMode = false;

  // Arguments that processArgs did not consume, in the order given. Once processArgs has run this
  // is an array, empty if every argument was consumed.
  protected String[] installerArgs;
  // Set by preInstall on Linux only, and passed to LocalTomcat.fromTomcatConfigDir. It is null
  // before preInstall runs, which is why preInstall reloads a LocalTomcat that isInstalled created
  // earlier.
  private String hostname;

  // Reads deployment.properties from inside the war without extracting it, and takes the summary,
  // the short name and the first values of appName and hostingContextName from it. The install
  // directory starts as the platform default. On Windows the registry's InstallLocation replaces
  // it; if there is no registry entry, that is logged and the default is kept.
  public WebAppInstaller(File originalWarFile) throws IOException {
    // Checked first, so a moved or absent war gives this explanation instead of a failure from the
    // jar URL below.
    if (!originalWarFile.exists())
      throw new FileNotFoundException("Could not locate the " + originalWarFile.getAbsolutePath() + " file. Installation cannot continue, please try re-downloading.\nBe sure not to move any of the directory contents before running the installer.");

    URL url = originalWarFile.toURI().toURL();
    // Builds a jar: URL to a single entry. For a war at file:/opt/x/App.war this reads
    // jar:file:/opt/x/App.war!/WEB-INF/classes/deployment.properties. A war without that entry
    // makes openStream throw an IOException out of the constructor.
    url = new URL("jar:" + url.toExternalForm() + "!/WEB-INF/classes/deployment.properties");
    InputStream in = url.openStream();
    DeploymentInfo deploymentInfo = new DeploymentInfo(in);
    versionInfo = deploymentInfo.getSummary();
    installerDeploymentInfo = deploymentInfo;

    appName = originalAppName = deploymentInfo.getShortName();

    //set the hosting context name here initially so that the installer property Hosting Context Name receives an accurate default value
    hostingContextName = appName;
    
    this.originalWarFile = originalWarFile;
    File daemonInstallDir = DaemonUtils.getDefault360DirForPlatform();
    // On Windows the install location is read from the registry, so a location written by
    // overrideInstallLocation in an earlier run is used again.
    if (Platform.isWin()) {
      try {
        String location = WindowsRegistry.readRegistry(DaemonUtils.SERVICE_REGISTRY_LOCATION, "InstallLocation");
        daemonInstallDir = new File(location);
      }
      catch (NoSuchRegistryEntryException e) {
        log.log(Level.WARNING, "did not find the install location in the registry", e);
      }
    }

    setDaemonInstallDir(daemonInstallDir);
  }

  /**
   * Returns the 360Works directory.
   */
  public File get360WorksDir() { return _daemonInstallDir; }
  public File getDaemonInstallDir() { return _daemonInstallDir; }
  public void setDaemonInstallDir(File daemonInstallDir) { this._daemonInstallDir = daemonInstallDir; }
  public File getUserAppManager() { return userAppManager; }
  public URL getWebAppUrl() { return webAppUrl; }

  public String getAppName() { return appName; }

  // Loaded on first use and then reused for the prompts and status texts in install and
  // uninstallFromWebPublishingEngine. If the bundle cannot be found, that first use throws
  // MissingResourceException.
  public ResourceBundle getInstallerResourceBundle() {
    if (_resourceBundle == null) {
      _resourceBundle = ResourceBundle.getBundle("com.nortetix.servlet.installer.strings");
    }
    return _resourceBundle;
  }

  protected DeploymentInfo getDeploymentInfo() { return installerDeploymentInfo; }

  /**
   * Adds a redirect for the CalDAV well-known URL to this application.
   * @param addCalDAVRedirect not used; the redirect is always added
   */
  public void setAddCalDAVRedirect(boolean addCalDAVRedirect) {
    // Maps the well-known path at the server root to the same path under this app. It uses appName
    // as it is at call time, so calling this before overrideApplicationName records the old name.
    // With appName "Sync" the value is /Sync/.well-known/caldav.
    redirects.put("/.well-known/caldav", "/" + appName + "/.well-known/caldav");
  }

  /*******************************************************************************************/

  /**
   * Changes the install location, checks the configuration and, on Windows, stores the new
   * location in the registry.
   *
   * @throws IOException if the configuration check fails
   */
  @Override
  public void overrideInstallLocation(File newInstallLocation, InstallerCallback callback) throws IOException, InstallerAbortException {
    log.info("Changing the install location to: " + newInstallLocation);
    // The new directory is set before checkConfiguration so that its writable check applies to the
    // new location. An InstallerAbortException from that check stops the method before the
    // registry is touched.
    this.setDaemonInstallDir(newInstallLocation);
    checkConfiguration(callback);

    log.info("About to write new install location to Windows Registry.");

    // Windows - Registry must always be updated if we change the install location.
    if(Platform.isWin()) {
      try {
        // Save previous registry value as oldValue, and only attempt to update registry if the value changed.
        String oldValue = null;
        try {
          oldValue = WindowsRegistry.readRegistry(DaemonUtils.SERVICE_REGISTRY_LOCATION, "InstallLocation");
        } catch(Exception e) {
          log.log(Level.WARNING, "Could not get previous registry value for InstallLocation");
        }
        if(!this.getDaemonInstallDir().getAbsolutePath().equals(oldValue)) {
          WindowsRegistry.writeRegistry(DaemonUtils.SERVICE_REGISTRY_LOCATION, "InstallLocation", this.getDaemonInstallDir().getAbsolutePath());
          log.info("successfully wrote new install location to Windows Registry.");
          // The flag is set only when the registry really changed. Writing the same path again
          // leaves a running, current daemon in place.
          this.registryValueChanged = true;
        }
      } catch (WindowsRegistryAccessException e) {
        log.log(Level.WARNING, e.getLocalizedMessage(), e);
      }
    }
  }

  /**
   * Prompts the user for the application name, which must not contain whitespace.
   */
  @Override
  public void overrideApplicationName(InstallerCallback callback) throws CanceledException, InvalidDataException {
    // Suggests hostingContextName, which is the short name unless -hcn supplied another one. A
    // null answer means the user canceled.
    String newAppName = callback.promptString(null, "You can change the default name from " + originalAppName + " to some other name.\nThis is useful when running multiple instances on the same server. Enter the application name:", hostingContextName);
    // A blank name is treated as invalid only in headless runs. In silent mode the message names
    // the -hcn argument. A null answer goes to the cancel branch instead.
    if("".equals(newAppName) && headless){
      if (silentMode){
        throw new InvalidDataException("If provided, the -hcn/--hostingContextName argument cannot be blank. A valid example of passing this argument: --hostingContextName ExampleMirrorSyncAppName", this, "hostingContextName", newAppName);
      } else {
        throw new InvalidDataException("The application name cannot be blank.", this, "appName", newAppName);
      }
    } else if(newAppName == null){
      throw new CanceledException();
    } else {
      log.info("Checking new application instance name to ensure no whitespace characters");
      // Repeats until the name has no whitespace: "My App" is rejected and asked for again, while
      // "MyApp" passes. Silent mode cannot prompt, so it throws on the first bad name.
      while(checkForWhitespace(newAppName)){
        if (silentMode){
          //there are no more prompts to be run while in silentMode
          log.info("The application name cannot contain spaces. Please enter a name with no spaces.");
          throw new InvalidDataException("The application name cannot contain spaces.", this, "appName", newAppName);
        } else {
          // When not in silent mode, promptString in this while loop.
          newAppName = callback.promptString(null, "Please enter a name with no spaces.", newAppName);
          if (newAppName == null) throw new CanceledException();
          log.info("Changing application instance name to " + newAppName);
          appName = newAppName;
        }
      }
    }

    //If the application name has no whitespace or is not an empty string, set the application name to the new name.
    log.info("Changing application instance name to " + newAppName);
    // Reached for every accepted name, including one that needed no second prompt, so appName ends
    // as the last answer.
    appName = newAppName;
  }

  // Splits the raw arguments. "-debug" and "headlessinstall" are matched case-insensitively and
  // consumed; every other argument goes to installerArgs in the order given. For ["-DEBUG", "-p",
  // "x"] this sets debugMode and leaves installerArgs as ["-p", "x"]. installerArgs is reset on
  // entry, so a second call drops the leftovers of the first.
  protected void processArgs(String[] args) {
    installerArgs = new String[0];
    for (String arg : args) {
      switch (arg.toLowerCase()) {
        case "-debug":
          debugMode = true;
          break;
        case "headlessinstall":
          headless = true;
          break;
        default:
          // The array grows by one slot per kept argument, so its length always equals the number
          // of kept arguments.
          installerArgs = Arrays.copyOf(installerArgs, installerArgs.length + 1);
          installerArgs[installerArgs.length - 1] = arg;
          break;
      }
    }
  }

  @Override
  public String getProductTitle() { return appName; }

  @Override
  public String getVersionInfo() { return versionInfo; }

  // On the first call, opens the shared log file. It then logs system information, and aborts when
  // the install directory exists but cannot be written, unless debugMode is on.
  @Override
  public void checkConfiguration(InstallerCallback callback) throws IOException, InstallerAbortException {
    boolean runningAsAdmin = true;

    String logPath;
    if (Platform.current == Platform.windows) logPath = "C:\\Windows\\TEMP\\360installer_log.txt";
    else logPath = "/tmp/360installer_log.txt";

    if (logHandler == null) {
      // append is false, so the first call in a JVM empties any log left by an earlier run. The
      // path is the same one that installerLogPath returns.
      logHandler = new FileHandler(logPath, false);
      logHandler.setFormatter(new SimpleFormatter());

      LogManager.getLogManager().getLogger("").addHandler(logHandler);
    }

    log.info("Writing to log file at " + logPath);
    log.info(LogUtils.getSystemInfo(false, true, true));

    if (!runningAsAdmin) {
      if (debugMode)
        callback.showErrorMessage("You will not be able to complete installation because we're in debug mode as a non-admin user");
      else {
        if (!callback.promptBoolean("MirrorSync Installer", "You must run this application using the Mac or Windows installer application, not by double-clicking on the installer.jar file. Would you like to continue anyways?", "Continue", "Cancel")) {
          throw new InstallerAbortException("Halting MirrorSync installer.");
        }
      }
    }

    if (debugMode) {
      // For testing debugging purposes.
    }

    // exists() is checked first, so a directory that does not exist yet passes. Only an existing
    // directory that cannot be written aborts.
    if (getDaemonInstallDir().exists() && !getDaemonInstallDir().canWrite()) {
      if (!debugMode) throw new InstallerAbortException("The 360Works directory at " + getDaemonInstallDir() + " is not writeable. This must be fixed before the installer can run.");
    }
  }

  public RemoteDaemon getCachedDaemon() {
    return cachedDaemon;
  }

  /**
   * Returns true if the application created by this launch is already installed in Tomcat, false if
   * not or if the daemon is not running.
   */
  @Override
  public boolean isInstalled(InstallerCallback callback) throws IOException, TomcatStoppedException {
    // Checks the fmUtils webapps directory first and the daemon second. A hit in that directory
    // returns true before loadTomcatDaemon runs, so cachedDaemon can still be null afterwards.
    // Unmarshalling errors count as installed; an absent daemon or an ApplicationException counts
    // as not installed.
    DebugTimer dt = new DebugTimer("isInstalled running");
    try {
      // See if the old jar file or deployment directory exists in Web Publishing Engine's webapps directory
      try {
        // Uses originalAppName. A copy stored there under a renamed appName is not found here,
        // although uninstallFromWebPublishingEngine checks both names.
        File webAppsDir = fmUtils.getWebApps();
        File oldJarFile = new File(webAppsDir, originalAppName + ".war");
        File oldServletDir = new File(webAppsDir, originalAppName);

        if (oldJarFile.exists() || oldServletDir.exists())
          return true;
      }
      catch (FileMakerConfigurationException e) {
        log.log(Level.WARNING, "Could not detect whether old " + originalAppName + " is installed in the Web Publishing Engine", e);
      }

      try {
        // On macOS and Windows a null minimum only attaches to a daemon that is already running.
        // If none is running it throws InstallerAbortException, which the catch below turns into
        // false. On Linux the call builds the LocalTomcat and starts Tomcat regardless.
        loadTomcatDaemon(null, dt, callback);

        // Applications are looked up under the current appName. currentDeploymentInfo is reset
        // first, so a value from an earlier call cannot survive a miss.
        AppInfo appInfo = cachedDaemon.getApplications(false).get(appName);
        currentDeploymentInfo = null;
        if (appInfo != null) currentDeploymentInfo = appInfo.deploymentInfo;
        return appInfo != null;
      }
      catch (UnmarshalException e) {
        // An UnmarshalException means a daemon answered but its reply could not be read, so the
        // app is reported as installed.
        log.log(Level.WARNING, "UnmarshalException when communicating with the Daemon. Returning true to indicate that the app is installed.", e);
        return true;
      }
      catch (ServerException e) {
        // Only a ServerException that wraps an UnmarshalException is treated this way; any other
        // server error propagates.
        if (e.getCause() instanceof UnmarshalException) {
          log.log(Level.WARNING, "Daemon is running, but it might be an old version or we can't communicate with it for some reason. Returning true to indicate that the app is installed.", e);
          return true;
        }
        else
          throw e;
      }
      catch (ApplicationException | InstallerAbortException e) {
        return false;
      }
    } finally {
      dt.stop();
    }
  }

  @Override
  public File getCurrentInstallDirectory(InstallerCallback callback) throws IOException {
    // When no daemon is cached, this calls isInstalled to fill one and ignores a stopped Tomcat.
    // It returns the daemon's own dir360Works setting. It returns null when no daemon is cached
    // afterwards, for example when isInstalled returned early on an older copy, or when the daemon
    // reports no directory.
    RemoteDaemon daemon = getCachedDaemon();
    if (daemon == null) {
      try {
        isInstalled(callback);
      }
      catch (TomcatStoppedException ignored) {
      }
      daemon = getCachedDaemon();
    }
    // Read dir360Works setting from daemon and use that as current install directory
    if (daemon != null) {
      // The directory comes from the running daemon's info, so it can differ from the directory
      // that this object was given.
      File dir360Works = daemon.getInfo().dir360Works;
      if (dir360Works != null) {
        log.info("Successfully read dir360Works from daemon: " + dir360Works.getAbsolutePath());
        return dir360Works;
      }
    }
    return null;
  }

  @Override
  public final void runInstaller(InstallerCallback callback) throws IOException, CanceledException, InstallerAbortException, InterruptedException, InvalidDataException {
    // Declared final, so subclasses can change the steps by overriding preInstall or install while
    // the order stays fixed: prompts first, then the installation.
    preInstall(callback);
    install(callback);
  }

  /**
   * This method runs before the actual install() method gets called. You can override it to do
   * things like prompting the user for input or runtime values necessary for the installation.
   * <p>
   * The default implementation first prompts for a hostname if the platform is Linux, then checks
   * whether a web server is running on this computer and asks the user whether to proceed if not.
   *
   * @param callback a UI callback
   * @throws CanceledException if user clicks cancel
   */
  @SuppressWarnings("WeakerAccess")
  protected void preInstall(InstallerCallback callback) throws CanceledException, InvalidDataException, InstallerAbortException {
    // Only the Linux branch of loadTomcatDaemon passes a hostname on, to LocalTomcat, so only
    // Linux asks for one.
    if (Platform.isLin()) {
      hostname = callback.promptString("Hostname", "What is the hostname for this server (where the software is being installed)?", hostNameFromArguments);
      // A blank answer is rejected only in silent mode. Otherwise the blank string is kept as the
      // hostname.
      if("".equals(hostname) && silentMode){
        throw new InvalidDataException("If provided, the --serverHostName argument cannot be blank.", this, "hostname", hostname);
      }
      // A local Tomcat loaded before the host name was known (by isInstalled) is loaded again with it
      if (cachedDaemon instanceof LocalTomcat) cachedDaemon = LocalTomcat.fromTomcatConfigDir(new File("/var/lib/tomcat9"), hostname);
    }
    // See if there is anything running on http://127.0.0.1
    try {
      try {
        // Any server answering on port 80 ends the check. HTTPS on 443 is tried only when plain
        // HTTP fails, and the user is asked only when both fail.
        new URL("http://127.0.0.1").openStream().close();
      }
      catch (IOException e) {
        // Try HTTPS too, it might be a webserver only running on secure URL
        HttpsURLConnection sconn = (HttpsURLConnection) new URL("https://127.0.0.1").openConnection();
        HttpClientUtils.trustInvalidCertificates(sconn, true, true);
        sconn.getInputStream().close();
      }
    }
    catch (IOException e) {
      // Answering "No" raises CanceledException. Answering "Yes" continues with no server on port
      // 80.
      String message = "There is no Web Server running on this computer. Verify that a Web Server is installed and running by testing the URL http://127.0.0.1. \n" + appName + " can still be installed, but it will not be accessible over port 80. Would you like to proceed with installation anyway?";
      boolean gotResponse = callback.promptBoolean("Web Server is not running", message, "Yes", "No");
      if (!gotResponse) throw new CanceledException();
    }
  }

  /**
   * Override this in subclasses to do anything that should happen after the installation was
   * successful, such as launching the web browser.
   *
   * @param callback GUI interface to prompt user if necessary
   */
  @Override
  public void installFinished(InstallerCallback callback) {
    callback.updateStatus(appName + " was successfully installed; access it at " + getWebAppUrl());
    callback.launchBrowser(getWebAppUrl());
  }

  /*******************************************************************************************/

  /**
   * Installs the application on the server.
   *
   * @param callback a UI callback
   * @throws IOException (programming error)
   * @throws CanceledException user canceled the operation
   * @throws InstallerAbortException software installation cannot continue until the user fixes a potential problem
   * @throws InterruptedException operation is slated for cancelation
   * @throws InvalidDataException if the data is invalid
   */
  protected void install(InstallerCallback callback) throws IOException, InstallerAbortException, InterruptedException, CanceledException, InvalidDataException {
    try {
      // The war's version is compared with the installed one only when isInstalled found both. If
      // either is absent, the install runs without asking.
      if (currentDeploymentInfo != null && this.installerDeploymentInfo != null) {
        String currentVersion = currentDeploymentInfo.getVersion();
        String installerVersion = installerDeploymentInfo.getVersion();
        if (currentVersion != null && installerVersion != null) {
          // The versions are compared as decimal numbers, so trailing zeros do not matter.
          // Installer 3.1 against installed 3.10 gives 0 and the same-version prompt; 3.2 against
          // 3.10 gives a positive result and no prompt. A version such as 3.1.2 is not a valid
          // BigDecimal and ends in the NumberFormatException catch below.
          int comparison = new BigDecimal(installerVersion).compareTo(new BigDecimal(currentVersion));
          if (comparison <= 0) {
            if (comparison < 0) {
              String message = MessageFormat.format(getInstallerResourceBundle().getString("installer.promptInstallOverNewerVersion"), currentVersion, installerVersion);
              boolean doInstall = callback.promptBoolean(getInstallerResourceBundle().getString("installer.versionOnServerIsNewer"), message, "Yes", "No");
              if (!doInstall) throw new CanceledException();
            }
            else {
              String message = MessageFormat.format(getInstallerResourceBundle().getString("installer.promptInstallSameVersion"), installerVersion);
              boolean doInstall = callback.promptBoolean(getInstallerResourceBundle().getString("installer.sameVersion"), message, "Yes", "No");
              if (!doInstall) throw new CanceledException();
            }
          }
        }
      }
    }
    catch (NumberFormatException e) {
      // Version comparison failed; log it and move on
      log.log(Level.WARNING, "Error parsing version numbers; proceed without prompting the user", e);
    }

    try (DebugTimer dt = new DebugTimer("Starting installation")){
      // *** uninstall old version from Web Publishing Engine deployment location, if present
      dt.markTime("Uninstall legacy location in the web publishing engine");
      // Runs before any daemon work. Its file and registration failures are logged inside it, not
      // thrown.
      uninstallFromWebPublishingEngine(callback);

      // *** check for existing daemon; if none is running, install the most recent version
      try {
        dt.markTime("Load existing daemon version; no update check");
        // First attaches to whatever daemon is running, with no version check. If none is running,
        // the catch installs the current version.
        loadTomcatDaemon(null, dt, callback);
      }
      catch (InstallerAbortException e){
        dt.markTime("Existing daemon did not exist; load most recent version");
        loadTomcatDaemon(daemonVersion, dt, callback);
      }

      // Runs after either branch, when cachedDaemon is set. A daemon at or above daemonVersion,
      // with no startup error and no registry change, returns at once; an older one is replaced
      // here.
      loadTomcatDaemon(daemonVersion, dt, callback);

      // *** start a thread for getting status updates
      log.info("Starting status update thread");
      // Polls the daemon's status text every 100 ms while installWar runs. The finally block below
      // interrupts the thread however the loop ends.
      StatusUpdateThread statusUpdateThread = new StatusUpdateThread(callback);
      statusUpdateThread.start();

      // *** install war file via Tomcat
      try {
        while (true) {
          dt.markTime("Copy .war file to temp directory");

          // Copy the deployment .war file to a temp file.
          String CR = System.lineSeparator();
          log.info("Line separator: " + CR);
          // Works on a copy of the war in a writable temp directory, under the war's own name. A
          // copy left by an earlier run is deleted first, so each pass starts from a fresh copy.
          File warFileCopy = new File(IOUtils.findWriteableTempDirectory(), originalWarFile.getName());
          if (warFileCopy.exists()) Files.delete(warFileCopy.toPath());
          IOUtils.copyFile(originalWarFile, warFileCopy);
          log.info("originalWarFile: "+this.originalWarFile+"; warFileCopy: "+warFileCopy);
          dt.markTime("Ask daemon to install application");
          callback.updateStatus("Installing application " + appName);

          try {
            // The daemon reads the war from this file URL and also receives its byte length, the
            // chosen appName and the redirects.
            installedApp = cachedDaemon.installWar(appName, warFileCopy.toURI().toURL(), (int)warFileCopy.length(), redirects);
          }
          catch (TomcatStoppedException e) {
            throw new InstallerAbortException("Unable to install, because Tomcat application server could not be started", e);
          }
          // Save the web URL for later
          webAppUrl = installedApp.url;
            
          dt.markTime("Install finished; waiting for user confirmation if applicable");
          // check to see if there was forwarding error and tell the user what to do
          if (installedApp.forwardingException == null) {
            if (installedApp.warningMessage != null) {
              callback.showWarningMessage(installedApp.warningMessage);
            }
            break;
          }
          else if (!silentMode) {
            // The message template receives, in order: the app name, the forwarding error's
            // message, the app name again, and the port the app can be reached on.
            String message = MessageFormat.format(getInstallerResourceBundle().getString("installer.successWithWebForwardingerror"), appName, installedApp.forwardingException.getMessage(), appName, installedApp.accessiblePort);
            String[] options = {getInstallerResourceBundle().getString("installer.installAgain"), getInstallerResourceBundle().getString("installer.ignore")};
            if (!callback.promptBoolean(getInstallerResourceBundle().getString("installer.webServerInstallationProblem"), message, options[0], options[1]))
              break;
          }
          else {
            log.warning("Web forwarding error in silent mode; continuing without reinstalling: " + installedApp.forwardingException);
            break;
          }
        }
      }
      finally {
        // Stops the poller even when installWar throws, so it does not keep calling the daemon
        // after the install has ended.
        statusUpdateThread.interrupt();
      }
    }
    catch (ApplicationException e) {
      // Any ApplicationException from the daemon calls in this block leaves as an
      // InstallerAbortException carrying the daemon's message.
      throw new InstallerAbortException("Unable to install: " + e.getMessage(), e);
    }
  }

  /**
   * Returns the AppInfo from the install method. Subclasses can use this to get the port number on
   * which the application was installed.
   */
  protected AppInfo getInstalledApp() { return installedApp; }

  // Passes a status to the callback only when it differs from the last one passed, so "A", "A",
  // "B" reach the callback as "A", "B". Null is ignored, so a daemon that reports no status leaves
  // the last text on screen.
  public void updateStatus(@Nullable String status, InstallerCallback callback) {
    if (status != null && !status.equals(lastStatus)) {
      log.info(status);
      callback.updateStatus(status);
      lastStatus = status;
    }
  }

  /*******************************************************************************************/

  @Override
  public void runUninstaller(InstallerCallback callback) {
    // Removes the copy in the fmUtils webapps directory, then undeploys through a daemon of at
    // least version 2.13, and removes the daemon and its admin tool when the undeploy says so.
    // Because the minimum is not null, loadTomcatDaemon first installs a daemon if none is running
    // or the running one is older. RemoteException and removal failures are shown to the user, not
    // thrown.
    log.info("Running uninstaller");
    updateStatus("Starting uninstall process...", callback);

    DebugTimer dt = new DebugTimer("Uninstall from Web Publishing Engine");
    try {
      // Uninstall old version (installed in Web Publishing Engine), if applicable
      uninstallFromWebPublishingEngine(callback);

      // Uninstall from Apache Tomcat via daemon
      BigDecimal minVersion = new BigDecimal("2.13");

      try {
        // The minimum is compared as a number: a daemon reporting 2.2 meets it (2.2 > 2.13), while
        // one reporting 2.1 does not.
        loadTomcatDaemon(minVersion, dt, callback);

        // Start a status update thread
        StatusUpdateThread statusUpdateThread = new StatusUpdateThread(callback);
        statusUpdateThread.start();

        boolean shouldUninstall;
        try {
          // A true result means the daemon should be removed as well. The same redirects map that
          // was used at install time is passed here.
          shouldUninstall = cachedDaemon.undeployApplication(appName, true, redirects);
        }
        catch (TomcatStoppedException e) {
          log.info("Tomcat is not running when we expected it to be; something is wrong so proceed with uninstall");
          // A stopped Tomcat is also taken as a reason to remove the daemon.
          shouldUninstall = true;
        }
        finally {
          statusUpdateThread.interrupt();
        }

        if (shouldUninstall) {
          try {
            // true here also deletes the jars and both admin tool copies. Failures there are shown
            // to the user, and the undeploy already done stays in place.
            removeDaemonAndAdminApplication(cachedDaemon, true, dt);
          }
          catch (InstallerAbortException e) {
            log.log(Level.SEVERE, "Could not remove the daemon and admin application", e);
            callback.showErrorMessage("Could not completely uninstall " + appName + ": " + e.getMessage());
          }
        }
      }
      catch (RemoteException e) {
        log.log(Level.SEVERE, "Could not uninstall " + appName + " through the daemon", e);
        callback.showErrorMessage("Could not uninstall " + appName + ": " + e.getMessage());
      }

      catch (InstallerAbortException ignored) {
        // An InstallerAbortException from loading the daemon is treated as nothing to uninstall.
        log.info("The 360Works daemon is not running; presumably there is nothing for the installer to do.");
      }
    }
    finally {
      dt.stop();
    }
  }

  /*******************************************************************************************/

  void uninstallFromWebPublishingEngine(InstallerCallback callback) {
    // Covers both the short name and the current name. The set merges them into one pass when the
    // user kept the default name.
    Set<String> oldNames = new HashSet<>(2);
    oldNames.add(originalAppName);
    oldNames.add(appName);

    for (String oldName : oldNames) {
      try {
        File webAppsDir = fmUtils.getWebApps();
        File oldJarFile = new File(webAppsDir, oldName + ".war");
        File oldServletDir = new File(webAppsDir, oldName);

        // The status is shown only when a copy exists under this name, so a run with nothing to
        // remove shows nothing.
        if (oldJarFile.exists() || oldServletDir.exists()) {
          updateStatus(getInstallerResourceBundle().getString("installer.uninstallingFromWebPublishing"), callback);
        }

        // A .war that cannot be deleted is only logged; the directory is still attempted.
        if (oldJarFile.exists()) {
          if (!oldJarFile.delete()) {
            log.warning("Could not delete old application at " + oldJarFile);
          }
        }
        if (oldServletDir.exists()) {
          try {
            IOUtils.deleteRecursive(oldServletDir);
          }
          catch (IOException e) {
            log.log(Level.WARNING, "Could not delete old servlet directory at " + oldServletDir, e);
          }
        }
      }
      catch (FileMakerConfigurationException e) {
        log.warning("Could not delete old copy of " + oldName + " from the FileMaker Web Publishing Engine: " + e);
      }

      // On Windows the name is also taken out of fmUtils' list of URLs. Any failure is logged and
      // the next name is processed.
      try {
        if (Platform.isWin()) {
          fmUtils.writeJKMounts(Collections.singletonList(oldName), false);
        }
      }
      catch (Exception e) {
        log.warning("Could not remove " + oldName + " from FileMaker Web Publishing Engine list of URLs: " + e);
      }
    }
  }

  /*******************************************************************************************/

  /**
   * Loads the Tomcat daemon, installing it if necessary. On existing installations, this method
   * will shut down the daemon and verify that it meets the minimum version specified via
   * minVersion.
   * @param minVersion the minimum required version of the daemon. A message will be logged if the daemon is
   * not the required version. If the installed daemon is less than this version, it will be
   * uninstalled and a new version will be downloaded and installed.
   * @param callback callback
   * @throws InstallerAbortException if the user needs to take action to continue installation
   */
  @SuppressWarnings("ConstantConditions")
  private void loadTomcatDaemon(@Nullable BigDecimal minVersion, DebugTimer dt, InstallerCallback callback) throws InstallerAbortException {
    // macOS and Windows run a daemon that this installer manages. Linux uses the system Tomcat
    // under /var/lib/tomcat9. Any other platform throws IllegalStateException.
    if (Platform.isMac() || Platform.isWin()) {
      log.info("loadTomcatDaemon with minVersion " + minVersion);
      dt.markTime("Create / check the 360Works internal directory");
      // Internal holds the daemon's jars, executable, JRE and logs. If it cannot be made ready,
      // the method aborts before anything is copied.
      File dir360WorksInternal = new File(getDaemonInstallDir(), "Internal");
      try {
        IOUtils.ensureDirectoryIsReady(dir360WorksInternal);
      }
      catch (IOException e) {
        throw new InstallerAbortException("The 360Works/Internal directory could not be created at " + dir360WorksInternal, e);
      }
      // Shortcuts for a daemon that is already cached. A null minimum returns at once. Otherwise
      // the daemon's info decides, unless a Windows registry change forces a reinstall.
      if (cachedDaemon != null) {
        if (minVersion == null) {
          return;
        }
        else if (!Platform.isWin() || !this.registryValueChanged) {
          try {
            DaemonInfo info = cachedDaemon.getInfo();
            // Falls through when there is a startup error or when the minimum is above the
            // daemon's version. For minimum 2.624 and a daemon at 2.624, compareTo gives 0 and the
            // daemon is kept.
            if (info.startupError != null || minVersion.compareTo(info.version) > 0) {
              // if there is a startup error, or minVersion is not null and the daemon is out-of-date, we want to
              //   fall through to the below code that installs or updates the running daemon to the current launch info
            }
            else {
              log.info("Existing daemon is up-to-date; returning");
              return;
            }
          }
          catch (RemoteException e) {
            // If the cached daemon cannot report its version, the method falls through to a fresh
            // lookup and, if needed, a reinstall.
            log.log(Level.WARNING, "Error getting daemon version; will proceed with rest of method", e);
          }
        } else {
          log.info("Registry value changed install location; will install a new daemon version");
        }
      }

      dt.markTime("Checking daemon version");
      RemoteDaemon daemon = null;
      try {
        // Looks for a daemon in the RMI registry on the loopback address. Any failure, such as
        // nothing listening, leaves daemon null.
        Registry registry = LocateRegistry.getRegistry("127.0.0.1", RemoteDaemon.RMI_PORT);
        daemon = (RemoteDaemon)registry.lookup(RemoteDaemon.RMI_NAME);
        log.info("Found existing daemon with version " + daemon.getInfo().version + " (minVersion is " + minVersion + ")");
      }
      catch (Exception e) {
        log.log(Level.INFO,"Could not load daemon using RMI: " + e);
      }

      try {
        // With a null minimum the method only attaches. An absent daemon, or one reporting a
        // startup error, throws; a healthy one is cached whatever its version.
        if (minVersion == null) {
          // minVersion is null when only an existing daemon should be used; if the daemon is not running, throw
          if (daemon == null || daemon.getInfo().startupError != null) {
            throw new InstallerAbortException("Daemon is not running");
          }
          else {
            cachedDaemon = daemon;
            return;
          }
        }
        else if (daemon != null) {
          // Keep the existing daemon if:
          // - there is no startup error
          // - the existing version is at least the minimum
          if (Platform.isWin() && this.registryValueChanged) {
            log.info("Registry value changed install location; will install a new daemon version");
          }
          else {
            // A RemoteException from getInfo here goes to the catch below, and the daemon is then
            // replaced.
            DaemonInfo info = daemon.getInfo();
            if(info.startupError != null) {
              log.info("Daemon has a startup error (" + info.startupError + "); will install a new version");
            }
            else if (minVersion.compareTo(info.version) <= 0) {
              // A compareTo result of zero or less means the daemon's version is at least the
              // minimum, for example a daemon at 2.7 with minimum 2.624.
              log.info("Daemon version " + info.version + " meets minimum requirement " + minVersion + "; returning");
              cachedDaemon = daemon;
              return;
            } else {
              log.info("Daemon version " + info.version + " does NOT meet minimum requirement " + minVersion + "; will install a new version");
            }
          }
        }
      }
      catch (RemoteException e) {
        log.log(Level.WARNING, "Tomcat daemon is running, but we could not communicate with it. We will stop it and install a new one.", e);
      }

      // Everything below replaces the daemon: admin tool, old service, jars, JRE, a new service,
      // and then a wait for RMI.
      dt.markTime("Installing latest 360Works admin");

      // Install the admin application
      if (minVersion != null) {
        updateStatus(getInstallerResourceBundle().getString("installer.installingLatestAdminApp"), callback);
        if (Platform.isMac()) {
          // This is a relative path, so it resolves against the JVM's working directory; the
          // installer has to run from the folder that holds appFiles.
          File bundledAdminTool = new File("appFiles/adminTool/mac/360Works Admin.app");
          try {
            log.info("Copying bundled admin tool to 360Works directory");
            File destination = new File(getDaemonInstallDir(), "360Works Admin.app");
            // Any earlier copy is removed first, so files that are absent from the new bundle do
            // not linger.
            IOUtils.deleteRecursive(destination);
            IOUtils.copyDirectory(bundledAdminTool, destination);
            userAppManager = destination;

            File adminExecutable = new File(destination, "Contents/MacOS/360Works Admin");
            // Makes the launcher inside the copied bundle executable for all users. A failure here
            // is logged and the install continues.
            String[] chmodCommand = {"/bin/chmod", "a+x", adminExecutable.getCanonicalPath()};
            ProcessUtils.doShellCommand(chmodCommand, null, null);
          }
          catch (IOException e) {
            // A failure to install the admin app does not halt the installation
            log.log(Level.WARNING, "Could not copy 360Works Tomcat Admin Tool to destination folder; will proceed without it", e);
          }
          catch (CanceledException | ProcessExecutionException e) {
            log.log(Level.WARNING, "Could not set executable bit on 360Works Tomcat Admin Tool; will proceed without it", e);
          }

          // A second copy goes to /Applications. When it succeeds, userAppManager points at it
          // instead of the first copy.
          try {
            log.info("Copying bundled admin tool to Applications directory");
            File destination = new File("/Applications", "360Works Admin.app");
            IOUtils.deleteRecursive(destination);
            IOUtils.copyDirectory(bundledAdminTool, destination);
            userAppManager = destination;

            File adminExecutable = new File(destination, "Contents/MacOS/360Works Admin");
            String[] chmodCommand = {"/bin/chmod", "a+x", adminExecutable.getCanonicalPath()};
            ProcessUtils.doShellCommand(chmodCommand, null, null);
          }
          catch (IOException e) {
            // A failure to install the admin app does not halt the installation
            log.log(Level.WARNING, "Could not copy 360Works Tomcat Admin jar to destination folder; will proceed without it", e);
          }
          catch (CanceledException | ProcessExecutionException e) {
            log.log(Level.WARNING, "Could not set executable bit on 360Works Tomcat Admin Tool; will proceed without it", e);
          }
        }
        else {
          // On Windows the admin tool is a batch file
          File bundledAdminTool = new File("appFiles/adminTool/win/360Works Admin.bat");
          // Windows gets a single copy: a batch file in the install directory.
          try {
            log.info("Copying bundled admin tool to 360Works directory");
            File destination = new File(getDaemonInstallDir(), "360Works Admin.bat");
            IOUtils.deleteRecursive(destination);
            IOUtils.copyFile(bundledAdminTool, destination);
            userAppManager = destination;
          }
          catch (IOException e) {
            // A failure to install the admin app does not halt the installation
            log.log(Level.WARNING, "Could not copy 360Works Tomcat Admin Tool to destination folder; will proceed without it", e);
          }
        }
      }

      updateStatus(getInstallerResourceBundle().getString("installer.installingTomcatDaemon"), callback);
      dt.markTime("Remove old daemon");

      // Stops and unregisters the daemon found above, or does nothing to it if none was found. The
      // admin tool just copied is kept. The new service below is registered under the same name or
      // label.
      removeDaemonAndAdminApplication(daemon, false, dt);

      // Create the daemon's log directory
      File daemonLogsDir = new File(dir360WorksInternal, "Logs");
      // exists() is checked before mkdirs, so an existing logs folder is not reported as a
      // failure.
      if (!daemonLogsDir.exists() && !daemonLogsDir.mkdirs()) {
        throw new InstallerAbortException("Could not create logs directory at " + daemonLogsDir);
      }

      // Copy resources to the directory
      dt.markTime("Copy daemon.jar");
      // copyResourceNamed writes each jar into Internal under its own file name and overwrites an
      // older copy. The Windows service classpath below points at the daemon jar copied here.
      try {
        log.info("Copying NortetixTomcatDaemon.jar");
        copyResourceNamed("/NortetixTomcatDaemon.jar", dir360WorksInternal);
      }
      catch (IOException e) {
        throw new InstallerAbortException("A necessary file (NortetixTomcatDaemon.jar) could not be copied to " + dir360WorksInternal + ": " + e.getMessage(), e);
      }
      dt.markTime("Copy NortetixTomcatAdmin.jar");
      try {
        log.info("Copying NortetixTomcatAdmin.jar");
        copyResourceNamed("/NortetixTomcatAdmin.jar", dir360WorksInternal);
      }
      catch (IOException e) {
        throw new InstallerAbortException("A necessary file (NortetixTomcatAdmin.jar) could not be copied to " + dir360WorksInternal + ": " + e.getMessage(), e);
      }

      dt.markTime("Start daemon");
      // The os.arch of this JVM chooses the JRE build. On macOS only aarch64 and x86_64 are
      // accepted; any other value throws IllegalStateException, which is unchecked and passes the
      // InstallerAbortException wrappers below.
      String osArch = System.getProperty("os.arch");
      if (Platform.isMac()) {
        File javaHomeDir;
        try {
          log.info("Downloading bundled jre");
          // javaHomeDir assumes the extracted archive has Contents/Home at the top of
          // appFiles/mac.
          File javaDestDir = new File(dir360WorksInternal, "appFiles/mac");
          javaHomeDir = new File(javaDestDir, "Contents/Home");

          URL jreDownloadURL;
          if ("aarch64".equals(osArch)) {
            jreDownloadURL = new URL(JRE_M1_MAC);
          }
          else if ("x86_64".equals(osArch)) {
            jreDownloadURL = new URL(JRE_INTEL_MAC);
          }
          else {
            throw new IllegalStateException("Unsupported Mac CPU type: " + osArch);
          }
          downloadJreIfNecessary(jreDownloadURL, javaDestDir);
        }
        catch (IOException e) {
          throw new InstallerAbortException("A necessary file (appFiles) could not be copied to " + dir360WorksInternal + ": " + e.getMessage(), e);
        }

        try {
          log.info("Setting permissions on java executables");
          File javaBinFolder = new File(javaHomeDir, "bin");
          // After extraction, the java binaries and jspawnhelper (which the JDK uses to start
          // child processes) are marked executable. A failure for these aborts the install; a
          // failure for libfreetype below is only logged.
          String[] chmodJavaBin = {"/bin/chmod", "-R", "a+x", javaBinFolder.getCanonicalPath()};
          ProcessUtils.doShellCommand(chmodJavaBin, null, null);

          log.info("Setting permissions on jspawnhelper");
          File jspawnhelper = new File(javaHomeDir, "lib/jspawnhelper");
          String[] chmodJspawnhelper = {"/bin/chmod", "a+x", jspawnhelper.getCanonicalPath()};
          ProcessUtils.doShellCommand(chmodJspawnhelper, null, null);

          log.info("Setting permissions on libfreetype.dylib");
          try {
            File libfreetype = new File(javaHomeDir, "lib/libfreetype.dylib");
            String[] chmodLibfreetype = {"/bin/chmod", "a+x", libfreetype.getCanonicalPath()};
            ProcessUtils.doShellCommand(chmodLibfreetype, null, null);
          }
          catch (Exception e) {
            log.log(Level.WARNING, "Could not set dylib to executable, ignoring: " + e.getMessage(), e);
          }
        }
        catch (IOException | CanceledException | ProcessExecutionException e) {
          throw new InstallerAbortException("Necessary permissions could not be set on the java executables here: " + javaHomeDir.getAbsolutePath() + ", Message: " + e.getMessage(), e);
        }

        String launchctlLabel = "com.nortetix.TomcatDaemon";

        log.info("Copying " + launchctlLabel + ".plist");
        // The daemon is registered as a launchd job in /Library/LaunchDaemons, which only root can
        // write.
        File tomcatDaemonPlist = new File("/Library/LaunchDaemons", launchctlLabel + ".plist");

        // Prefers the JRE just downloaded and falls back to /usr/bin/java. If neither exists, the
        // install stops.
        File javaBinary = new File(javaHomeDir, "bin/java");
        if (!javaBinary.exists()) {
          // Fall back to the system Java
          javaBinary = new File("/usr/bin/java");
        }
        if (!javaBinary.exists())
          throw new InstallerAbortException("You must install Java on this computer before the installer can run.");

        String resource = "/com/nortetix/servlet/installer/TomcatDaemon.txt";
        try {
          // The plist comes from a template resource, and String.format fills its placeholder with
          // the path of the java binary. Any literal percent sign in the template therefore has to
          // be written as %%.
          InputStream input = getClass().getResourceAsStream(resource);
          if (input == null) throw new FileNotFoundException("Could not locate resource " + resource);
          Writer output = new OutputStreamWriter(Files.newOutputStream(tomcatDaemonPlist.toPath()), StandardCharsets.UTF_8);
          try {
            String contents = IOUtils.inputStreamAsString(input);
            // Insert the path of the java binary into the plist template
            contents = String.format(contents, javaBinary.getAbsolutePath());

            output.write(contents);
          }
          finally {
            input.close();
            output.close();
          }
        }
        catch (IOException e) {
          throw new InstallerAbortException("A necessary file (" + resource + ") could not be copied to " + tomcatDaemonPlist + ": " + e.getMessage(), e);
        }

        log.info("Starting " + tomcatDaemonPlist.getAbsolutePath() + " with launchctl as user " + System.getProperty("user.name"));
        try {
          // load registers the job from the plist and start runs it by its label. A failure of
          // either aborts the install.
          byte[] bytes = ProcessUtils.doShellCommand(new String[] { "/bin/launchctl", "load", tomcatDaemonPlist.getAbsolutePath() }, null, null);
          log.info("Launchctl load process execution result: "+new String(bytes, StandardCharsets.UTF_8));

          bytes = ProcessUtils.doShellCommand(new String[] { "/bin/launchctl", "start", launchctlLabel }, null, null);
          log.info("Launchctl start process execution result: "+new String(bytes, StandardCharsets.UTF_8));
        }
        catch (ProcessExecutionException | IOException e) {
          // The daemon could not be started
          throw new InstallerAbortException("The NortetixTomcatDaemon could not be loaded with launchctl", e);
        }
        catch (CanceledException e) {
          throw new InstallerAbortException("User canceled while waiting for Tomcat daemon to stop and start", e);
        }
      }
      else {
        File nortetixTomcatDaemonExe, javaDestDir;
        try {
          log.info("Downloading JRE if necessary");
          // Windows JREs go to appFiles/win under Internal. The service later loads
          // bin/server/jvm.dll from there.
          javaDestDir = new File(dir360WorksInternal, "appFiles/win");

          URL jreDownloadURL;
          // ia64 and amd64 count as 64-bit and x86 as 32-bit. The same test chooses the daemon
          // executable below, so the JRE and the executable always have the same bitness.
          if ("ia64".equals(osArch) || "amd64".equals(osArch)) {
            jreDownloadURL = new URL(JRE_64BIT_WINDOWS);
          }
          else if ("x86".equals(osArch)) {
            jreDownloadURL = new URL(JRE_32BIT_WINDOWS);
          }
          else throw new IllegalStateException("Unsupported Windows CPU architecture: " + osArch);
          downloadJreIfNecessary(jreDownloadURL, javaDestDir);
        }
        catch (IOException e) {
          throw new InstallerAbortException("A necessary file (appFiles) could not be copied to " + dir360WorksInternal + ": " + e.getMessage(), e);
        }

        boolean is64bit = "ia64".equals(osArch) || "amd64".equals(osArch);
        log.info("OS arch string: " + osArch);
        log.info("Detected OS bitness: " + (is64bit ? "64-bit" : "32-bit"));
        log.info("java.home: " + System.getProperty("java.home"));
        log.info("os.name: " + System.getProperty("os.name"));
        log.info("os.version: " + System.getProperty("os.version"));
        log.info("os.arch (JVM): " + System.getProperty("os.arch"));
        log.info("System PATH: " + System.getenv("PATH"));
        log.info("Java destination dir: " + javaDestDir.getAbsolutePath());

        try {
          // Only the last path element is kept as the file name, so /v64/NortetixTomcatDaemon.exe
          // lands as Internal/NortetixTomcatDaemon.exe, the same path that
          // removeDaemonAndAdminApplication looks for.
          String resourcePath = is64bit ? "/v64/NortetixTomcatDaemon.exe" : "/v32/NortetixTomcatDaemon.exe";
          log.info("Using NortetixTomcatDaemon from " + resourcePath);
          log.info("Copying NortetixTomcatDaemon.exe");
          nortetixTomcatDaemonExe = copyResourceNamed(resourcePath, dir360WorksInternal);

          log.info("Daemon exists: " + nortetixTomcatDaemonExe.exists());
          log.info("Daemon path: " + nortetixTomcatDaemonExe.getAbsolutePath());
          log.info("Daemon size: " + nortetixTomcatDaemonExe.length());
        }
        catch (IOException e) {
          throw new InstallerAbortException("A necessary file could not be copied: " + e.getMessage(), e);
        }

        File jvmDLL = new File(javaDestDir, "bin/server/jvm.dll");
        log.info("JVM DLL exists: " + jvmDLL.exists());
        log.info("JVM DLL path: " + jvmDLL.getAbsolutePath());
        log.info("JVM DLL size: " + (jvmDLL.exists() ? jvmDLL.length() : -1));

        // The service executable takes an action prefix followed by the service name: //SS// stops
        // the service, //DS// deletes it, //IS// installs it and //ES// starts it.
        String[] stopCommands = {
          nortetixTomcatDaemonExe.getAbsolutePath(),
          "//SS//360Works",
        };

        String[] deleteCommands = {
          nortetixTomcatDaemonExe.getAbsolutePath(),
          "//DS//360Works"
        };

        // The service runs the daemon jar inside the downloaded JVM, entering through
        // Daemon.startService with "start" and leaving through stopService with "stop". It is set
        // to start automatically and writes its output to the Logs folder.
        String[] installCommands = {
          nortetixTomcatDaemonExe.getAbsolutePath(),
          "//IS//360Works",
          "--Startup=auto",
          "--Description=360Works web applications",
          "--Install=" + nortetixTomcatDaemonExe.getAbsolutePath(),
          "--Jvm=" + jvmDLL.getAbsolutePath(),
          "--Classpath=" + dir360WorksInternal.getAbsolutePath() + "\\NortetixTomcatDaemon.jar",
          "--StartMode=jvm",
          "--StartClass=com.nortetix.servlet.admin.Daemon",
          "--StartMethod=startService",
          "--StartParams=start",
          "--StopMode=jvm",
          "--StopClass=com.nortetix.servlet.admin.Daemon",
          "--StopMethod=stopService",
          "--StopParams=stop",
          "--LogPath=" + daemonLogsDir.getAbsolutePath(),
          "--StdOutput=auto",
          "--StdError=auto"
        };

        String[] startCommands = {
          nortetixTomcatDaemonExe.getAbsolutePath(),
          "//ES//360Works",
        };

        for (String installCommand : installCommands) {
          log.info(installCommand);
        }

        log.log(Level.INFO, "Stopping 360Works Services...");
        try {
          // Stop and delete fail when no service exists yet, so their errors are logged and
          // ignored. Together they clear any service that the removal step above did not reach.
          ProcessUtils.doShellCommand(stopCommands, null, dir360WorksInternal);
          log.log(Level.INFO, "360Works Service Stopped.");
        }
        catch (Exception e) {
          log.log(Level.INFO, "360Works Service could not be stopped, likely because it was not running in the first place: " + e.getMessage());
        }

        log.log(Level.INFO, "Deleting 360Works Services...");
        try {
          ProcessUtils.doShellCommand(deleteCommands, null, dir360WorksInternal);
          log.log(Level.INFO, "360Works Service Deleted.");
        }
        catch (Exception e) {
          log.log(Level.INFO, "360Works Service could not be deleted, likely because it was not running in the first place: " + e.getMessage());
        }

        log.info("Installing " + nortetixTomcatDaemonExe.getAbsolutePath() + " as a Windows service");
        log.info("About to execute procrun start: " + Arrays.toString(startCommands));

        try {
          // Install runs before start. If install fails, start is skipped and the failure aborts
          // the install.
          ProcessUtils.doShellCommand(installCommands, null, dir360WorksInternal);
          ProcessUtils.doShellCommand(startCommands, null, dir360WorksInternal);
        }
        catch (ProcessExecutionException | IOException e) {
          // The daemon could not be started
          log.severe("Procrun failed to start service");
          log.severe("ProcessExecutionException: " + e.getMessage());
          log.info("Daemon arch: " + (is64bit ? "64" : "32"));
          log.info("JVM path: " + jvmDLL.getAbsolutePath());
          log.info("JVM exists: " + jvmDLL.exists());
          log.info("Daemon exists: " + nortetixTomcatDaemonExe.exists());
          throw new InstallerAbortException("The NortetixTomcatDaemon could not be loaded with procrun", e);
        }
        catch (CanceledException e) {
          throw new InstallerAbortException("User canceled while attempting to install the NortetixTomcatDaemon", e);
        }
      }

      // Make everything in the 360Works directory owned by root
      chown(getDaemonInstallDir(), "root");

      // The new daemon needs time to open its RMI registry, so the lookup is retried. Before this
      // point, chown has given root ownership of the whole install directory on macOS; on Windows
      // that call does nothing.
      dt.markTime("Get RMI connection to daemon");
      // The lookup is tried once, and after each failure the thread sleeps for a second and then
      // checks a deadline 20 seconds out, so about 20 lookups are made before giving up. An
      // interrupt during the sleep aborts at once.
      long tryUntil = System.currentTimeMillis() + 20000;
      Registry registry;
      RemoteDaemon remote;
      while (true) {
        try {
          registry = LocateRegistry.getRegistry("127.0.0.1", RemoteDaemon.RMI_PORT);
          remote = (RemoteDaemon)registry.lookup(RemoteDaemon.RMI_NAME);
          log.info("Daemon was installed and is running and accessible via RMI; version is " + remote.getInfo().version);
          // succeeded, break out of the loop
          cachedDaemon = remote;
          break;
        }
        catch (Exception e) {
          log.info("RMI is not responding yet; will wait one second and try again");
          try {
            Thread.sleep(1000);
          }
          catch (InterruptedException e1) {
            throw new InstallerAbortException("User canceled while waiting for RMI connection to daemon", e1);
          }
          // The deadline is checked after the sleep, so the last failed attempt is followed by one
          // more wait of about a second before the abort.
          if (System.currentTimeMillis() >= tryUntil) {
            // give up and throw exception
            log.log(Level.SEVERE, "RMI lookup exception", e);
            throw new InstallerAbortException("The NortetixTomcatDaemon.jar file could not be started, or we cannot communicate with it. Contact support at support@vendor.example");
          }
        }
      }
    }
    else if (Platform.isLin()) {
      // A cached LocalTomcat is kept as it is, so later calls repeat neither the firewall nor the
      // start steps and do not compare versions.
      if (cachedDaemon == null) {
        callback.updateStatus("Validating Tomcat installation and configuration...");
        log.info("Loading tomcat from config dir");
        // hostname is still null when preInstall has not run; preInstall then builds this object
        // again with the user's answer.
        LocalTomcat localTomcat = LocalTomcat.fromTomcatConfigDir(new File("/var/lib/tomcat9"), hostname);
        cachedDaemon = localTomcat;
        // The port comes from Tomcat's own configuration and is the one opened in each firewall
        // attempt below.
        int tomcatPort = localTomcat.getTomcatPort();

        // Open the Tomcat port in the firewall, trying ufw, then nft, then iptables
        boolean firewallRuleAdded = false;
        try {
          String[] getUfwStatus = {"ufw", "status"};
          byte[] ufwStatusBytes = ProcessUtils.doShellCommand(getUfwStatus, null, null);
          // ufw counts as enabled when its status output does not contain "inactive". If the ufw
          // command fails, for example because ufw is not installed, the next step tries nft.
          boolean isUfwEnabled = ufwStatusBytes != null && !new String(ufwStatusBytes, StandardCharsets.UTF_8).contains("inactive");
          if (isUfwEnabled) {
            String[] ufwAllow = {"sudo", "ufw", "allow", tomcatPort + "/tcp"};
            ProcessUtils.doShellCommand(ufwAllow, null, null);
            firewallRuleAdded = true;
            log.log(Level.INFO, "Successfully added ufw rule to enable access to port 8080.");
          }
        }
        catch (ProcessExecutionException | CanceledException | IOException e) {
          String message = "There was an error while attempting to configure ufw. Will attempt using nft.";
          log.log(Level.WARNING, message, e);
        }

        if (!firewallRuleAdded) {
          try {
            String[] getNftStatus = {"sudo", "nft", "list", "ruleset"};
            byte[] nftRulesetBytes = ProcessUtils.doShellCommand(getNftStatus, null, null);
            // nft is used only when its ruleset mentions firewalld. The rule is then added to
            // firewalld's public allow chain, the ruleset is saved to /etc/nftables.conf and
            // nftables is restarted, all in a single shell call.
            boolean isNftEnabled = nftRulesetBytes != null && new String(nftRulesetBytes, StandardCharsets.UTF_8).contains("firewalld");
            if (isNftEnabled) {
              String[] nftables = {"/bin/bash", "-c", "nft add rule inet firewalld filter_IN_public_allow tcp dport " + tomcatPort + " accept;nft list ruleset > /etc/nftables.conf;systemctl restart nftables"};
              ProcessUtils.doShellCommand(nftables, null, null);
              firewallRuleAdded = true;
              log.log(Level.INFO, "Successfully added nft rule to enable access to port 8080.");
            }
          }
          catch (ProcessExecutionException | CanceledException | IOException e) {
            String message = "There was an error while attempting to configure nft. Will attempt using iptables.";
            log.log(Level.WARNING, message, e);
          }
        }

        if (!firewallRuleAdded) {
          try {
            // Last resort: inserts an ACCEPT rule for the port at the top of the INPUT chain.
            String[] iptables = {"iptables", "-I", "INPUT", "-p", "tcp", "-m", "tcp", "--dport", String.valueOf(tomcatPort), "-j", "ACCEPT"};
            ProcessUtils.doShellCommand(iptables, null, null);
            log.log(Level.INFO, "Successfully added iptables rule to enable access to port 8080.");
            firewallRuleAdded = true;
          }
          catch (ProcessExecutionException | CanceledException | IOException e) {
            String message = "Ubuntu firewall could not be disabled; will need to access application with reverse proxy and not directly on port " + localTomcat.getTomcatPort();
            log.log(Level.WARNING, message, e);
          }
        }

        // When no rule could be added, the app still installs and the user is told to reach it
        // through a reverse proxy.
        if (!firewallRuleAdded) {
          String message = "Firewall could not be configured; access application via reverse proxy instead of direct port " + tomcatPort;
          callback.showWarningMessage(message);
          log.log(Level.WARNING, message);
        }

        try {
          // Starting Tomcat is the only step in the Linux branch whose failure stops the install.
          cachedDaemon.startTomcat();
        }
        catch (RemoteException | ApplicationException e) {
          throw new InstallerAbortException("Installation cannot be completed, because Tomcat cannot be started", e);
        }
      }
    }
    else {
      throw new IllegalStateException("Unsupported platform:" + Platform.current);
    }
  }

  // Keeps the JRE in javaDestDir current with the remote archive. A HEAD request with a one-second
  // connect timeout tests whether the server can be reached. If it cannot, an existing directory
  // is used as it is, and without one an IOException ends the install. If it can, a GET sends the
  // directory's modification time in If-Modified-Since: a 304 keeps the directory, and any other
  // successful response replaces its contents with the extracted zip.
  static void downloadJreIfNecessary(URL jreDownloadURL, File javaDestDir) throws IOException {
    // The JRE is only downloaded again if the remote file was modified after the local java directory.

    log.info("Checking whether JRE download is needed from "+jreDownloadURL);

    //check that we can establish a connection period
    try {
      HttpURLConnection netChecker = (HttpURLConnection)jreDownloadURL.openConnection();
      netChecker.setRequestMethod("HEAD");
      netChecker.setConnectTimeout(1000);
      netChecker.getResponseCode();
      log.info("Able to establish a connection to download the JRE. Status code for HEAD request was " + netChecker.getResponseCode());
    } catch (IOException e) {
      // When the check fails and a directory exists, the method returns without checking whether
      // that JRE is up to date.
      if (!javaDestDir.exists()){
        //the dest dir does not exist and the machine is not connectable; fail the installation
        String msg = "HEAD request to JRE timed out, indicating no internet connection, but no existing java directory was found for offline installation.";
        throw new IOException(msg, e);
      } else {
        log.log(Level.INFO,"Not able to establish a connection to download the JRE, but an existing java directory was found, "
                  + "so we will use that and assume it's up to date", e);
        return;
      }
    }

    HttpURLConnection urlConnection = (HttpURLConnection)jreDownloadURL.openConnection();

    //if there's an existing local java directory, set an If-Modified-Since header; a 304 response means it's up to date
    if (javaDestDir.exists()) {
      // HTTP dates use English day and month names in GMT, so the formatter is fixed to
      // Locale.ENGLISH and GMT whatever the machine's locale and time zone.
      SimpleDateFormat dateFormat = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss z", Locale.ENGLISH);
      dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
      log.info("Last modified date of "+javaDestDir.getCanonicalPath()+" is "+dateFormat.format(new Date(javaDestDir.lastModified())));

      // The directory's own modification time stands for the JRE's age, so touching the directory
      // after extraction makes the local copy look newer to the server.
      urlConnection.setRequestProperty("If-Modified-Since",dateFormat.format(new Date(javaDestDir.lastModified())));
    }
    else {
      // A first install has no date to send, so no header is set and the server sends the full
      // archive.
      IOUtils.ensureDirectoryIsReady(javaDestDir);
    }

    // Then, download the JRE overwriting any previous content
    try(ZipInputStream in = new ZipInputStream(urlConnection.getInputStream())) {
      // An error status makes getInputStream above throw an IOException before this check is
      // reached. A 304 keeps the local copy; any other successful answer replaces it.
      if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
        log.info("Local JRE at " + javaDestDir.getCanonicalPath() + " already exists and is up-to-date with download URL " + jreDownloadURL);
      } else {
        // First delete the old contents
        IOUtils.deleteRecursive(javaDestDir);

        // The old contents were deleted first, so files that are absent from the new archive do
        // not remain.
        log.info("Downloading JRE from "+jreDownloadURL+" to local directory "+javaDestDir.getCanonicalPath()+"...");
        new ZipExtractor().extractZip(in, javaDestDir, true);
        log.info("JRE Download finished");
      }
    }
  }

  // Stops a daemon and removes its service registration; with removeAdminApplication it also
  // deletes the jars, the executable and the admin tool copies. Stop and unregister failures are
  // logged and passed over. The exceptions are a cancel on macOS and a failed file delete, which
  // both abort. Every platform other than macOS takes the Windows branch, which does nothing when
  // the service executable is absent.
  private void removeDaemonAndAdminApplication(@Nullable RemoteDaemon existingDaemon, boolean removeAdminApplication, DebugTimer dt) throws InstallerAbortException {
    // First asks the daemon over RMI to shut down. Any Throwable, including one from a daemon that
    // is already gone, is logged as a warning.
    try {
      if (existingDaemon != null) {
        dt.markTime("Calling shutdown() on existing daemon");
        existingDaemon.shutdown();
      }
    } catch (Throwable e) {
      log.log(Level.WARNING, "Could not stop existing daemon before deleting; will proceed anyway");
    }

    File dir360WorksInternal = new File(getDaemonInstallDir(), "Internal");

    if (Platform.isMac()) {
      dt.markTime("Calling launchctl stop com.nortetix.TomcatDaemon");
      File tomcatDaemonPlist = new File("/Library/LaunchDaemons/com.nortetix.TomcatDaemon.plist");
      // Without the plist, nothing is registered with launchd, so stop and unload are skipped.
      if (tomcatDaemonPlist.exists()) {
        try {
          try {
            byte[] b = ProcessUtils.doShellCommand(new String[] { "/bin/launchctl", "stop", "com.nortetix.TomcatDaemon" }, null, null);
            log.info("Stopped launchctl; result: " + new String(b, StandardCharsets.UTF_8));
          }
          catch (ProcessExecutionException | IOException e) {
            //If there's an exception thrown from ProcessExecutionException, that means the service wasn't running correctly/all to begin with.  Log and continue trying to uninstall.
            log.info("Did not stop com.nortetix.TomcatDaemon; it is probably already stopped: " + e.getMessage());
          }

          dt.markTime("Calling launchctl unload com.nortetix.TomcatDaemon");
          try {
            byte[] b = ProcessUtils.doShellCommand(new String[] { "/bin/launchctl", "unload", tomcatDaemonPlist.getAbsolutePath() }, null, null);
            //convert result from bytes and log it
            log.info("Unloaded launchctl; result: " + new String(b, StandardCharsets.UTF_8));
          }
          catch (ProcessExecutionException | IOException e) {
            log.info("Did not unload " + tomcatDaemonPlist.getAbsolutePath() + "; it is probably already stopped: " + e.getMessage());
          }

          // The plist is deleted last, after unload has read it.
          if (!tomcatDaemonPlist.delete()) log.info("Launchctl plist at " + tomcatDaemonPlist + " could not be deleted.");
        }
        catch (CanceledException e) {
          throw new InstallerAbortException("User canceled installation while waiting for Tomcat daemon to stop and start", e);
        }
      }
    }
    else {
      //check for existing service and remove it
      dt.markTime("Calling NortetixTomcatDaemon.exe to delete service");
      // Looks for the executable that loadTomcatDaemon copied. Without it the service cannot be
      // deleted from here, so nothing is attempted.
      File daemonExe = new File(dir360WorksInternal, "NortetixTomcatDaemon.exe");
      if (daemonExe.exists()) {
        try {
          ProcessUtils.doShellCommand(new String[] { daemonExe.getAbsolutePath(), "//DS//360Works" }, null, dir360WorksInternal);
        }
        catch (Exception e) {
          log.log(Level.INFO, "The 360Works Windows service could not be removed by the installer: " + e.getMessage(), e);
        }
      }
    }

    // Files.deleteIfExists lets absent files pass, so this step works the same after a partial
    // install.
    if (removeAdminApplication) {
      dt.markTime("Removing admin application and NortetixTomcatDaemon files");
      try {
        Files.deleteIfExists(new File(dir360WorksInternal, "NortetixTomcatDaemon.jar").toPath());
        Files.deleteIfExists(new File(dir360WorksInternal, "NortetixTomcatDaemon.exe").toPath());
        Files.deleteIfExists(new File(dir360WorksInternal, "NortetixTomcatAdmin.jar").toPath());

        if (Platform.isMac()) {
          IOUtils.deleteRecursive(new File("/Applications/360Works Admin.app"));
          IOUtils.deleteRecursive(new File(getDaemonInstallDir(), "360Works Admin.app"));
        }
        else {
          IOUtils.deleteRecursive(new File(getDaemonInstallDir(), "360Works Admin.bat"));
        }
      }
      catch (IOException e) {
        throw new InstallerAbortException("Could not delete old 360Works Admin.app: " + e.getMessage(), e);
      }
    }
  }

  // Copies a classpath resource to a file; in debug mode three of the artifacts are read instead
  // from fixed relative paths in a development tree. If the destination is a directory, the
  // resource's last path element is appended, so ("/NortetixTomcatAdmin.jar", Internal) writes
  // Internal/NortetixTomcatAdmin.jar. Returns the file actually written.
  private File copyResourceNamed(String resource, File destination) throws IOException {
    InputStream input;
    if (debugMode && "/NortetixTomcatAdmin.jar".equals(resource))
      input = Files.newInputStream(Paths.get("../../NortetixTomcatAdmin_jar/NortetixTomcatAdmin.jar"));
    else if (debugMode && "/NortetixTomcatDaemon.jar".equals(resource))
      input = Files.newInputStream(Paths.get("../../NortetixTomcatDaemon_jar/NortetixTomcatDaemon.jar"));
    else if (debugMode && "/NortetixTomcatDaemon.exe".equals(resource))
      input = Files.newInputStream(Paths.get("../../../../../NortetixLib/NortetixTomcatDaemon/NortetixTomcatDaemon.exe"));
    else
      input = getClass().getResourceAsStream(resource);

    // An unknown resource fails here, before any destination file is created.
    if (input == null) throw new FileNotFoundException("Could not locate resource " + resource);
    if (destination.isDirectory()) {
      String filename = new File(resource).getName();
      destination = new File(destination, filename);
    }
    // Both streams are closed even when the copy fails. The buffer is 256*32 = 8192 bytes, and an
    // existing destination file is overwritten.
    try (InputStream in = input; FileOutputStream output = new FileOutputStream(destination)) {
      IOUtils.writeInputToOutput(in, output, 256*32);
    }
    return destination;
  }

  // Recursively changes the owner of a path on macOS and Linux, and does nothing on Windows. Any
  // failure becomes an unchecked RuntimeException, so when loadTomcatDaemon calls this after
  // starting the daemon, a failure ends that method without an InstallerAbortException.
  protected void chown(File whichFile, String newOwner) {
    if (Platform.isMac() || Platform.isLin()) {
      try {
        String args[] = { "chown", "-R", newOwner, whichFile.getAbsolutePath() };
        ProcessUtils.doShellCommand(args, null, null);
      }
      catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  // Character.isWhitespace covers spaces, tabs and line breaks but not the no-break space U+00A0,
  // so a name containing one passes this check. An empty name returns false.
  private boolean checkForWhitespace(String fileName){
    for(int i = 0; i < fileName.length(); i++){
      if(Character.isWhitespace(fileName.charAt(i))){
        return true;
      }
    }
    return false;
  }

  /*******************************************************************************************/

  // The members below remove apps from the newer ("Jakarta", Tomcat 11) daemon, and that daemon
  // with its folders after the last app; the Uninstaller (UninstallRun) calls them.

  /** Set by {@link #removeDaemonServiceAndAdminTool} when the daemon's service could not be removed. */
  boolean daemonServiceRemovalFailed;

  /** What {@link #removeJakartaDirectoriesAfterLastApp} did not remove. */
  static final class JakartaCleanup {
    /** The daemon still answered after it was told to shut down. */
    boolean serverStillRunning;
    /** Folders that should have gone but are still there. */
    final List<File> leftovers = new ArrayList<>();
    /** Folders kept because they hold other web apps; the applications folder comes first. */
    final List<File> keptDirectories = new ArrayList<>();
    /** The context names of those other web apps. */
    final List<String> otherWebapps = new ArrayList<>();
  }

  /**
   * An installer for an app that is already installed, used to remove it: there is no war file,
   * and the deployment info (null if unknown) comes from the installed copy.
   */
  protected WebAppInstaller(String contextName, @Nullable DeploymentInfo deploymentInfo, File dir360Works) {
    // Used for removal only; the context name is used wherever the deployment info gives nothing.
    // With no deployment info and contextName "Sales", versionInfo and originalAppName are both
    // "Sales". With info whose short name is "Sync", originalAppName is "Sync" while appName stays
    // "Sales". The directory is passed in, so the registry is not read.
    originalWarFile = null;
    installerDeploymentInfo = deploymentInfo;
    versionInfo = deploymentInfo == null ? contextName : deploymentInfo.getSummary();
    String shortName = deploymentInfo == null ? null : deploymentInfo.getShortName();
    originalAppName = shortName == null ? contextName : shortName;
    appName = hostingContextName = contextName;
    setDaemonInstallDir(dir360Works);
  }

  /** The 360Works directory: the platform's default, or on Windows the install location in the registry. */
  public static File default360WorksDir() {
    // Any IOException from the registry read is logged, and the platform default is returned
    // instead.
    if (Platform.isWin()) {
      try {
        return new File(WindowsRegistry.readRegistry(DaemonUtils.SERVICE_REGISTRY_LOCATION, "InstallLocation"));
      }
      catch (IOException e) {
        log.log(Level.WARNING, "did not find the install location in the registry", e);
      }
    }
    return DaemonUtils.getDefault360DirForPlatform();
  }

  /** The log file of the installers and the uninstaller, written anew on each run. */
  public static String installerLogPath() {
    // These are the same two paths that checkConfiguration opens with its FileHandler.
    return Platform.current == Platform.windows ? "C:\\Windows\\TEMP\\360installer_log.txt" : "/tmp/360installer_log.txt";
  }

  /**
   * Deletes {@code root} with everything in it, except the files and folders in {@code keep} and
   * the folders that hold them. Symbolic links are deleted, not followed.
   *
   * @return a message for each file or folder that could not be deleted; empty if all went
   */
  public static List<String> deleteTreeExcept(File root, Collection<File> keep) {
    // Keep entries are made absolute so that relative and absolute forms of the same path match
    // the absolute tree under root. The match is by File equality, so paths that still contain
    // ".." or go through a symbolic link do not match their targets.
    Set<File> kept = new HashSet<>();
    for (File file : keep) kept.add(file.getAbsoluteFile());
    List<String> failures = new ArrayList<>();
    deleteTreeExcept(root.getAbsoluteFile(), kept, failures);
    return failures;
  }

  /** Returns true if {@code file} is kept or holds something kept. */
  private static boolean deleteTreeExcept(File file, Set<File> kept, List<String> failures) {
    // A kept path is left alone and not descended into.
    if (kept.contains(file)) return true;
    boolean keptInside = false;
    // NOFOLLOW_LINKS makes a symbolic link to a folder count as a plain file, so the link itself
    // is deleted and its target is never entered.
    if (Files.isDirectory(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
      // listFiles returns null for a folder that cannot be read. The folder is then treated as
      // empty and its deletion is attempted; a failed delete is recorded.
      File[] children = file.listFiles();
      if (children != null) {
        for (File child : children) keptInside |= deleteTreeExcept(child, kept, failures);
      }
    }
    // Children are handled first, so a folder is deleted only after its contents. For root a
    // containing a/b/keep.war and a/c.txt, with keep.war kept, c.txt is deleted while b and a are
    // kept because they hold keep.war.
    if (!keptInside) {
      try {
        // A folder whose child could not be deleted is not empty and fails here too, so one stuck
        // file yields a message for itself and one for each folder above it.
        Files.deleteIfExists(file.toPath());
      }
      catch (IOException e) {
        log.warning("Could not delete " + file + ": " + e);
        failures.add("Could not delete " + file);
      }
    }
    return keptInside;
  }

  /** The Jakarta (Tomcat 10 and later) installations in the 360Works directory: its apache-tomcat-NN.* folders, by name. */
  public static List<File> jakartaTomcatHomes(File dir360Works) {
    // Matches apache-tomcat- followed by a two-digit number from 10 to 99 and then a dot:
    // apache-tomcat-12.x matches, while apache-tomcat-9.x and apache-tomcat-100.x do not.
    // listFiles returns null when the directory does not exist, which gives an empty list.
    File[] homes = dir360Works.listFiles((dir, name) -> name.matches("apache-tomcat-(1\\d|[2-9]\\d)\\..*"));
    List<File> result = new ArrayList<>(homes == null ? Collections.emptyList() : Arrays.asList(homes));
    // Files sort by path string, so apache-tomcat-10.10 comes before apache-tomcat-10.9.
    Collections.sort(result);
    return result;
  }

  /** The file that makes the OS start the Jakarta daemon, or null where services live elsewhere (the Windows registry). */
  public static @Nullable File jakartaServiceRegistrationFile(Platform platform) {
    switch (platform) {
      case mac:
        return new File("/Library/LaunchDaemons", JakartaDaemonAccess.MAC_LAUNCHD_LABEL + ".plist");
      case linux:
        return new File("/etc/systemd/system", JakartaDaemonAccess.LINUX_SERVICE_NAME + ".service");
      default:
        return null;
    }
  }

  /**
   * What the Jakarta daemon's installers put on this computer that is still there: its folders in
   * the 360Works directory, its service registration and its Admin tool.
   */
  public static List<File> findJakartaDaemonInstallFiles(Platform platform, File dir360Works, @Nullable File serviceRegistrationFile) {
    // Collects candidates in a fixed order and returns those that exist now. An empty result means
    // none of these paths exists.
    List<File> candidates = new ArrayList<>();
    candidates.add(new File(dir360Works, "JakartaInternal"));
    candidates.add(new File(dir360Works, "JakartaApplications"));
    candidates.addAll(jakartaTomcatHomes(dir360Works));
    if (serviceRegistrationFile != null) candidates.add(serviceRegistrationFile);
    candidates.addAll(daemonAndAdminFiles(platform, dir360Works, new File("/Applications")));
    List<File> found = new ArrayList<>();
    for (File file : candidates) {
      if (file.exists()) found.add(file);
    }
    return found;
  }

  /** The Jakarta daemon's Admin tool, which lies outside the daemon's folders (none on Linux). */
  public static List<File> daemonAndAdminFiles(Platform platform, File dir360Works, File macApplicationsDir) {
    // The macOS copy outside the install directory sits in macApplicationsDir, which the callers
    // in this class pass as /Applications. Linux and any other platform have no admin tool here.
    switch (platform) {
      case mac:
        return Arrays.asList(new File(macApplicationsDir, "360Works Jakarta Admin.app"), new File(dir360Works, "360Works Jakarta Admin.app"));
      case windows:
        return Collections.singletonList(new File(dir360Works, "360Works Jakarta Admin.bat"));
      default:
        return Collections.emptyList();
    }
  }

  /**
   * Shuts the Jakarta daemon down, removes its service and deletes its Admin tool. A service that
   * cannot be removed sets {@link #daemonServiceRemovalFailed}.
   *
   * @throws InstallerAbortException if the Admin tool could not be deleted
   */
  void removeDaemonServiceAndAdminTool(@Nullable RemoteDaemon daemon, DebugTimer dt) throws InstallerAbortException {
    // Shutdown failures of any kind are logged and ignored, so service removal goes ahead even for
    // a daemon that no longer answers.
    try {
      if (daemon != null) {
        dt.markTime("Calling shutdown() on the Jakarta daemon");
        daemon.shutdown();
      }
    }
    catch (Throwable e) {
      log.log(Level.WARNING, "Could not stop the Jakarta daemon before removing it; will proceed anyway", e);
    }

    dt.markTime("Removing the Jakarta daemon's service");
    File registration = jakartaServiceRegistrationFile(Platform.current);
    if (Platform.isWin()) {
      File daemonExe = new File(new File(getDaemonInstallDir(), "JakartaInternal"), "NortetixTomcatDaemon.exe");
      if (daemonExe.exists()) {
        runServiceCommand(daemonExe.getAbsolutePath(), "//SS//" + JakartaDaemonAccess.WINDOWS_SERVICE_NAME);
        // The stop result is not checked. Only the delete result sets the flag, which becomes true
        // when the delete failed.
        daemonServiceRemovalFailed = !runServiceCommand(daemonExe.getAbsolutePath(), "//DS//" + JakartaDaemonAccess.WINDOWS_SERVICE_NAME);
      }
    }
    else if (registration != null && registration.exists()) {
      // Without a registration file there is no service to remove, so nothing runs and the flag
      // keeps its earlier value.
      if (Platform.isMac()) {
        runServiceCommand("/bin/launchctl", "stop", JakartaDaemonAccess.MAC_LAUNCHD_LABEL);
        runServiceCommand("/bin/launchctl", "unload", registration.getAbsolutePath());
      }
      else {
        // disable --now stops the unit and removes it from startup in a single call.
        runServiceCommand("systemctl", "disable", "--now", JakartaDaemonAccess.LINUX_SERVICE_NAME);
      }
      // A false from delete counts as a failure only when the file is still there, so a file that
      // disappeared in between does not set the flag.
      if (!registration.delete() && registration.exists()) {
        log.warning("The Jakarta daemon's service file " + registration + " could not be deleted");
        daemonServiceRemovalFailed = true;
      }
      else if (Platform.isLin()) {
        // After the unit file is deleted, systemd is told to reload its units; the result of that
        // is only logged.
        runServiceCommand("systemctl", "daemon-reload");
      }
    }

    dt.markTime("Removing the Jakarta Admin tool");
    List<String> failures = new ArrayList<>();
    // Each admin path is deleted whole, with nothing kept. Failures from all paths are gathered
    // before the single abort, so one failure does not stop the others from being tried.
    for (File file : daemonAndAdminFiles(Platform.current, getDaemonInstallDir(), new File("/Applications"))) {
      failures.addAll(deleteTreeExcept(file, Collections.emptyList()));
    }
    if (!failures.isEmpty()) {
      throw new InstallerAbortException("Could not delete the 360Works Jakarta Admin tool: " + failures);
    }
  }

  /** Runs a service command; returns false, logging why, if it failed. */
  private static boolean runServiceCommand(String... command) {
    // Any exception is logged at INFO and reported as false; each caller decides whether that
    // matters.
    try {
      ProcessUtils.doShellCommand(command, null, null);
      log.info("Ran " + String.join(" ", command));
      return true;
    }
    catch (Exception e) {
      log.log(Level.INFO, "Command failed: " + String.join(" ", command) + ": " + e);
      return false;
    }
  }

  /**
   * Deletes the Jakarta daemon's folders (JakartaInternal, JakartaApplications and its Tomcat
   * installations) once its last app is gone. Web apps in JakartaApplications/webapps that were
   * not installed by us are kept, and with them the folders that hold them; Tomcat's own apps and
   * what is left of the apps just removed ({@code removedNames}) go.
   */
  JakartaCleanup removeJakartaDirectoriesAfterLastApp(InstallerCallback callback, List<String> removedNames) {
    // First waits up to 10 seconds for the daemon to stop answering, then lists the other apps in
    // JakartaApplications/webapps, then deletes the three kinds of folders while keeping those
    // apps. The result reports a daemon that still answers, the folders kept for other apps, and
    // any folders that could not be deleted.
    JakartaCleanup cleanup = new JakartaCleanup();
    updateStatus("Removing the web application server's folders...", callback);
    // Deletion goes ahead even if the daemon still answers; the flag only reports it.
    cleanup.serverStillRunning = jakartaDaemonStillAnswers(10000);

    File applications = new File(getDaemonInstallDir(), "JakartaApplications");
    File webapps = new File(applications, "webapps");
    List<File> otherWebappFiles = new ArrayList<>();
    // Names are sorted so that otherWebapps comes out in a stable order. A webapps folder that
    // does not exist gives null, and so no other apps.
    String[] names = webapps.list();
    if (names != null) {
      Arrays.sort(names);
      for (String name : names) {
        // A war and its unpacked folder share one context: crm.war and crm both give "crm", which
        // is added to otherWebapps once while both entries are kept.
        String context = name.endsWith(".war") ? name.substring(0, name.length() - ".war".length()) : name;
        // Hidden entries, Tomcat's built-in apps and the apps just removed are not kept, and they
        // are deleted along with the folder.
        if (name.startsWith(".") || AppDiscovery.BUILT_IN_APPS.contains(context) || removedNames.contains(context)) continue;
        otherWebappFiles.add(new File(webapps, name));
        if (!cleanup.otherWebapps.contains(context)) cleanup.otherWebapps.add(context);
      }
    }

    // JakartaApplications is added first, so it is the first entry in keptDirectories. The Tomcat
    // homes follow in name order.
    List<File> dirs = new ArrayList<>();
    dirs.add(applications);
    dirs.add(new File(getDaemonInstallDir(), "JakartaInternal"));
    dirs.addAll(jakartaTomcatHomes(getDaemonInstallDir()));
    for (File dir : dirs) {
      if (!dir.exists()) continue;
      // The same keep list is used for every folder. Only JakartaApplications holds those files,
      // so the other folders are deleted whole.
      List<String> failures = deleteTreeExcept(dir, otherWebappFiles);
      if (!failures.isEmpty()) log.warning("Could not completely delete " + dir + ": " + failures);
      // Comparing by identity works because applications is the very object added to dirs. When
      // other apps are present, the folder counts as kept rather than as a leftover, even if some
      // of its other contents could not be deleted.
      if (dir == applications && !otherWebappFiles.isEmpty()) {
        log.info("Kept " + dir + " for the other web apps " + cleanup.otherWebapps);
        cleanup.keptDirectories.add(dir);
      }
      else if (dir.exists()) {
        // Any folder that still exists after deletion is a leftover, except a JakartaApplications
        // folder kept for other apps.
        cleanup.leftovers.add(dir);
      }
    }
    return cleanup;
  }

  /** Whether the Jakarta daemon still answers on its RMI port after waiting up to {@code timeoutMillis} for it to stop. */
  private boolean jakartaDaemonStillAnswers(long timeoutMillis) {
    // Polls every half second until no running daemon is found or the timeout passes; 10000 ms
    // gives about 20 checks. An interrupt sets the thread's interrupt flag again and counts as
    // still running.
    JakartaDaemonAccess access = new JakartaDaemonAccess(Platform.current, getDaemonInstallDir());
    long giveUpAt = System.currentTimeMillis() + timeoutMillis;
    while (true) {
      if (access.findRunningDaemon() == null) {
        return false;
      }
      if (System.currentTimeMillis() >= giveUpAt) {
        log.warning("The Jakarta daemon still answers on RMI port 43734 after it was told to shut down");
        return true;
      }
      try {
        Thread.sleep(500);
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return true;
      }
    }
  }

  /*******************************************************************************************/

  private class StatusUpdateThread extends Thread {
    private final InstallerCallback callback;

    /**
     * Runs as a daemon thread, so a poller that is never interrupted does not keep the JVM alive
     * after the installer finishes.
     */
    public StatusUpdateThread(InstallerCallback callback) {
      super("Status update thread");
      this.callback = callback;
      setDaemon(true);
    }

    @Override
    public void run() {
      // Polls the daemon's currentStatus every 100 ms and forwards it through updateStatus, which
      // drops repeats and nulls. The loop ends only when an InterruptedException comes out of
      // Thread.sleep.
      try {
        int failCount = 0;
        while (true) {
          try {
            // Reads cachedDaemon, which loadTomcatDaemon has to set before the thread starts; a
            // null here would throw a NullPointerException out of run.
            updateStatus(cachedDaemon.getInfo().currentStatus, callback);
          }
          catch (RemoteException e) {
            log.log(Level.WARNING, "Unable to update status from daemon", e);
            failCount++;
            // Failures are counted, and the SEVERE entry is written once, when the count reaches
            // exactly 100.
            if (failCount == 100) {
              log.log(Level.SEVERE, "StatusUpdateThread failCount is " + failCount + "; exiting update");
            }
          }
          //noinspection BusyWait
          Thread.sleep(100);
        }
      }
      catch (InterruptedException e) { }
    }
  }
}
