/*
 * Runs a long-lived RMI server, reachable only over loopback, that manages a private Tomcat
 * instance. It finds or downloads a Tomcat install, lays out a separate base directory under
 * Applications, and runs Tomcat as a child process. It deploys, starts, stops and undeploys web
 * applications through the Tomcat manager's text interface, and edits Apache or IIS configuration
 * so URL paths are forwarded to Tomcat. main calls startService, which builds the daemon and calls
 * run: run binds RMI, initialises while holding clientLock, then sets hasFinishedInit and waits on
 * loopLock until doShutdown. Remote calls first block in waitForInitToFinish, and most then
 * serialise their Tomcat and config work through clientLock. The manager password must be loaded
 * by readPassword before any manager URL is used.
 */
package com.nortetix.servlet.admin;

import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.exception.UserCanceledException;
import com.nortetix.fm.FMDirectoryUtils;
import com.nortetix.infrastructure.ClassUtils;
import com.nortetix.infrastructure.LogUtils;
import com.nortetix.infrastructure.Platform;
import com.nortetix.io.HttpClientUtils;
import com.nortetix.io.IOUtils;
import com.nortetix.io.ProcessExecutionException;
import com.nortetix.io.ProcessUtils;
import com.nortetix.io.StreamReaderThread;
import com.nortetix.net.LocalhostLookup;
import com.nortetix.shared.DebugTimer;
import com.nortetix.tomcat.TomcatStoppedException;
import com.nortetix.windows.NoSuchRegistryEntryException;
import com.nortetix.windows.WindowsRegistry;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * The remote object that RMI clients call. The constructor exports it on an anonymous port through
 * the LOOPBACK factory, and setupRmi binds it in a registry, so each RemoteDaemon method runs on
 * an RMI worker thread while run() keeps the main thread parked.
 */
public class Daemon extends UnicastRemoteObject implements RemoteDaemon {
    private static final Logger log = Logger.getLogger(Daemon.class.getName());

    /**
     * Tomcat's HTTP connector port. It is written into server.xml and used by every manager URL,
     * by the direct-connect test in testWebApp, by the HTTP ProxyPass lines and by the IIS rewrite
     * target, so all of these must change together.
     */
    private static final int TOMCAT_HTTP_PORT = 42424;
    /**
     * AJP connector port. It is substituted into server.xml and referenced by the Apache ajp
     * ProxyPass lines and by the mod_jk and ISAPI worker definitions.
     */
    private static final int TOMCAT_AJP_PORT = 42423;
    /**
     * Tomcat's shutdown port, substituted into server.xml; the "catalina stop" call in stopTomcat
     * reaches Tomcat through it.
     */
    private static final int TOMCAT_STOP_PORT = 44005;
    /** The registry and the daemon itself listen on the loopback interface alone. */
    static final RMIServerSocketFactory LOOPBACK = port -> new ServerSocket(port, 50, InetAddress.getLoopbackAddress());

    /**
     * Name of the directory under dir360Works that serves as CATALINA_BASE: conf, bin, webapps,
     * logs, temp and work are created there by setupApplicationsDirectory.
     */
    private static final String APP_DIR_NAME = "Applications";
    /**
     * Name of the directory under dir360Works that holds the IIS redirector DLL and its properties
     * files.
     */
    private static final String INTERNAL_DIR_NAME = "Internal";


    /**
     * Used only to split appcmd output into lines in _parseIIS_siteListing, so that parse relies
     * on the tool emitting the platform's own line separator.
     */
    private static final String CR = System.lineSeparator();
    private static final String WINDIR = System.getenv("WINDIR"); // Used to find the IIS command-line tools

    private static final String DEFAULT_SITE_NAME = "Default Web Site";
    /**
     * Script behind every IIS6 filter command; it is used only when isWin7Kernel is false.
     */
    private static final String ADSUTIL_PATH = "C:\\Inetpub\\AdminScripts\\adsutil.vbs";
    /**
     * Serves both as the IIS virtual directory name and as the ISAPI filter name;
     * doesIsapiFilterExist searches command output for this text.
     */
    private static final String VDIR_NAME = "360proxy";

    /**
     * Candidate Apache config files. getWebConfigs keeps each one that exists, in this order, and
     * writeModProxy writes a separate proxy section into each kept file.
     */
    private static final File[] apacheConfigLocations = {
            new File("/Library/FileMaker Server/HTTPServer/conf/httpd.conf"),
            new File("/etc/httpd/httpd.conf"),
            new File("/etc/apache2/httpd.conf"),
            new File("/Library/FileMaker Server/Admin/admin-helper/WEB-INF/conf/fmi.backup.httpd.conf"),
            new File("/Library/FileMaker Server/Admin/admin-helper/WEB-INF/conf/fmi.backup.httpd_server_app.conf"),
            new File("/Library/Server/Web/Config/apache2/httpd_server_app.conf")
    };

    /**
     * Reported to clients through DaemonInfo and written in log lines; nothing else reads it.
     */
    private static final BigDecimal version = new BigDecimal("2.624");
    /**
     * Minimum marker number that a bin/setenv file must carry to be kept. isConfFileObsolete
     * treats a file marked 9 as obsolete and one marked 10 or higher as current.
     */
    private static final int confVersion = 10;
    /**
     * Apache handling is chosen on Mac and IIS handling everywhere else; this flag drives
     * getWebConfigs, parseWebServerConfig, writeModProxy and installWar's stop-before-deploy step.
     */
    private static final boolean isApache = Platform.isMac();

    /**
     * True on any non-Mac system whose os.version does not start with "5.". For example "6.1"
     * selects the appcmd-based IIS7 commands, while "5.2" selects the adsutil and iis*.vbs scripts
     * for IIS6.
     */
    private static final boolean isWin7Kernel = !Platform.isMac() && !System.getProperty("os.version").startsWith("5.");

    /**
     * CATALINA_BASE for the managed Tomcat; it is final and fixed at construction as
     * dir360Works/Applications.
     */
    private final File applicationsDir;
    /**
     * Reset to null and then set again by every scanTomcatDirs call; setTomcatEnvVars and
     * setupApplicationsDirectory read it, so a scan must have succeeded before Tomcat is started
     * or stopped.
     */
    private File apacheTomcatDir;  /* the directory used as CATALINA_HOME */
    /**
     * Assigned lazily by parseWebServerConfig and do_ISAPI_stuff before the IIS helpers build DLL
     * paths from it, so those helpers must run after one of them.
     */
    private File internalDir;
    private File logDir;
    /**
     * Set once in run(), either from the first started IIS7 site or the default name; the IIS7
     * appcmd calls address this site.
     */
    private String IIS_site_name;

    /**
     * Tomcat's own apps: they are excluded from DeploymentInfo loading, from testing and from the
     * count of remaining user apps.
     */
    private final List<String> builtInApps = Arrays.asList("manager", "host-manager");
    
    private final File dir360Works;
    
    /**
     * Guards keepLooping and exitJvm; run() waits on it and doShutdown notifies it.
     */
    private final Object loopLock = new Object();
    /**
     * Guards hasFinishedInit and runningTomcat, and serialises Tomcat start and stop, scans and
     * config edits between RMI threads and the init thread; waitForInitToFinish waits on it.
     */
    private final Object clientLock = new Object();
    /**
     * Guards only currentStatus, so getInfo can report progress while another thread holds
     * clientLock for a long operation.
     */
    private final Object statusLock = new Object();
    private String currentStatus;
    
    /**
     * One shared instance: getInfo refreshes its currentStatus and returns it, and run() fills the
     * fixed fields and startupError.
     */
    private final DaemonInfo daemonInfo = new DaemonInfo();
    /**
     * Replaced with a new map by each scanApplications call; callers that hold an older reference
     * keep the previous snapshot.
     */
    private Map<String,AppInfo> applications = new HashMap<String,AppInfo>();
    private boolean keepLooping = true;


    /**
     * Set from the "debug" argument; it makes startTomcat launch with "jpda start" instead of
     * "run".
     */
    private final boolean jpdaDebug;
    /**
     * The Tomcat child process. startTomcat sets it and a watcher thread clears it when the
     * process exits; both do so under clientLock.
     */
    private Process runningTomcat;
    private String javaHome;
    /**
     * Static handle that stopService uses, so startService must have constructed the daemon first.
     */
    private static Daemon daemon;
    /**
     * Once true, readPassword does nothing; the shown code never resets it, so the Authenticator
     * installed the first time stays for the life of the JVM.
     */
    private boolean didReadPassword = false;
    /**
     * Turned true in run()'s finally block even when init fails, which releases every caller
     * blocked in waitForInitToFinish.
     */
    private boolean hasFinishedInit = false;
    /**
     * Written by doShutdown under loopLock and read by run() after the wait loop to decide whether
     * to call System.exit.
     */
    private boolean exitJvm;
    
    // <editor-fold defaultstate="collapsed" desc="Service management">

    public static void main(String[] args) throws RemoteException {
        // Delegates to startService, so this call blocks until the daemon is shut down.
        startService(args);
    }

    /**
     * Builds the daemon and runs it on the calling thread; the call returns only after run()
     * leaves its wait loop, or never when the shutdown path calls System.exit.
     */
    public static void startService(String[] args) throws RemoteException {
        log.info(LogUtils.getSystemInfo(false, true, true));
        log.info(ClassUtils.dumpAllClassPaths(Daemon.class.getClassLoader()));
        
        //Get stack traces of exceptions that occur on a foreign VM
        java.util.logging.Logger.getLogger("sun.rmi.server.call").setLevel(java.util.logging.Level.FINE);
        
        List<String> argList = Arrays.asList(args);
        
        log.info("startService() was called with params: " + argList);
        
        // Any argument equal to "debug" turns on JPDA mode for the Tomcat launch; all other
        // arguments are only logged.
        boolean debug = argList.contains("debug");
        daemon = new Daemon(debug);
        daemon.run();
    }
    
    /**
     * Requests shutdown with exitJvm false: run() stops Tomcat and returns without calling
     * System.exit. The static daemon must already exist, so startService has to run first.
     */
    public static void stopService(String[] args) {
        log.info("stopService() was called with params: " + Arrays.asList(args));
        daemon.doShutdown(false);
    }
    
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Constructors & initialization">
    
    Daemon() throws RemoteException {
        // Package-visible no-argument constructor; it starts Tomcat normally rather than in JPDA
        // mode.
        this(false);
    }
    
    /**
     * Exports this object on an anonymous port with the default client socket factory and the
     * loopback server factory. On Mac it uses the platform default install directory. Elsewhere it
     * reads InstallLocation from the registry, falls back to the default when the entry is
     * missing, and fails construction with RemoteException on any other registry read error.
     */
    private Daemon(boolean jpdaDebug) throws RemoteException {
        super(0, null, LOOPBACK);
        this.jpdaDebug = jpdaDebug;
        
        File resolvedDir;
        if (Platform.isMac()) {
            resolvedDir = DaemonUtils.getDefault360DirForPlatform();
        }
        else {
            try {
                // Detect the install location from the Registry.
                String location = WindowsRegistry.readRegistry(DaemonUtils.SERVICE_REGISTRY_LOCATION, "InstallLocation");
                log.info("Install location: " + location);
                resolvedDir = new File(location);
            }
            catch (NoSuchRegistryEntryException e) {
                log.log(Level.WARNING, "did not find the install location in the registry", e);
                resolvedDir = DaemonUtils.getDefault360DirForPlatform();
            } catch (IOException io) {
                log.log(Level.SEVERE, "Could not read install location from registry", io);
                throw new RemoteException("Could not read install location from registry", io);
            }
        }
        
        // Fixing dir360Works and applicationsDir here lets every later path be derived from them;
        // setDir360Works cannot change them because they are final.
        dir360Works = resolvedDir;
        applicationsDir = new File(dir360Works, APP_DIR_NAME);
    }
    
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Running">

    private void run() {

        // The timer covers only the init section; it is closed before the main thread starts
        // waiting.
        try (DebugTimer dt = new DebugTimer("Starting Daemon.run()")) {
            // If startup fails, the daemon keeps running so that it can still
            // answer inbound connections, particularly to query the installation status.
            try {
                // A failed IIS7 lookup falls back to the default site name, so IIS7 commands then
                // target that site.
                IIS_site_name = isWin7Kernel? activeIIS7_SiteName() : DEFAULT_SITE_NAME;
            } catch(ApplicationException exc) {
                log.log(Level.SEVERE, "Could not determine iis7 active site name, falling back to default_site_name", exc);
                IIS_site_name = DEFAULT_SITE_NAME;
            }

            log.info("360Works Tomcat Daemon version " + version + " is starting...");

            daemonInfo.version = version;
            daemonInfo.tomcatPort = TOMCAT_HTTP_PORT;
            daemonInfo.dir360Works = dir360Works;

            try {
                // The daemon's address is optional in DaemonInfo; failure is only logged and the
                // field keeps whatever value DaemonInfo starts with.
                daemonInfo.daemonAddress = InetAddress.getLocalHost();
            } catch (UnknownHostException e) {
                log.log(Level.WARNING, "Could not set daemonAddress", e);
            }

            if (Platform.isMac()) {
                dt.markTime("Set up signal handlers");
                // On Macs, shut down cleanly when SIGTERM or SIGINT is received.
                try {
                    // Both signals call doShutdown(true), which wakes the wait loop below; run()
                    // then stops Tomcat and calls System.exit.
                    SignalHandler signalHandler = new SignalHandler() {
                        @Override
                        public void handle(Signal sig) {
                            log.info(sig.getName() + " received");
                            doShutdown(true);
                        }
                    };

                    Signal.handle(new Signal("TERM"), signalHandler);
                    Signal.handle(new Signal("INT"), signalHandler);
                } catch (Exception e) {
                    log.log(Level.SEVERE, "Exception occurred while setting up signal handlers; OS Name is " + System.getProperty("os.name"), e);
                }
            }

            dt.markTime("Setup RMI");
            // RMI is bound before Tomcat work starts, so clients can connect and call getInfo at
            // once; other remote methods block in waitForInitToFinish until the finally block
            // below.
            setupRmi();
            // Init holds clientLock throughout, so RMI threads cannot start or stop Tomcat, or
            // scan, while the base directory is being prepared.
            synchronized (clientLock) {
                try {
                    // Must come first: it sets apacheTomcatDir, which stopTomcat's env vars,
                    // setupApplicationsDirectory and startTomcat all read.
                    scanTomcatDirs();
                    log.info("Pre-emptively stopping Tomcat on daemon launch");
                    // Stops any Tomcat still running from this base directory from an earlier run;
                    // stopTomcat's pid search matches on the base path, so even a process this
                    // daemon did not start is found.
                    stopTomcat(applicationsDir, dt);

                    log.info("Starting Tomcat on daemon launch");
                    try {
                        dt.markTime("Setup applications directory");
                        // Rewrites conf and bin from the Tomcat install and resource templates,
                        // and loads the manager password, before Tomcat is launched with them.
                        setupApplicationsDirectory(applicationsDir, apacheTomcatDir, dt);
                    } catch (IOException e) {
                        throw new ApplicationException("Applications directory could not be configured: " + e.toString(), e);
                    }

                    log.info("Starting Tomcat on daemon launch");
                    dt.markTime("Starting tomcat");
                    startTomcat(applicationsDir, dt);

                    dt.markTime("Scanning applications");
                    // Scans without testing so the application map is filled before clients ask
                    // for it.
                    scanApplications(false, null, dt);
                } catch (Throwable t) {
                    log.log(Level.SEVERE, "Tomcat could not be started. The daemon will continue running to respond to status messages, but no applications will execute.", t);
                    daemonInfo.startupError = t;
                }
                finally {
                    // Set and notified even after a failure; without notifyAll, threads parked in
                    // waitForInitToFinish would never wake.
                    hasFinishedInit = true;
                    clientLock.notifyAll();
                    log.info("Init has finished");
                }
            }
        }
        
        // Begin looping, waiting to receive calls from RemoteDaemon.
        // The loop ends when a shutdown is requested.
        log.info("Startup finished; going into waiting mode");
        try {
            // The while loop tolerates spurious wakeups; only doShutdown clearing keepLooping ends
            // the wait.
            synchronized (loopLock) {
                while (keepLooping) {
                    loopLock.wait();
                }
            }
        }
        catch (InterruptedException e) {
            log.log(Level.WARNING, "Daemon thread was interrupted; exiting", e);
        }
        
        try (DebugTimer dt = new DebugTimer("Exiting daemon")) {
            log.info("Loop ended; exiting...");
            // Tomcat is stopped before any exit so the child process does not outlive the daemon.
            stopTomcat(applicationsDir, dt);
            
            boolean exitJvm;
            
            // exitJvm is read under loopLock because doShutdown writes it from another thread.
            synchronized (loopLock) {
                loopLock.notifyAll();
                exitJvm = this.exitJvm;
            }
            log.info("Exiting process");
            if (exitJvm) {
                System.exit(0);
            }
        }
    }
    
        
    /**
     * Reads the manager's text list, one application per line, and rebuilds applications from it.
     * Each line is split on ':' into path, status, session count and directory name: for example
     * "/testing4:running:0:testing4" gives name "testing4", status running, 0 sessions and path
     * "testing4". When testEachApp is true, or the name equals individualTestApp, non-built-in
     * apps that are not stopped are probed through testWebApp.
     */
    private void scanApplications(boolean testEachApp, @Nullable String individualTestApp, DebugTimer dt) throws ApplicationException, TomcatStoppedException {
        log.info("Scanning application list...");

        // Each line is like this:
        // /testing4:running:0:testing4
        scanTomcatDirs();
        
        // Makes sure the default Authenticator holds the manager credentials before the manager
        // URL is opened.
        readPassword(dt);
        
        try {
            URL url = new URL("http://localhost:"+TOMCAT_HTTP_PORT + "/manager/text/list");
            URLConnection connection = url.openConnection();
            
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            try {
                // The manager's first line is a header, not an application entry, so it is read
                // and only logged.
                String header = reader.readLine();
                log.fine("Header: " + header);

                List<AppInfo> result = new LinkedList<AppInfo>();

                File webappsDir = new File(applicationsDir, "webapps");
                String eachLine;
                while ((eachLine = reader.readLine()) != null) {
                    String[] pieces = eachLine.split(":");
                    AppInfo appInfo = new AppInfo();
                    // substring(1) strips the leading '/' of the context path, so "/testing4"
                    // becomes "testing4".
                    appInfo.name = pieces[0].substring(1);
                    try {
                        // An unknown status is logged and the app keeps whatever status AppInfo
                        // starts with; the line is still added.
                        appInfo.status = AppInfo.Status.valueOf(pieces[1]);
                    }
                    catch (IllegalArgumentException e) {
                        log.log(Level.SEVERE, "Unexpected status (" + pieces[1] + ")");
                    }
                    appInfo.sessionCount = Integer.parseInt(pieces[2]);
                    appInfo.applicationPath = pieces[3];
                    
                    // Exclude the manager and host-manager apps.
                    if (!builtInApps.contains(appInfo.name)) {
                        // Looks up deployment.properties in the app's exploded WEB-INF/classes
                        // through a throwaway class loader; try-with-resources closes the loader,
                        // and any failure only leaves deploymentInfo unset.
                        File contextDir = new File(webappsDir, appInfo.applicationPath);
                        File classDir = new File(contextDir, "WEB-INF/classes");
                        
                        try (URLClassLoader cl = new URLClassLoader(new URL[] { classDir.toURI().toURL() })) {
                            InputStream stream = cl.getResourceAsStream("deployment.properties");
                            if (stream != null) {
                                appInfo.deploymentInfo = new DeploymentInfo(stream);
                            }
                            else {
                                log.info("Could not find deployment.properties in class directory " + classDir);
                            }
                        }
                        catch (Throwable t) {
                            log.log(Level.WARNING, "Could not retrieve DeploymentInfo", t);
                        }
                    }
                    
                    result.add(appInfo);
                }

                log.info("All Tomcat applications: " + result);
                // The map is replaced before testing, so a concurrent reader sees an empty or
                // partly filled map until the loop below finishes.
                applications = new HashMap<String,AppInfo>(result.size());

                if (result.size() > 0) {
                    AppInfo currentApp = null;
                    try {
                        boolean didTestWithNoApp = false;
                        for (AppInfo info : result) {
                            // Only test if we were asked to test apps in general, or if we are told explicitly to test this particular one
                            if ((testEachApp || info.name.equals(individualTestApp)) && !builtInApps.contains(info.name) && info.status != AppInfo.Status.stopped) {
                                // The first app to be tested triggers one extra testWebApp(null)
                                // call, which probes the web server root without any app path.
                                if (!didTestWithNoApp) {
                                    // Empty string -> check and see if the web server is running even though no apps are installed
                                    setStatus("Testing installation...");
                                    testWebApp(null);
                                    didTestWithNoApp = true;
                                }
                                
                                currentApp = info;
                                testWebApp(info);
                            }
                            // Each app is put into the map whether or not it was tested.
                            applications.put(info.name,info);
                        }
                    }
                    catch (InterruptedException e) {
                        String appName = (currentApp == null? "<none>" : currentApp.name);
                        log.info("Interrupted while testing application " + appName + "; will skip tests");
                        testEachApp = false;
                    }
                }

            }
            finally {
                reader.close();
            }
        }
        catch (ConnectException e) {
            throw new TomcatStoppedException("Tomcat is not running");
        }
        catch (IOException e) {
            throw new ApplicationException("Could not scan list of applications: " + e, e);
        }
    }

    /**
     * Accepts and ignores the argument; dir360Works is final and fixed at construction.
     */
    @Override
    public void setDir360Works(File dir360Works) throws RemoteException {
    }

    /**
     * Installs or replaces a WAR. It reads the web server configs, stops IIS if it is running,
     * stops or undeploys the old version, and PUTs the WAR to the manager with update=true. It
     * then writes proxy settings, rescans, and restarts the web server when the app is not
     * reachable through it. The returned AppInfo carries any forwarding exception. byteLength must
     * equal the stream's length because the upload uses fixed-length streaming.
     */
    @Override
    public AppInfo installWar(final String applicationName, URL warFileLocation, int byteLength, Map<String,String> redirects) throws RemoteException, ApplicationException, TomcatStoppedException {
        log.info("installWar called with daemon version " + version + " for application " + applicationName + " from URL " + warFileLocation);

        waitForInitToFinish();

        try (DebugTimer dt = new DebugTimer("installWar() called from RMI client")) {
            // Built outside clientLock; for Apache the list holds only the candidate config files
            // that exist right now.
            List<WebConfig> webConfigs = getWebConfigs();

            log.info("Waiting for clientLock to become available...");
            boolean didStopWebServer = false;
            synchronized (clientLock) {
                scanTomcatDirs();

                try {
                    // Fills isAppMapped and the proxy-module flags on each WebConfig;
                    // writeModProxy and do_ISAPI_stuff read them later.
                    for (WebConfig webConfig : webConfigs) {
                        parseWebServerConfig(webConfig, applicationName);
                    }
                    
                    // If we have to stop and start the web server, do it before we start shutting down Tomcat.
                    if (!isApache && testWebApp(null)) {
                        stopWebServer();
                        didStopWebServer = true;
                    }
                } catch (Exception e) {
                    log.log(Level.SEVERE, "Unexpected error occurred while scanning web server configurations. Proceeding anyway, so that we can run in direct 42424 mode.", e);
                }

                readPassword(dt);

                // Stopping first frees the running context; if the manager refuses, the app is
                // fully undeployed with permanentlyRemove false, which keeps shared forwarding
                // settings in place.
                try {
                    stopApplication(applicationName);
                } catch (ApplicationException e) {
                    log.log(Level.WARNING, "Could not stop application; will completely remove it instead", e);
                    _undeployApplication(webConfigs, applicationName, false, redirects, dt);
                }
            }

            try {
                setStatus("Installing application " + applicationName);
                TomcatForwardingException tomcatException = null; // held until the web server configuration is done

                try {
                    // Upload the WAR file.
                    String deployString = "http://localhost:" + TOMCAT_HTTP_PORT + "/manager/text/deploy?update=true&path=/" + applicationName;
                    
                    try {
                        InputStream in = warFileLocation.openStream();
                        URL deployUrl = new URL(deployString);
                        HttpURLConnection connection = (HttpURLConnection)deployUrl.openConnection();
                        connection.setRequestMethod("PUT");
                        // Fixed-length mode sends byteLength bytes without buffering the whole
                        // WAR; HttpURLConnection raises IOException if the bytes written do not
                        // match this count.
                        connection.setFixedLengthStreamingMode(byteLength);
                        connection.setDoOutput(true);
                        connection.setDoInput(true);
                        // Allows the manager up to 120 seconds to deploy and answer before the
                        // read times out.
                        connection.setReadTimeout(1000 * 120);
                        
                        log.info("Uploading application .war file to " + deployUrl);

                        OutputStream out = connection.getOutputStream();
                        try {
                            long bytesWritten = IOUtils.writeInputToOutput(in, out, 8192);
                            
                            log.info("Uploaded application to Tomcat; byte length " + bytesWritten);
                        }
                        catch (IOException e) {
                            IOException ioe = new IOException("Error while trying to write invoke URL " + deployUrl + "; " + e.toString());
                            log.log(Level.WARNING, ioe.getMessage(), ioe);
                            throw ioe;
                        }
                        finally {
                            // Both streams are closed even when copying fails; closing the output
                            // completes the fixed-length request.
                            in.close();
                            out.close();
                        }

                        log.info("Reading upload result from " + deployUrl);
                        try {
                            InputStream result = connection.getInputStream();
                            try {
                                String uploadResult = IOUtils.inputStreamAsString(result);
                                log.info("uploadResult: " + uploadResult);

                                // Success is taken only from "OK" appearing in the manager's reply
                                // body.
                                if (!uploadResult.contains("OK")) {
                                    throw new ApplicationException("Unable to install " + applicationName + ": " + uploadResult);
                                }
                            }
                            finally {
                                result.close();
                            }
                        }
                        catch (IOException e) {
                            // When the manager answers with an HTTP error, getInputStream throws
                            // and the reason is in the error stream; a null error stream means no
                            // response body was available.
                            InputStream errorStream = connection.getErrorStream();

                            if (errorStream == null) {
                                String message = "Unable to install " + applicationName + ": " + e.toString();
                                log.log(Level.WARNING, message, e);
                                throw new ApplicationException(message);
                            }
                            else {
                                String message = "Unable to install " + applicationName + " because of a Tomcat error: " + IOUtils.inputStreamAsString(errorStream);
                                log.log(Level.WARNING, message, e);
                                throw new ApplicationException(message);
                            }
                        }
                    } catch (FileNotFoundException e) {
                        // On Windows, an access-denied message when opening the WAR gets advice
                        // about copying it to a local drive.
                        if (!Platform.isMac() && e.getMessage().contains("Access is denied")) {
                            String message = "Could not read the application installation file. If this is on a network volume, try copying it to a local drive.";
                            log.log(Level.SEVERE, message, e);
                            throw new ApplicationException(message, e);
                        } else {
                            String message = "Could not install application because of an error: " + e.toString();
                            log.log(Level.SEVERE, message, e);
                            throw new ApplicationException(message, e);
                        }
                    } catch (ConnectException e) {
                        throw new TomcatStoppedException("Tomcat is not running.");
                    } catch (IOException e) {
                        String message = "Error occurred while trying to deploy application at URL " + deployString + ": " + e.toString();
                        log.log(Level.SEVERE, message, e);
                        throw new ApplicationException(message, e);
                    }

                    try {
                        // Counts non-built-in apps from the map of the last scan, before this
                        // install is rescanned. For example {manager, host-manager, foo} leaves
                        // {foo}, size 1, so any other app counts as an existing mapping.
                        HashSet<String> ourApps = new HashSet<>(applications.keySet());
                        ourApps.removeAll(builtInApps);

                        for (WebConfig webConfig : webConfigs) {
                            writeModProxy(true, applicationName, webConfig, webConfig.isAppMapped || ourApps.size() > 0, redirects);
                        }
                    } catch (TomcatForwardingException e) {
                        tomcatException = e; // stash it, so that the cleanup can continue unhindered
                        log.log(Level.WARNING, "Could not enable TomcatForwarding", e);
                    } catch (Exception e) {
                        // Not the best result but we don't want this to break the installation.
                        String message = "Could not configure web server forwarding because of an error: " + e.toString();
                        log.log(Level.SEVERE, message, e);
                    }
                } catch (ApplicationException e) {
                    log.log(Level.SEVERE, "Installation failed", e);
                    throw e;
                } catch (RuntimeException e) {
                    log.log(Level.SEVERE, "Installation failed", e);
                    throw e;
                } catch (Error e) {
                    log.log(Level.SEVERE, "Installation failed", e);
                    throw e;
                } finally {
                    if (didStopWebServer) {
                        startWebServer();
                    }
                }

                // Rescans with testEachApp false but with this app's name, so only the new app is
                // probed and its accessiblePort and url are filled.
                scanApplications(false, applicationName, dt);

                AppInfo result = applications.get(applicationName);

                // A null accessiblePort means testWebApp reached the app through the web server;
                // any other value means forwarding is not working yet, so the web server is
                // restarted and the app is tested again.
                if (result.accessiblePort != null) {
                    try {
                        restartWebServer();
                    }
                    catch (ApplicationException e) {
                        log.log(Level.WARNING, "Application Exception. \n" + result.toString() + "\nAccessiblePort: " + result.accessiblePort + "\nurl" + result.url);
                        // If the restart fails and only the direct Tomcat port works, the install
                        // is reported as a failure that includes the direct address; other restart
                        // failures are only logged.
                        if (result.accessiblePort == TOMCAT_HTTP_PORT) {
                            throw new ApplicationException(applicationName + " is running, but web server forwarding could not be configured.  You can access " + applicationName + " using this address: \n" + "http://localhost:" + TOMCAT_HTTP_PORT + "/" + applicationName + "/" + "\nIf you want to access it over port 80 or 443, you will need to manually configure the web server.", e);
                        }
                    }

                    // Marks that the web server was cycled, so the finally block schedules the
                    // delayed start check on Mac.
                    didStopWebServer = true;
                    
                    // On Windows, gives IIS three seconds before the second probe.
                    sleepOnWindows();

                    // Scan again, so that we can detect whether the web server got restarted.
                    scanApplications(false, applicationName, dt);
                    result = applications.get(applicationName);
                }

                // Set after the final scan because the rescans replace the AppInfo object.
                result.forwardingException = tomcatException; // Non-null iff we could *not* forward URLs to Tomcat

                return result;
            } finally {
                // Clears the status in every case, so getInfo never keeps showing an install that
                // has ended.
                setStatus(null);
                
                log.info("Finished installWar " + applicationName);
                
                if (didStopWebServer) {
                    delayedStartWebServerCheck();
                }
            }
        }
    }
    
    /**
     * On Mac only, starts a thread that waits 11 seconds and then calls startWebServer. That call
     * returns at once if port 80 already answers, or otherwise tries to start the server for up to
     * about 30 seconds. Failures are only logged.
     */
    private void delayedStartWebServerCheck() {
        // On OS X, check again a little later that the web server is running.
        if (Platform.isMac()) {
            log.info("Starting thread to check web server in 11 seconds.");
            new Thread("Web Server delayed start") {
                @Override
                public void run() {
                    try {
                        Thread.sleep(11 * 1000);
                        log.info("Delayed start web server check running.");
                        startWebServer();
                    }
                    catch (InterruptedException e) {
                        log.log(Level.WARNING, "Will not do a delayed web server check because the process was interrupted");
                    }
                    catch (ApplicationException e) {
                        log.log(Level.WARNING, "Delayed web server start check failed", e);
                    }
                }
            }.start();
        }
    }
    
    /**
     * Waits three seconds on non-Mac systems; an interrupt is turned into an unchecked exception,
     * which the caller does not catch.
     */
    private void sleepOnWindows() {
        // Give IIS a little time to restart.
        if (!Platform.isMac()) {
            try {
                Thread.sleep(3 * 1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
    
    /**
     * On Apache, returns one WebConfig per existing candidate file, in array order, and the list
     * may be empty. On IIS it always returns a single WebConfig with a null file, because IIS
     * settings are not kept in one config file.
     */
    private List<WebConfig> getWebConfigs() {
        List<WebConfig> webConfigs;
        if (isApache) {
            webConfigs = new ArrayList<WebConfig>(apacheConfigLocations.length);
            for (File apacheConfigFile : apacheConfigLocations) {
                if (apacheConfigFile.exists()) {
                    webConfigs.add(new WebConfig(apacheConfigFile));
                }
            }
        }
        else {
            webConfigs = Collections.singletonList(new WebConfig(null));
        }
        return webConfigs;
    }

    @Override
    @Nullable
    public AppInfo startApplication(String name) throws ApplicationException, RemoteException, TomcatStoppedException {
        waitForInitToFinish();

        setStatus("Starting application " + name);
        try (DebugTimer dt = new DebugTimer("startApplication called from RMI client")) {
            int timeoutSeconds;
            
            log.info("Waiting for clientLock to become available...");
            // Entering clientLock here makes this call wait until any install, scan or Tomcat
            // restart in progress releases the lock; the start request itself runs outside the
            // lock.
            synchronized (clientLock) {
                timeoutSeconds = 30;
            }
            
            try {
                executeUrl("http://localhost:"+TOMCAT_HTTP_PORT+"/manager/text/start?path=/" + name, timeoutSeconds * 1000, dt);
                scanApplications(false, name, dt);
                AppInfo appInfo = applications.get(name);
                if (appInfo != null) {
                    // After a successful start command the status is forced to running, whatever
                    // the rescan reported.
                    appInfo.status = AppInfo.Status.running;
                }
                
                log.info("Finished startApplication " + name);
                
                return appInfo;
            }
            catch (SocketTimeoutException e) {
                throw new ApplicationException("The application did not start after " + timeoutSeconds + " seconds. Contact 360Works for support.");
            }
            finally {
                setStatus(null);
            }
        }
    }
    
    @Override
    @Nullable
    public AppInfo stopApplication(String name) throws ApplicationException, RemoteException {
        waitForInitToFinish();

        setStatus("Stopping old application version " + name);
        try (DebugTimer dt = new DebugTimer("stopApplication called from RMI client")) {
            int timeoutSeconds;
            log.info("Waiting for clientLock to become available...");

            // The empty block waits for the current clientLock holder to finish and then releases
            // the lock at once.
            synchronized (clientLock) {
            }

            timeoutSeconds = 10;

            AppInfo info = applications.get(name);

            try {
                    executeUrl("http://localhost:" + TOMCAT_HTTP_PORT + "/manager/text/stop?path=/" + name, timeoutSeconds * 1000, dt);
                    if (info != null) {
                        info.status = AppInfo.Status.stopped;
                    }
                log.info("Finished stopApplication " + name);
            } catch (ApplicationException e) {
                // "No context exists" means that the application is already stopped.
                if (!e.getMessage().contains("No context exists")) {
                    throw e;
                }
            } catch (SocketTimeoutException e) {
                throw new ApplicationException("The application " + name + " did not shut down after " + timeoutSeconds + " seconds. You will have to remove it completely to stop it.");
            } finally {
                setStatus(null);
            }
            return info;
        }
    }
    
    @Override
    public boolean undeployApplication(String applicationName, boolean restartWebServer, Map<String,String> redirects) throws RemoteException, TomcatStoppedException {
        waitForInitToFinish();

        log.info("User called undeployApplication for application " + applicationName + " with daemon version " + version);
        
        boolean didStopWebServer = false;

        try (DebugTimer dt = new DebugTimer("Undeploy application called from RMI client")) {
            final boolean result;
            synchronized (clientLock) {
                // The configs are parsed under clientLock so their flags match the state that
                // _undeployApplication acts on.
                final List<WebConfig> webConfigs = getWebConfigs();
                for (WebConfig webConfig : webConfigs) {
                    parseWebServerConfig(webConfig, applicationName);
                }

                result = _undeployApplication(webConfigs, applicationName, true, redirects, dt);
            }
            if (restartWebServer) {
                try {
                    restartWebServer();
                    didStopWebServer = false;
                } catch (ApplicationException e) {
                    // A failed restart is only logged and does not change the result.
                    log.info("Could not restart web server. This is not important");
                }
            }

            log.info("Finished undeployApplication " + applicationName);

            return result;
        } finally {
            if (didStopWebServer) {
                delayedStartWebServerCheck();
            }
        }
    }
    
    // Return true if there are no other 360Works-installed applications left.
    private boolean _undeployApplication(final List<WebConfig> webConfigs, final String name, boolean permanentlyRemove, Map<String, String> redirects, DebugTimer dt) throws TomcatStoppedException {
        setStatus("Undeploying application " + name);

        log.info("Waiting for clientLock to become available...");

        synchronized (clientLock) {
        }

        try {
            boolean didUndeploySuccessfully;

            // Tomcat's per-app context descriptor under the base directory; a leftover copy would
            // bring the app back on the next start.
            File contextFile = new File(applicationsDir, "conf/Catalina/localhost/" + name + ".xml");

            File webapps = new File(applicationsDir, "webapps");
            File classDir = new File(webapps, name);
            File warFile = new File(webapps, name + ".war");

            try {
                // The manager is given 30 seconds to undeploy before the read times out.
                executeUrl("http://localhost:"+TOMCAT_HTTP_PORT + "/manager/text/undeploy?path=/" + name, 30000, dt);
                applications.remove(name);

                // Make sure that Tomcat actually removed all the files.
                if (classDir.exists() || warFile.exists()) {
                    if (classDir.exists()) {
                        log.info("Class directory at " + classDir + " was not removed by undeploy command");
                    }

                    if (warFile.exists()) {
                        log.info("WAR file at " + warFile + " was not removed by undeploy command");
                    }

                    didUndeploySuccessfully = false;
                } else {
                    // Remove a leftover context file.
                    if (contextFile.exists()) {
                        log.info("Context.xml file was left over at " + contextFile.getAbsolutePath() + "; will attempt to remove");

                        // Success then depends on whether deleting the leftover descriptor works.
                        didUndeploySuccessfully = contextFile.delete();
                    } else {
                        didUndeploySuccessfully = true;
                    }
                }

            } catch (Exception e) {
                // The manager's "No context exists for path" reply means the app is not deployed,
                // which counts as success.
                if (e.getMessage().contains("No context exists for path")) {
                    didUndeploySuccessfully = true;
                } else {
                    log.log(Level.INFO, "Error while trying to undeploy using manager; will shut down Tomcat to undeploy", e);
                    didUndeploySuccessfully = false;
                }
            }

            try {
                if (didUndeploySuccessfully) {
                    log.info("Undeploying via the manager HTTP interface worked");
                } else {
                    log.info("Undeploying via the manager HTTP interface did not work; will stop Tomcat and manually delete the files");
                    // Files may be locked while Tomcat runs, so Tomcat is stopped before the
                    // manual deletes; each delete failure is logged and the next one still runs.
                    stopTomcat(applicationsDir, dt);

                    try {
                        IOUtils.deleteRecursive(classDir);
                    } catch (IOException e) {
                        log.log(Level.WARNING, "Could not delete " + classDir + " even with Tomcat shut down", e);
                    }

                    try {
                        IOUtils.deleteRecursive(warFile);
                    } catch (IOException e) {
                        log.log(Level.WARNING, "Could not delete " + warFile + " even with Tomcat shut down", e);
                    }

                    try {
                        IOUtils.deleteRecursive(contextFile);
                    } catch (IOException e) {
                        log.log(Level.WARNING, "Could not delete " + contextFile + " even with Tomcat shut down", e);
                    }

                    log.info("Files have been deleted; starting Tomcat back up");

                    startTomcat(applicationsDir, dt);
                }

                scanApplications(false, null, dt);
            } catch (ApplicationException e) {
                log.log(Level.SEVERE, "Error while trying to undeploy application. We will ignore this error, but we should really shut down Tomcat and remove the application.", e);
            }

            HashSet<String> ourApps = new HashSet<>(applications.keySet());
            ourApps.removeAll(builtInApps);

            log.info("After undeploying, remaining 360Works applications are: " + ourApps);

            boolean zeroApps = ourApps.size() == 0;

            try {
                // Shared forwarding settings are kept when this is not a permanent removal, since
                // a reinstall follows, or when other apps remain. For example, permanentlyRemove
                // true with zero apps left gives false, and the IIS shared files and filter are
                // then removed.
                final boolean doOtherAppsExist = !permanentlyRemove || !zeroApps;
                for (WebConfig webConfig : webConfigs) {
                    writeModProxy(false, name, webConfig, doOtherAppsExist, redirects);
                }
            } catch (Exception e) {
                log.log(Level.WARNING, "Unable to remove application mapping from mod_proxy file. This is not that harmful.", e);
            }

            return zeroApps;
        } finally {
            setStatus(null);
        }
    }
        
    /**
     * Execute a URL within Tomcat.
     */
    private void executeUrl(String urlString, int timeoutMilliseconds, DebugTimer dt) throws ApplicationException, SocketTimeoutException {
        readPassword(dt);
        
        try {
            URL url = new URL(urlString);
            
            log.info("Executing URL: " + url);
            
            URLConnection connection = url.openConnection();
            connection.setReadTimeout(timeoutMilliseconds);
            InputStream stream = connection.getInputStream();
            try {
                String result = IOUtils.inputStreamAsString(stream);
                if (!result.startsWith("OK - ")) {
                    throw new ApplicationException(result);
                }
            }
            finally {
                stream.close();
            }
        }
        catch (SocketTimeoutException e) {
            throw e;
        }
        catch (IOException e) {
            throw new ApplicationException("Could not execute URL " + urlString, e);
        }
    }
    
    private void setupRmi() {
        try {
            // Make sure that RMI connections to this server are forced to use localhost
            String hostnamePropertyKey = "java.rmi.server.hostname";
            System.setProperty("java.rmi.server.hostname", "127.0.0.1");
            log.info("java.rmi.server.hostname is set to " + System.getProperty("java.rmi.server.hostname"));
            
            //Get stack traces of exceptions that occur on a foreign VM
            java.util.logging.Logger.getLogger("sun.rmi.server.call").setLevel(java.util.logging.Level.FINE);

            Registry registry = LocateRegistry.createRegistry(RMI_PORT, null, LOOPBACK);
            registry.bind(RMI_NAME, this);
            log.log(Level.INFO, "Bound com.nortetix.servlet.admin.RemoteDaemon to port 43434; RemoteDaemon is ready to receive requests.");
        } catch (Exception e) {
            log.log(Level.SEVERE, "Could not enable RMI for management. Tomcat applications will be started, but cannot be started or stopped using the admin panel.", e);
        }
    }
    
    /**
     * Launches Tomcat through the base directory's catalina script with CATALINA_HOME and
     * CATALINA_BASE set. It reads the merged output until "Server startup in" appears, then hands
     * the stream to a draining thread and records the process in runningTomcat. A watcher thread
     * clears runningTomcat when the process exits. The read has no timeout, so this blocks until
     * the text appears or the stream ends.
     */
    private void startTomcat(File baseDir, DebugTimer dt) throws ApplicationException {
        setStatus("Starting Tomcat application server");
        
        log.info("Starting Tomcat at " + baseDir);
        
        dt.markTime("Checking for existence of JRE");
        dt.markTime("Starting tomcat using bin/catalina");

        // Launch Tomcat with the catalina script.
        String[] commands;
        
        if (jpdaDebug) {
            log.info("Starting tomcat in debug mode");
            commands = new String[]{new File(applicationsDir.getAbsolutePath(),(Platform.isMac() ? "bin/catalina.sh" : "bin/catalina.bat")).getAbsolutePath(), "jpda", "start"};
        }
        else {
            log.info("Starting tomcat in run mode");
            commands = new String[]{new File(applicationsDir.getAbsolutePath(),(Platform.isMac() ? "bin/catalina.sh" : "bin/catalina.bat")).getAbsolutePath(), "run"};
        }

        ProcessBuilder builder = new ProcessBuilder();
        // Reads apacheTomcatDir, so scanTomcatDirs must already have run.
        setTomcatEnvVars(builder.environment(), baseDir, null);
        
        builder.command(commands);
        builder.directory(new File(baseDir, "bin"));
        // Merging stderr into stdout lets one stream carry the startup line and keeps the process
        // from blocking on an unread error pipe.
        builder.redirectErrorStream(true);

        final Process tomcatProcess;
        final InputStream in;

        String startupMessage;
        boolean didStartSuccessfully;
        
        try {
            log.info("Starting Tomcat with command array: " + Arrays.asList(commands) + " and environment vars: " + builder.environment());
            tomcatProcess = builder.start();
            in = tomcatProcess.getInputStream();

            // Read the output until Tomcat reports "Server startup in ..."
            startupMessage = "";
            byte[] buffer = new byte[8192];
            int bytesRead;
            didStartSuccessfully = false;
            
            // Output is accumulated across reads because the startup text can arrive split between
            // two chunks; if the stream ends first, didStartSuccessfully stays false.
            while ((bytesRead = in.read(buffer)) != -1) {
                String s = new String(buffer, 0, bytesRead, StandardCharsets.UTF_8);
                log.log(Level.INFO, s);
                startupMessage += s;
                
                if (startupMessage.contains("Server startup in")) {
                    didStartSuccessfully = true;
                    break;
                }
            }
        }
        catch (Throwable e) {
            throw new ApplicationException("Could not start Tomcat", e);
        }
        
        if (!didStartSuccessfully) {
            throw new ApplicationException("Could not start Tomcat successfully. Startup message: " + startupMessage);
        }
        
        // Keep draining Tomcat's output after startup.
        final StreamReaderThread readerThread = new StreamReaderThread(in) {
            boolean logOutput = false;
            
            @Override
            public void run() {
                super.run();
                log.info("Tomcat StreamReaderThread finished");
            }

            @Override
            protected void receivedChunk(byte[] buffer, int readSize) throws UnsupportedEncodingException {

                if (logOutput ) {
                    System.out.print(new String(buffer, 0, readSize, StandardCharsets.UTF_8));
                }
            }
        };
        
        readerThread.start();
        
        synchronized (clientLock) {
            runningTomcat = tomcatProcess;
        }
        
        log.info("Started Tomcat successfully at " + baseDir);
        
        // Get a notification whenever Tomcat terminates, so that we can update runningTomcat.
        Thread tomcatThread = new Thread("Tomcat thread") {
            
            @Override
            public void run() {
                try {
                    int exitCode = tomcatProcess.waitFor();
                    synchronized (clientLock) {
                        runningTomcat = null;
                        in.close();
                        
                        log.info("Tomcat process completed with exit code " + exitCode);
                    }
                } catch (InterruptedException e) {
                    log.log(Level.WARNING, "Interrupted while waiting for Tomcat process", e);
                } catch (IOException e) {
                    log.log(Level.WARNING, "Error while closing input stream from process", e);
                }
            }
        };
        tomcatThread.start();
        
    }
    
    @Override
    public void stopTomcat() throws RemoteException {
        waitForInitToFinish();
        
        String clientHost;
        try {
            // getClientHost throws when not called from inside an RMI call, so the host falls back
            // to a placeholder.
            clientHost = getClientHost();
        }
        catch (Exception e) {
            clientHost = "<unknown>";
        }
        log.info("stopTomcat() called from RMI client " + clientHost);
        try (DebugTimer dt = new DebugTimer("Stopping tomcat from RMI client")) {
            stopTomcat(applicationsDir, dt);
        }
    }

    @Override
    public void startTomcat() throws RemoteException, ApplicationException {
        waitForInitToFinish();
        
        String clientHost;
        try {
            clientHost = getClientHost();
        }
        catch (Exception e) {
            clientHost = "<unknown>";
        }
        log.info("startTomcat() called from RMI client " + clientHost);
        try (DebugTimer dt = new DebugTimer("Starting tomcat from RMI client")) {
            startTomcat(applicationsDir, dt);
        }
        catch (ApplicationException e) {
            log.log(Level.SEVERE, "Could not start Tomcat", e);
            // Rewrapped with the cause's message only, without attaching the cause itself.
            throw new ApplicationException("Could not start Tomcat because of an error: " + e.getMessage());
        }
    }
    
    /**
     * Holds clientLock for the whole stop. It runs "catalina stop", waits up to 20 seconds for the
     * child process and destroys it on timeout, waiting up to 30 more seconds. Then, for up to 40
     * seconds, it repeatedly finds java processes whose command line contains the base path and
     * kills them. It returns true when the last search found no such process.
     */
    private boolean stopTomcat(File baseDir, DebugTimer dt) {
        log.info("Stopping Tomcat at " + baseDir);
        
        log.info("Wating for clientLock...");
        dt.markTime("Waiting for clientLock");
        
        Collection<String> pids = null;
        
        synchronized (clientLock) {
            setStatus("Stopping Tomcat application server");
            dt.markTime("Stopping using bin/catalina");

            // catalina.sh stop
            File binDir = new File(baseDir, "bin");
            
            final File catalinaScript;
            if (Platform.isMac()) {
                catalinaScript = new File(binDir, "catalina.sh");
            }
            else {
                catalinaScript = new File(binDir, "catalina.bat");
            }
            
            // This could get called with a non-existent Tomcat script if there was an error during installation.
            if (catalinaScript.exists()) {
                log.info("Using stop command");
                
                String commands[] = new String[]{catalinaScript.getAbsolutePath(), "stop"};
                ProcessBuilder builder = new ProcessBuilder();
                builder.directory(binDir);
                builder.redirectErrorStream(true);
                
                setTomcatEnvVars(builder.environment(), baseDir, null);
                builder.command(commands);

                try {
                    log.info("Stopping Tomcat with commands: '" + Arrays.asList(commands) + "' and environment vars: " + builder.environment());
                    Process stopProcess = builder.start();

                    // Output is read to the end before waitFor, so the stop process cannot block
                    // on a full pipe.
                    String stopResult = IOUtils.inputStreamAsString(stopProcess.getInputStream());

                    int exitStatus = stopProcess.waitFor();

                    // Any output or a nonzero exit is only logged; "Connection refused" means
                    // Tomcat was not listening on its shutdown port.
                    if (exitStatus != 0 || stopResult.length() != 0) {
                        if (stopResult.contains("Connection refused")) {
                            log.info("Received a connection refused message while trying to stop Tomcat - that means it wasn't running to start with.");
                        } else {
                            log.info("Tomcat stop result: " + stopResult);
                        }
                    } else {
                        log.info("Tomcat was stopped normally, and did not return any output");
                    }
                } catch (InterruptedException e) {
                    log.log(Level.WARNING, "We were interrupted while waiting for Tomcat to shut down; we will do a hard kill on the process instead.", e);
                } catch (IOException e) {
                    log.log(Level.WARNING, "An IOException occurred while attempting to shut Tomcat down gracefully; we will do a hard kill on the process instead.", e);
                }
            }
            
            // If we still have a reference to the Tomcat process we created, try to stop it nicely.
            if (runningTomcat != null) {
                dt.markTime("Waiting for tomcat to stop");
                
                try {
                    int timeout = 20;
                    
                    if (!runningTomcat.waitFor(timeout, TimeUnit.SECONDS)) {
                        throw new Exception("Tomcat did not stop after 20 seconds");
                    }
                    else {
                        log.info("Tomcat process was ended gracefully, exitValue " + runningTomcat.exitValue());
                    }
                } catch (Exception e) {
                    log.log(Level.WARNING, "Tomcat process did not end gracefully; will attempt to destroy the process that we created", e);
                    runningTomcat.destroy();

                    log.info("Kill signal sent to Tomcat process; waiting for result");
                    
                    // Wait for the destroyed process on a separate thread, so that we can give up after a timeout.
                    Thread endTomcatProcess = new Thread("End 360Works Tomcat process") {
                        @Override
                        public void run() {
                            try {
                                runningTomcat.waitFor();
                                log.info("Running tomcat has exited normally, waiting 2 seconds for cleanup");
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                log.log(Level.WARNING, "Interrupted while waiting for Tomcat to shut down", e);
                            }
                        }
                    };
                    
                    endTomcatProcess.start();
                    
                    try {
                        endTomcatProcess.join(30000);
                        if (endTomcatProcess.isAlive()) {
                            log.info("Tomcat did not exit cleanly after 30 seconds; will force-kill it");
                        }
                    }
                    catch (InterruptedException ie) {
                        log.log(Level.WARNING, "Interrupted while waiting for Tomcat shutdown thread", ie);
                    }
                }
            }
            
            // In case Tomcat was not stopped, keep sending a kill signal until Tomcat stops.
            dt.markTime("Checking process ID to make sure that Tomcat is really stopped");
            
            // This 40-second window starts after the first two stages have finished.
            short secondsToTry = 40;
            
            long tryUntil = System.currentTimeMillis() + (1000 * secondsToTry);
            
            try {
                boolean hardKill = false;
                while (true) {
                    // Clear the interrupt flag, if one has been set.
                    Thread.interrupted();
                    
                    // Matches on the base directory path, so any Tomcat started with this
                    // CATALINA_BASE is found, not only the process this daemon created.
                    pids = ProcessUtils.findPids("java", baseDir.getAbsolutePath());
                    if (pids.size() == 0) {
                        break;
                    }
                    else if (System.currentTimeMillis() > tryUntil) {
                        log.warning("Not able to stop Tomcat " + secondsToTry + " seconds after hard-kill request.");
                        break;
                    }
                    
                    try {
                        // The first round sends a plain kill on Mac and waits 10 seconds; later
                        // rounds send kill -9 and wait 1 second. On Windows every round uses
                        // taskkill /f. For example: soft kill at 0 s, hard kill near 10 s, then
                        // once a second until no pid remains or 40 s have passed.
                        log.info("Tomcat process is still running with pid " + pids + "; executing a " + (hardKill? "hard" : "soft") + " kill command to end the process.");
                        dt.markTime("Tomcat is still running; using a kill command to try to stop it");
                        for (String pid : pids) {
                            try {
                                String killResult;
                                if (Platform.isMac()) {
                                    String[] killCommand;
                                    
                                    if (hardKill) {
                                        killCommand = new String[] { "kill", "-9", pid };
                                    }
                                    else {
                                        killCommand = new String[] { "kill", pid };
                                    }
                                    
                                    killResult = new String(ProcessUtils.doShellCommand(killCommand, null, null), StandardCharsets.UTF_8);
                                }
                                else {
                                    killResult = new String(ProcessUtils.doShellCommand(new String[] { "taskkill", "/pid", pid, "/f"}, null, null), StandardCharsets.UTF_8);
                                }

                                if (killResult.length() > 0) {
                                    log.info("Kill result for pid " + pid + ": " + killResult);
                                }
                                else {
                                    log.log(Level.WARNING, "Result of attempting to kill pid " + pid + ": " + killResult);
                                }
                            }
                            catch (ProcessExecutionException ex) {
                                log.log(Level.WARNING, "Could not kill tomcat pid " + pid, ex);
                            }
                        }
                        
                        Thread.sleep(hardKill? 1000 : 10000);
                        hardKill = true;
                    }
                    catch (Exception e) {
                        log.log(Level.WARNING, "Attempt to hard-stop Tomcat failed", e);
                        break;
                    }
                }
            }
            catch (Exception e) {
                log.log(Level.WARNING, "Could not get pid of running Tomcat process", e);
            }

        }

        // pids holds the result of the last search; it stays null if the first search threw, and
        // that case returns true.
        if (pids != null && pids.size() > 0) {
            log.info("Unable to stop; Tomcat processes " + pids + " are still running. Returning.");
            return false;
        }
        else {
            log.info("Stopped successfully; returning");
            return true;
        }
    }

    /**
     * CATALINA_HOME points at the shared Tomcat install and CATALINA_BASE at the given base
     * directory. A java.home containing "jdk" is passed as JAVA_HOME. Any other path is passed as
     * JRE_HOME, and an inherited JAVA_HOME is removed so it cannot take precedence. For example
     * ".../jdk-11" sets JAVA_HOME, while ".../jre" sets JRE_HOME.
     */
    private void setTomcatEnvVars(Map<String,String> map, File tomcatCustomBaseDir, @Nullable File jreDir) {
        map.put("CATALINA_HOME", apacheTomcatDir.getAbsolutePath());
        map.put("CATALINA_BASE", tomcatCustomBaseDir.getAbsolutePath());
        
        if (jreDir != null) {
            javaHome = jreDir.getAbsolutePath();
        }
        else {
            javaHome = System.getProperty("java.home");
        }
        
        if (javaHome.contains("jdk")) {
            log.info("Setting JAVA_HOME to " + javaHome);
            map.put("JAVA_HOME", javaHome);
        }
        else {
            log.info("Setting JRE_HOME to " + javaHome);
            map.remove("JAVA_HOME");
            map.put("JRE_HOME", javaHome);
        }
    }
    
    /**
     * Logs the status and stores it for getInfo; null means idle, and each finally block passes
     * null to clear the progress text.
     */
    private void setStatus(@Nullable String newStatus) {
        log.info(newStatus == null? " Status was cleared" : newStatus);

        synchronized (statusLock) {
            currentStatus = newStatus;
        }
    }

    /**
     * Runs /bin/chmod only on Mac and does nothing elsewhere. ProcessExecutionException passes
     * through unchanged so callers can log it and continue; any other failure is wrapped as an
     * unchecked exception.
     */
    private void chmod(File whichFile, String mode, boolean recursive) throws ProcessExecutionException  {
        if (Platform.isMac()) {
            try {
                String[] args;
                if (recursive) {
                    args = new String[]{"/bin/chmod", "-R", mode, whichFile.getAbsolutePath()};
                } else {
                    args = new String[]{"/bin/chmod", mode, whichFile.getAbsolutePath()};
                }
                ProcessUtils.doShellCommand(args, null, null);
            } catch (ProcessExecutionException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }
    
    /**
     * Copies a class-path resource, looked up relative to this class's package, to a file; if the
     * destination is a directory, the resource's file name is used inside it. An existing file is
     * overwritten, and both streams are closed even when the copy fails.
     */
    private File copyResourceNamed(String resource, File destination) throws IOException {
        log.info("Copying resource " + resource + " to " + destination);
        
        InputStream input = this.getClass().getResourceAsStream(resource);
        if (input == null) {
            throw new FileNotFoundException("Could not locate resource " + resource);
        }
        
        if (destination.isDirectory()) {
            // Handle a destination directory by using the resource's file name.
            String filename = new File(resource).getName();
            destination = new File(destination, filename);
        }
        
        FileOutputStream output = new FileOutputStream(destination);
        
        try {
            IOUtils.writeInputToOutput(input, output, 8192);
        }
        finally {
            input.close();
            output.close();
        }
        
        return destination;
    }
    
    /**
     * Copies a UTF-8 text resource and applies literal replacements taken in pairs: even indexes
     * are search text, odd indexes their replacements. For example "[TOMCAT_HTTP_PORT]" followed
     * by "42424" replaces every occurrence of that placeholder. The varargs must therefore come in
     * pairs.
     */
    private File copyTextResourceNamed(String resource, File destination, String... substitutions) throws IOException {
        if (destination.isDirectory()) {
            // Handle a destination directory by using the resource's file name.
            String filename = new File(resource).getName();
            destination = new File(destination, filename);
        }
        
        InputStream input = this.getClass().getResourceAsStream(resource);
        if (input == null) {
            throw new FileNotFoundException("Could not locate resource " + resource);
        }
        
        FileOutputStream output = new FileOutputStream(destination);
        
        try {
            String resourceContents = IOUtils.inputStreamAsString(input, "utf-8");
            
            for(int n=0;n<substitutions.length;n+=2) {
                resourceContents = resourceContents.replace(substitutions[n], substitutions[n+1]);
            }
            
            // Copy this string to the output stream.
            ByteArrayInputStream bais = new ByteArrayInputStream(resourceContents.getBytes(StandardCharsets.UTF_8));
            IOUtils.writeInputToOutput(bais, output, 8192);
            bais.close();
        }
        finally {
            input.close();
            output.close();
        }
        
        return destination;
    }

    /**
     * Read in the password from the tomcat-users.xml file, and set up an Authenticator to
     * authenticate during connections.
     */
    private void readPassword(DebugTimer dt) throws ApplicationException {
        if (!didReadPassword) {
            try {
                boolean didWritePassword = false;
                String managerPassword;
                do {
                    File usersFile = new File(applicationsDir, "conf/tomcat-users.xml");
                    if (!usersFile.exists()) {
                        // Updating the Tomcat config files
                        setupApplicationsDirectory(applicationsDir, apacheTomcatDir, dt);
                        if (!usersFile.exists()) {
                            throw new ApplicationException("There is no file at " + usersFile.getAbsolutePath() + "; this indicates that the application has not been installed yet.");
                        }
                    }

                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    // Disables external entities, so parsing the users file cannot pull in other
                    // files or URLs.
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    Document doc = factory.newDocumentBuilder().parse(usersFile);

                    NodeList users = doc.getElementsByTagName("user");
                    managerPassword = null;
                    for (int n = 0; n < users.getLength(); n++) {
                        Element userElement = (Element)users.item(n);
                        if ("360works".equalsIgnoreCase(userElement.getAttribute("username"))) {
                            // DOM's getAttribute returns an empty string for a missing attribute,
                            // so managerPassword is null only when no matching user element
                            // exists.
                            managerPassword = userElement.getAttribute("password");
                            break;
                        }
                    }
                    
                    // The first miss triggers a Tomcat stop, a config rewrite and a Tomcat start,
                    // and the loop reads the file again; a second miss throws instead of looping
                    // forever.
                    if (managerPassword == null) {
                        if (didWritePassword) {
                            throw new IOException("Could not locate password for 360works username");
                        }
                        log.info("There is no password set in the tomcat-users.xml file; stopping Tomcat to write one and then starting back up.");
                        stopTomcat(applicationsDir, dt);
                        setupApplicationsDirectory(applicationsDir, apacheTomcatDir, dt);
                        startTomcat(applicationsDir, dt);
                        didWritePassword = true;
                    }
                }
                while (managerPassword == null);

                final char[] pwChars = managerPassword.toCharArray();

                // Authenticator.setDefault applies to every HttpURLConnection in this JVM, so the
                // manager calls, the deploy upload and the list scan all get these credentials
                // when challenged.
                Authenticator.setDefault (new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication ("360works", pwChars);
                    }
                    
                    @Override
                    protected URL getRequestingURL() {
                        return null;
                    }

                    @Override
                    protected Authenticator.RequestorType getRequestorType() {
                        return RequestorType.SERVER;
                    }

                });
                
                didReadPassword = true;
            }
            catch (Exception e) {
                throw new ApplicationException("Unable to read tomcat-users.xml file: " + e.getMessage(), e);
            }
        }
    }
    
    @Override
    public synchronized Map<String,AppInfo> getApplications(boolean testRunning) throws ApplicationException, RemoteException, TomcatStoppedException {
        log.info("List of Tomcat names was requested");

        waitForInitToFinish();
        
        try (DebugTimer dt = new DebugTimer("getApplications called from RMI client")) {
            scanApplications(testRunning, null, dt);

            log.info("Finished getApplications");

            return applications;
        } catch (ApplicationException e) {
            log.log(Level.SEVERE, "Could not get list of applications", e);
            throw new ApplicationException("Could not get list of applications because of an error: " + e.toString(), e);
        } finally {
            log.info("Finished getting application list");
        }
    }

    @Override
    public void shutdown() throws RemoteException {
        log.info("Received command to shutdown; waiting for init to finish");

        waitForInitToFinish();

        log.info("Proceeding with shutdown");

        String clientHost;
        try {
            clientHost = getClientHost();
        }
        catch (Exception e) {
            clientHost = "<unknown>";
        }
        log.info("Shutdown called from RMI client " + clientHost);
        doShutdown(true);
    }
    
    /**
     * Sets both loop fields under loopLock and wakes run(); the caller does not wait for Tomcat to
     * stop.
     */
    private void doShutdown(boolean exitJvm) {
        
        synchronized(loopLock) {
            this.exitJvm = exitJvm;
            keepLooping = false;
            loopLock.notifyAll();
        }
    }
    
    /**
     * Returns at once after init; otherwise wait releases clientLock so the init thread can
     * finish. An interrupt becomes a RemoteException for the RMI caller.
     */
    private void waitForInitToFinish() throws RemoteException {
        log.info("Getting clientLock in waitForInitToFinish...");
        synchronized (clientLock) {
            log.info("Got clientLock in waitForInitToFinish");
            while (!hasFinishedInit) {
                try {
                    clientLock.wait();
                }
                catch (InterruptedException e) {
                    throw new RemoteException(e.getLocalizedMessage(), e);
                }
            }
        }
    }
    
    @Override
    public DaemonInfo getInfo() throws RemoteException {
        synchronized (statusLock) {
            daemonInfo.currentStatus = currentStatus;
        }
        return daemonInfo;
    }
   
    /**
     * Reports whether any uncommented line of the server's old proxy file contains the app name as
     * a substring. "app" would therefore also match a line for "myapp". A missing file or read
     * error gives false.
     */
    private boolean isURLMappedInWPE(String appName) {
        try {
            final File oldProxyDir = new File(FMDirectoryUtils.getFmsHome(), "Admin/admin-helper/WEB-INF/conf");
            final File oldProxyFile;
            if (Platform.isMac()) {
                oldProxyFile = new File(oldProxyDir, "mod_proxy.conf");
            }
            else {
                oldProxyFile = new File(oldProxyDir, "uriworkermap.properties");
            }

            BufferedReader reader = new BufferedReader(new FileReader(oldProxyFile));
            try {
                String eachLine;
                while ((eachLine = reader.readLine()) != null) {
                    if (eachLine.contains(appName) && !eachLine.startsWith("#")) {
                        return true;
                    }
                }
            }
            finally {
                reader.close();
            }
        } catch (IOException e) {
        }
        
        return false;
    }

    /**
     * Builds CATALINA_BASE: it copies conf from the install, adds headless mode, creates the
     * runtime directories and sets their permissions, and writes server.xml with the three ports.
     * It replaces obsolete setenv scripts, writes manager contexts and a users file with a fresh
     * random password, copies the catalina scripts, and finally loads the password. Directory
     * creation failures are only logged.
     */
    private void setupApplicationsDirectory(File tomcatBaseDir, File tomcatHomeDir, DebugTimer dt) throws IOException, ApplicationException
    {
        log.info("setupApplicationsDirectory was called with tomcatBaseDir " + tomcatBaseDir + " and tomcatHomeDir " + tomcatHomeDir);

        setStatus("Copying Tomcat config files to Applications directory");
        
        File confSrcDir = new File(tomcatHomeDir, "conf");
        File binSrc = new File(tomcatHomeDir, "bin");
        File confDestDir = new File(tomcatBaseDir, "conf");
        File webappsDestDir = new File(tomcatBaseDir, "webapps");
        File binDest = new File(tomcatBaseDir, "bin");
        File logs = new File(tomcatBaseDir, "logs");
        File temp = new File(tomcatBaseDir, "temp");
        File work = new File(tomcatBaseDir, "work");

        if (!binDest.exists() && !binDest.mkdir()) {
            log.warning("Could not create bin directory at " + binDest);
        }

        // Copy the entire conf directory, so that any additional settings files within that get added
        IOUtils.copyDirectory(confSrcDir, confDestDir);
        
        // Run Tomcat headless.
        File catalinaProperties = new File(confDestDir, "catalina.properties");
        // Opened in append mode, so the property is added to the catalina.properties just copied.
        FileWriter fw = new FileWriter(catalinaProperties, true);
        fw.append("java.awt.headless=true");
        fw.close();
        
        if (!logs.exists() && !logs.mkdir()) {
            log.warning("Could not create logs directory at " + logs);
        }
        
        if (!temp.exists() && !temp.mkdir()) {
            log.warning("Could not create temp directory at " + temp);
        }
        
        if (!webappsDestDir.exists() && !webappsDestDir.mkdir()) {
            log.warning("Could not create webapps directory at " + webappsDestDir);
        }
       
        if (!work.exists() && !work.mkdir()) {
            log.warning("Could not create work directory at " + work);
        }
        
        File catalinaConf = new File(confDestDir, "Catalina");
        
        File localhostConf = new File(catalinaConf, "localhost");
        if (!localhostConf.exists() && !localhostConf.mkdirs()) {
            log.warning("Could not create conf/Catalina/localhost directory at " + localhostConf);
        }
        
        // Tomcat needs some directories to be writable.
        try {
            chmod(webappsDestDir, "g+w", true);
            chmod(localhostConf, "g+w", false);
            chmod(logs, "g+w", true);
            
            // The manager and host-manager webapps create files in the "temp" and "work" directories.
            chmod(temp, "a+rw", true);
            chmod(work, "a+rw", true);
        }
        catch (ProcessExecutionException e) {
            log.log(Level.WARNING, "Could not set permissions on catalina directories. This usually only occurs during development", e);
        }
        
        // Copy server.xml and customize it.
        copyTextResourceNamed("server.xml", confDestDir, "[TOMCAT_HTTP_PORT]", String.valueOf(TOMCAT_HTTP_PORT),
                "[TOMCAT_AJP_PORT]", String.valueOf(TOMCAT_AJP_PORT),
                "[TOMCAT_STOP_PORT]", String.valueOf(TOMCAT_STOP_PORT));
        
        // === Copy bin/setenv.sh|bat unless a current version already exists.
        File[] confFiles = new File[] {
                new File(binDest, "setenv.sh"),
                new File(binDest, "setenv.bat")
        };
        
        // Each setenv script is kept when its marker number is current; otherwise, or when the
        // file is missing, it is replaced from the resource.
        for (File confFile : confFiles) {
            boolean writeConfFile;
            if (confFile.exists()) {
                if (isConfFileObsolete(confFile)) {
                    log.info("Config file " + confFile + " exists, but it is obsolete. Will replace with a newer version.");
                    writeConfFile = true;
                }
                else {
                    log.info("Config file " + confFile + " exists, and is current. Will not overwrite.");
                    writeConfFile = false;
                }
            }
            else {
                log.info("Config file " + confFile + " does not exist; will copy.");
                writeConfFile = true;
            }

            if (writeConfFile) {
                copyResourceNamed(confFile.getName(), binDest);
            }
        }

        // Both manager contexts point at the webapps of the shared Tomcat install rather than at
        // copies in the base directory.
        copyTextResourceNamed("manager.xml", localhostConf, "[path]", new File(tomcatHomeDir, "webapps/manager").getAbsolutePath());
        copyTextResourceNamed("host-manager.xml", localhostConf, "[path]", new File(tomcatHomeDir, "webapps/host-manager").getAbsolutePath());
        // Each call writes a new random UUID password, so a Tomcat started afterwards accepts only
        // that value.
        copyTextResourceNamed("tomcat-users.xml", confDestDir, "[password]", UUID.randomUUID().toString());

        
        // Copy the catalina and other scripts.
        IOUtils.copyFile(new File(binSrc, "catalina.sh"), new File(binDest, "catalina.sh"));
        IOUtils.copyFile(new File(binSrc, "catalina.bat"), new File(binDest, "catalina.bat"));

        IOUtils.copyFile(new File(binSrc, "startup.sh"), new File(binDest, "startup.sh"));
        IOUtils.copyFile(new File(binSrc, "startup.bat"), new File(binDest, "startup.bat"));

        IOUtils.copyFile(new File(binSrc, "shutdown.sh"), new File(binDest, "shutdown.sh"));
        IOUtils.copyFile(new File(binSrc, "shutdown.bat"), new File(binDest, "shutdown.bat"));

        IOUtils.copyFile(new File(binSrc, "setclasspath.sh"), new File(binDest, "setclasspath.sh"));
        IOUtils.copyFile(new File(binSrc, "setclasspath.bat"), new File(binDest, "setclasspath.bat"));

        // === Make sure that all the files that need to be executed have the +x permission.
        try {
            chmod(binSrc, "a+x", true);
            chmod(binDest, "a+x", true);
        }
        catch (ProcessExecutionException e) {
            log.log(Level.WARNING, "Could not set permissions on catalina bin directories. This usually only occurs during development", e);
        }
        
        try {
            // Installs the Authenticator from the file just written when readPassword has not
            // already succeeded.
            readPassword(dt);
        }
        catch (ApplicationException e) {
            throw new ApplicationException("Unable to read password from tomcat-users.xml file, even though we just wrote it");
        }
    }
    
    /**
     * Looks for the first line that contains the marker text and parses the rest of that line as
     * an integer. The file counts as current only when that number is at least confVersion: 10 is
     * current and 9 is obsolete. A missing marker or a read error leaves the result true, meaning
     * replace the file.
     */
    private boolean isConfFileObsolete(File confFile) {
       boolean result = true;
       
       try {
            final String searchString = "nortetix daemon version ";
            BufferedReader reader = new BufferedReader(new InputStreamReader(Files.newInputStream(confFile.toPath()), StandardCharsets.UTF_8));
            try {
                String eachLine;
                scan:
                while ((eachLine = reader.readLine()) != null) {
                    int mark = eachLine.indexOf(searchString);
                    if (mark >= 0) {
                        // Found the version string.
                        String versionString = eachLine.substring(mark + searchString.length()).trim();
                        int version = Integer.parseInt(versionString);
                        
                        if (version >= confVersion) {
                            result = false;
                            log.info("nortetix daemon version found is " + versionString + ", which is greater than or equal to confVersion " + confVersion + ". conf file is up to date.");
                        }
                        break scan;
                    }
                }
            }
            finally {
                reader.close();
            }
        }
        catch (IOException e) {
            log.log(Level.WARNING, "Could not determine whether config file is obsolete; will assume it is.", e);
        }
       
        if (result) {
            log.info("The config file at " + confFile + " is obsolete.");
        }
       
        return result;
    }

    /**
     * Synchronized on this. It ensures dir360Works is ready and picks a subdirectory whose name
     * starts with "apache-tomcat-9" and that contains bin/catalina.sh; when several exist, it
     * takes the last one listFiles returns. When none exists, it downloads and unzips a Tomcat
     * archive once and searches again, throwing if that search also fails. Finally it creates
     * applicationsDir.
     */
    synchronized void scanTomcatDirs() throws ApplicationException {
        log.info("Received command to scan Tomcat directories");
        try {
            IOUtils.ensureDirectoryIsReady(dir360Works);
        }
        catch (IOException e) {
            throw new ApplicationException("Daemon cannot run because the directory at " + dir360Works + " is not accessible.", e);
        }

        // Reset so the loop condition only passes when this scan actually finds a directory.
        apacheTomcatDir = null;
        boolean didDownload = false;
        do {
            log.info("Looking for existing Tomcat directory within " + dir360Works);
            log.info("All files in " + dir360Works + ": " + Arrays.toString(dir360Works.listFiles()));
            File[] candidates = dir360Works.listFiles(pathname -> pathname.getName().startsWith("apache-tomcat-9") && new File(pathname, "bin/catalina.sh").exists());
            log.info("Filtered files in " + dir360Works + ": " + Arrays.toString(candidates));
            if (candidates != null && candidates.length > 0) {
                apacheTomcatDir = candidates[candidates.length - 1];
            }

            if (apacheTomcatDir == null) {
                if (didDownload) {
                    throw new ApplicationException("Download Apache Tomcat to " + dir360Works + " failed for an unknown reason.");
                }
                setStatus("Downloading Apache Tomcat 9.0.2...");
                try {
                    URL downloadUrl = new URL("https://downloads.example/tomcat/apache-tomcat-9.0.2.zip");
                    ZipInputStream stream;
                    try {
                        stream = new ZipInputStream(new BufferedInputStream(downloadUrl.openStream()));
                    }
                    catch (IOException e) {
                        // A failure to open the download gets its own exception type, which the
                        // outer IOException handler then wraps.
                        throw new CouldNotDownloadTomcatException("Could not download Apache Tomcat from " + downloadUrl + "; installation cannot proceed.", e);
                    }
                    try {
                        IOUtils.unzipStream(stream, dir360Works);
                    }
                    finally {
                        stream.close();
                    }
                    didDownload = true;
                }
                catch (IOException e) {
                    throw new ApplicationException("An error occurred while trying to download and install Apache Tomcat: " + e.toString(), e);
                }
            }
        }
        while (apacheTomcatDir == null);

        if (!applicationsDir.exists() && !applicationsDir.mkdirs()) {
            throw new ApplicationException("Could not create Applications directory at " + applicationsDir);
        }
        log.info("Scan completed; Apache tomcat directory is at " + apacheTomcatDir);
    }

    /**
     * Per-config-file flags: parseWebServerConfig fills them and writeModProxy and do_ISAPI_stuff
     * read them. configFile is null for the single IIS entry.
     */
    private class WebConfig {
        final File configFile;
        boolean isAppMapped = false;
        boolean isModProxySupported = false;
        boolean isModProxyAJPSupported = false;
        boolean isModProxyHTTPSupported = false;

        WebConfig(File configFile) {
            this.configFile = configFile;
        }

        @Override
        public String toString() {
            return "WebConfig{configFile=" + configFile + ", isAppMapped=" + isAppMapped + "}";
        }
    }

    /**
     * For Apache, scans the config for an exact three-line block made of the begin marker, the ajp
     * ProxyPass line ending in "retry=1", and the end marker; the extra readLine calls consume
     * those lines. It also records whether uncommented lines load the mod_proxy, AJP and HTTP
     * proxy modules. For IIS, the app counts as mapped only if the ISAPI filter exists and
     * uriworkermap.properties holds the five-line block that do_ISAPI_stuff writes.
     */
    private void parseWebServerConfig(WebConfig webConfig, String appName) {
        if (isApache) {
            String startToken = "#" + appName + " begin";
            String endToken = "#" + appName + " end";
            String modProxyLine = "ProxyPass /" + appName + " ajp://127.0.0.1:" + TOMCAT_AJP_PORT + "/" + appName + " retry=1";
            log.info("Found config file at " + webConfig + "; scanning to see if mod_proxy / mod_proxy_ajp / mod_proxy_http are supported");
            try {
                BufferedReader reader = new BufferedReader(new FileReader(webConfig.configFile));
                try {
                    String eachLine;
                    while ((eachLine = reader.readLine()) != null) {
                        // Short-circuit && only consumes the following lines when the start marker
                        // matches; lines consumed this way are not checked for module names.
                        if (startToken.equals(eachLine) && modProxyLine.equals(reader.readLine()) && endToken.equals(reader.readLine())) {
                            webConfig.isAppMapped = true;
                        }
                        if (!eachLine.startsWith("#") && eachLine.contains("mod_proxy.so")) {
                            webConfig.isModProxySupported = true;
                        }
                        if (!eachLine.startsWith("#") && eachLine.contains("mod_proxy_ajp.so")) {
                            webConfig.isModProxyAJPSupported = true;
                        }
                        if (!eachLine.startsWith("#") && eachLine.contains("mod_proxy_http.so")) {
                            webConfig.isModProxyHTTPSupported = true;
                        }
                    }
                }
                finally {
                    reader.close();
                }
            }
            catch (Exception e) {
                log.log(Level.CONFIG, "Exception while trying to determine whether the URL is already mapped", e);
            }
        }
        else {
            boolean IsapiFilterExists = false;
            try {
                IsapiFilterExists = doesIsapiFilterExist(VDIR_NAME);
            }
            catch (UserCanceledException | ProcessExecutionException | IOException e) {
                log.log(Level.SEVERE, "Could not check Web Server configuration: " + e.getMessage(), e);
            }

            if (IsapiFilterExists) {
                internalDir = new File(dir360Works, INTERNAL_DIR_NAME);
                File uriWorkerMapProperties = new File(internalDir, "uriworkermap.properties");
                String startToken = "#BeginConfig " + appName;
                String endToken = "#EndConfig " + appName;
                String uriWorkerLine1 = "/" + appName + "=360works";
                String uriWorkerLine2 = "/" + appName + "/*=360works";
                String uriWorkerLine3 = "";
                if (uriWorkerMapProperties.exists()) {
                    try {
                        BufferedReader reader = new BufferedReader(new FileReader(uriWorkerMapProperties));
                        try {
                            String eachLine;
                            while ((eachLine = reader.readLine()) != null) {
                                if (startToken.equals(eachLine) && uriWorkerLine1.equals(reader.readLine())
                                        && uriWorkerLine2.equals(reader.readLine()) && "".equals(reader.readLine())
                                        && endToken.equals(reader.readLine())) {
                                    webConfig.isAppMapped = true;
                                }
                            }
                        }
                        finally {
                            reader.close();
                        }
                    }
                    catch (Exception e) {
                        log.log(Level.CONFIG, "Exception while trying to determine whether the URL is already mapped", e);
                    }
                }
            }
            else {
                webConfig.isAppMapped = false;
            }
        }
    }

    /**
     * Lists the site's ISAPI filters with appcmd on IIS7 or adsutil on IIS6 and searches the
     * output, decoded with the default charset, for filterName as a substring.
     */
    private boolean doesIsapiFilterExist(String filterName) throws UserCanceledException, ProcessExecutionException, IOException {
        byte[] isapiListing;
        if (isWin7Kernel) {
            isapiListing = ProcessUtils.doShellCommand(new String[] { WINDIR + "\\System32\\inetsrv\\appcmd", "list", "config", IIS_site_name, "-section:system.webServer/isapiFilters" }, null, null);
        }
        else {
            isapiListing = ProcessUtils.doShellCommand(new String[] { WINDIR + "\\System32\\cscript.exe", "//NOLOGO", ADSUTIL_PATH, "enum", "W3SVC/1/Filters/" }, null, null);
        }
        return new String(isapiListing).contains(filterName);
    }

    /**
     * Adds or removes one app's forwarding. On Apache it uses mod_jk when neither proxy module is
     * loaded and a workers.properties exists; otherwise it uses ajp ProxyPass, or HTTP ProxyPass
     * plus ProxyPassReverse, followed by Redirect lines. On add it also comments out known old
     * mappings in the server's own proxy file, then changes the ownership of the config directory.
     * On IIS7 it uses rewrite rules when the routing extension is installed and ISAPI otherwise;
     * IIS6 always uses ISAPI.
     */
    private void writeModProxy(boolean add, String appName, WebConfig webConfig, boolean doOtherAppsExist, Map<String,String> redirects) throws IOException, ApplicationException, TomcatForwardingException {
        log.info("WriteModProxy - add: " + add + "; appName: " + appName + "; doOtherAppsExist: " + doOtherAppsExist);
        if (add) {
            log.info("Adding URL mapping for application " + appName + " for config " + webConfig);
        }
        else {
            log.info("Removing URL mapping for application " + appName + " for config " + webConfig);
        }

        if (isApache) {
            String startToken = "#" + appName + " begin";
            String endToken = "#" + appName + " end";
            if (webConfig.configFile.exists()) {
                log.info("Customizing Apache config file at " + webConfig.configFile);
                File dir = webConfig.configFile.getParentFile();
                boolean modProxyAJPSupported = webConfig.isModProxyAJPSupported;
                boolean modProxyHTTPSupported = webConfig.isModProxyHTTPSupported;
                // Without either proxy module, mod_jk is the only way left; it requires an
                // existing workers.properties beside the config.
                if (!modProxyAJPSupported && !modProxyHTTPSupported) {
                    File apacheWorkersFile = new File(dir, "workers.properties");
                    if (apacheWorkersFile.exists()) {
                        log.info("Writing JkMount settings to " + apacheWorkersFile);
                        String linesToAdd = "JkMount /" + appName + "* 360Works";
                        List<String> lineToReplace = Collections.singletonList("#LoadModule jk_module libexec/apache2/mod_jk.so");
                        List<String> replaceWith = Collections.singletonList("LoadModule jk_module libexec/apache2/mod_jk.so");
                        backupFile(webConfig.configFile);
                        // Writes the JkMount section and uncomments the exact mod_jk LoadModule
                        // line if present; the config is backed up first.
                        addSection(add, webConfig.configFile, startToken, endToken, Collections.singletonList(linesToAdd), lineToReplace, replaceWith, false);

                        File customizedWorkersFile = new File(dir, "workers_360works.properties");
                        if (customizedWorkersFile.exists() && !customizedWorkersFile.delete()) {
                            throw new IOException("An existing file already exists at " + customizedWorkersFile + " and could not be removed. Installation cannot proceed.");
                        }

                        // The four worker lines travel as one list entry joined by "\n", so they
                        // are written with bare newlines, not the platform separator.
                        linesToAdd = "worker.360Works.port=" + TOMCAT_AJP_PORT + "\nworker.360Works.host=127.0.0.1\nworker.360Works.type=ajp13\nworker.360Works.lbfactor=100";
                        backupFile(apacheWorkersFile);
                        addSection(add, apacheWorkersFile, startToken, endToken, Collections.singletonList(linesToAdd), null, null, true);
                    }
                    else {
                        log.warning("Could not enable proxying because modProxyAJP, modProxyHTTP are not enabled and workers.properties file does not exist.");
                    }
                }
                else {
                    List<String> linesToAdd;
                    // AJP is preferred when loaded; the HTTP variant also needs ProxyPassReverse
                    // so redirects from Tomcat are rewritten back to the public path.
                    if (modProxyAJPSupported) {
                        linesToAdd = new LinkedList<String>();
                        linesToAdd.add("ProxyPass /" + appName + " ajp://127.0.0.1:" + TOMCAT_AJP_PORT + "/" + appName + " retry=1 timeout=7200 flushpackets=on");
                    }
                    else {
                        linesToAdd = new LinkedList<String>();
                        linesToAdd.add("ProxyPass /" + appName + " http://127.0.0.1:" + TOMCAT_HTTP_PORT + "/" + appName + " retry=1 timeout=7200 flushpackets=on");
                        linesToAdd.add("ProxyPassReverse /" + appName + " http://127.0.0.1:" + TOMCAT_HTTP_PORT + "/" + appName + " retry=1 timeout=7200 flushpackets=on");
                    }
                    // Each redirect entry becomes one line, for example {"/old": "/new"} becomes
                    // "Redirect /old /new"; addSection only writes these lines when adding.
                    for (Map.Entry<String,String> entry : redirects.entrySet()) {
                        linesToAdd.add("Redirect " + entry.getKey() + " " + entry.getValue());
                    }
                    backupFile(webConfig.configFile);
                    addSection(add, webConfig.configFile, startToken, endToken, linesToAdd, null, null, false);
                }
            }

            if (add) {
                // Comment out old FileMaker mappings for this application.
                File fmsHome = null;
                try {
                    fmsHome = FMDirectoryUtils.getFmsHome();
                }
                catch (FileNotFoundException e) {
                    log.log(Level.INFO, "FileMaker Server is not installed on this computer; will not try to remove old mappings.");
                }

                if (fmsHome != null) {
                    File oldProxyDir = new File(fmsHome, "Admin/admin-helper/WEB-INF/conf");
                    if (Platform.isMac()) {
                        File oldProxyFile = new File(oldProxyDir, "mod_proxy.conf");
                        if (oldProxyFile.exists()) {
                            String[] findLines = {
                                    "ProxyPass /" + appName + " ajp://127.0.0.1:16021/" + appName,
                                    "ProxyPass /" + appName + " ajp://127.0.0.1:16021/" + appName + " flushpackets=on",
                                    "ProxyPassReverse /" + appName + " ajp://127.0.0.1:16021/" + appName,
                                    "ProxyPassReverse /" + appName + " ajp://127.0.0.1:16021/" + appName + " flushpackets=on"
                            };
                            String[] replaceLines = {
                                    "#ProxyPass /" + appName + " ajp://127.0.0.1:16021/" + appName,
                                    "#ProxyPass /" + appName + " ajp://127.0.0.1:16021/" + appName + " flushpackets=on",
                                    "#ProxyPassReverse /" + appName + " ajp://127.0.0.1:16021/" + appName,
                                    "#ProxyPassReverse /" + appName + " ajp://127.0.0.1:16021/" + appName + " flushpackets=on"
                            };
                            backupFile(oldProxyFile);
                            // With null tokens nothing matches a marker, so every line is copied
                            // and only the exact listed lines are replaced with their commented
                            // copies.
                            addSection(false, oldProxyFile, null, null, null, Arrays.asList(findLines), Arrays.asList(replaceLines), false);
                        }
                        else {
                            log.info("There is no FileMaker proxy configuration file at " + oldProxyFile);
                        }
                    }
                    else {
                        File oldProxyFile = new File(oldProxyDir, "uriworkermap.properties");
                        if (oldProxyFile.exists()) {
                            String[] findLines = { "/" + appName + "=jwpc", "/" + appName + "/*=jwpc", "/" + appName + "=cwpe", "/" + appName + "/*=cwpe" };
                            String[] replaceLines = { "#/" + appName + "=jwpc", "#/" + appName + "/*=jwpc", "#/" + appName + "=cwpe", "#/" + appName + "/*=cwpe" };
                            backupFile(oldProxyFile);
                            addSection(false, oldProxyFile, null, null, null, Arrays.asList(findLines), Arrays.asList(replaceLines), false);
                        }
                        else {
                            log.info("There is no FileMaker proxy configuration file at " + oldProxyFile);
                        }
                    }
                }
            }

            // Runs chown -R on the config directory for the account named in the command; failure
            // is only logged.
            String confDir = webConfig.configFile.getParentFile().getAbsolutePath();
            try {
                ProcessUtils.doShellCommand(new String[] { "/usr/sbin/chown", "-R", "fmserver", confDir }, null, null);
            }
            catch (Exception e) {
                log.log(Level.WARNING, "Could not change ownership of directory at " + confDir + " to fmserver", e);
            }
        }
        else if (isWin7Kernel) {
            // addIIS7backup does nothing unless add is true, so IIS configuration backups bracket
            // installs only.
            addIIS7backup(add, "360Works pre-install backup");
            if (isURL_RewriteEnabled()) {
                if (add) {
                    addIssUrl_RewriteRule(appName, redirects);
                }
                else {
                    removeIssUrl_RewriteRule(appName, doOtherAppsExist);
                }
            }
            else {
                log.info("Assuming ISAPI Filters are enabled");
                do_ISAPI_stuff(add, doOtherAppsExist, appName, webConfig);
            }
            addIIS7backup(add, "360Works post-install backup");
        }
        else {
            do_ISAPI_stuff(add, doOtherAppsExist, appName, webConfig);
        }
    }

    /**
     * Copies the file to a name from IOUtils.ensureUniqueFilename, which keeps earlier backups,
     * and returns that copy.
     */
    private File backupFile(File sourceFile) throws IOException {
        log.info("Backing up file at " + sourceFile);
        File backupFile = IOUtils.ensureUniqueFilename(sourceFile, true);
        IOUtils.copyFile(sourceFile, backupFile);
        log.info("Successfully backed up file at " + sourceFile + " to " + backupFile);
        return backupFile;
    }

    /**
     * On add only, runs appcmd add backup with a name made of the label and a timestamp in
     * yyyy.MM.dd-HH.mm.ss form. The name is wrapped in quotes because it contains spaces. Command
     * and IO failures become ApplicationException; a cancel is only logged.
     */
    private void addIIS7backup(boolean add, String name) throws ApplicationException {
        if (add) {
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd'-'HH.mm.ss");
                ProcessUtils.doShellCommand(new String[] { WINDIR + "\\System32\\inetsrv\\appcmd", "add", "backup", "\"" + name + " " + dateFormat.format(new Date()) + "\"" }, null, null);
            }
            catch (ProcessExecutionException | IOException e) {
                String message = "Problem adding IIS7 backup";
                log.log(Level.SEVERE, message, e);
                throw new ApplicationException(message + ": " + e, e);
            }
            catch (UserCanceledException e) {
                log.log(Level.WARNING, "Interrupted while adding IIS7 backup");
            }
        }
    }

    /**
     * Keeps the ISAPI redirector files in the Internal directory. When adding, it copies the DLL
     * for the first app and rewrites the redirector and worker properties when the app was not
     * mapped yet, then replaces the app's uriworkermap section. When removing the last app it
     * clears the shared files. The IIS filter and virtual directory are registered or removed only
     * when doOtherAppsExist is false.
     */
    private void do_ISAPI_stuff(boolean add, boolean doOtherAppsExist, String appName, WebConfig webConfig) throws IOException, TomcatForwardingException, ApplicationException {
        internalDir = new File(dir360Works, INTERNAL_DIR_NAME);
        logDir = new File(dir360Works, "Logs");
        File isapiRedirectProperties = new File(internalDir, "isapi_redirect.properties");
        File iisWorkersProperties = new File(internalDir, "workers.properties");
        File uriWorkerMapProperties = new File(internalDir, "uriworkermap.properties");
        String startToken = "#BeginConfig 360Works";
        String endToken = "#EndConfig 360Works";

        if (add) {
            if (!doOtherAppsExist) {
                setStatus("Writing isapi_redirect.dll file");
                copyResourceNamed("isapi_redirect.dll", internalDir);
            }

            if (webConfig.isAppMapped) {
                log.info("webConfig.isAppMapped is true; not making any modifications");
            }
            else {
                setStatus("Adding IIS settings files");
                String[] linesToAdd = {
                        "extension_uri=/" + VDIR_NAME + "/isapi_redirect.dll",
                        "log_file=" + logDir.getAbsolutePath() + "\\isapi_redirect.log",
                        "log_level=info",
                        "worker_file=" + iisWorkersProperties.getAbsolutePath(),
                        "worker_mount_file=" + uriWorkerMapProperties.getAbsolutePath()
                };
                // Deleting first makes addSection write the file from scratch, so it ends up
                // holding exactly this one section.
                isapiRedirectProperties.delete();
                addSection(true, isapiRedirectProperties, startToken, endToken, Arrays.asList(linesToAdd), null, null, false);

                linesToAdd = new String[] {
                        "worker.list=360works",
                        "worker.360works.port=" + TOMCAT_AJP_PORT,
                        "worker.360works.host=127.0.0.1",
                        "worker.360works.type=ajp13",
                        "worker.360works.lbfactor=100"
                };
                iisWorkersProperties.delete();
                addSection(true, iisWorkersProperties, startToken, endToken, Arrays.asList(linesToAdd), null, null, false);
            }

            // The trailing empty entry makes the section end with a blank line, matching the
            // five-line block parseWebServerConfig looks for.
            String[] linesToAdd = { "/" + appName + "=360works", "/" + appName + "/*=360works", "" };
            backupFile(uriWorkerMapProperties);
            addSection(true, uriWorkerMapProperties, "#BeginConfig " + appName, "#EndConfig " + appName, Arrays.asList(linesToAdd), null, null, false);
        }
        else {
            setStatus("removing URL mapping");
            if (!doOtherAppsExist) {
                setStatus("removing IIS settings files");
                isapiRedirectProperties.delete();
                iisWorkersProperties.delete();
                addSection(false, isapiRedirectProperties, startToken, endToken, null, null, null, false);
                addSection(false, iisWorkersProperties, startToken, endToken, null, null, null, false);
            }
            backupFile(uriWorkerMapProperties);
            addSection(false, uriWorkerMapProperties, "#BeginConfig " + appName, "#EndConfig " + appName, null, null, null, false);
        }

        log.log(Level.INFO, "onlyModifyMappings is " + doOtherAppsExist);
        // Only the first app's install or the last app's removal touches IIS registration; other
        // apps only change their uriworkermap section.
        if (!doOtherAppsExist) {
            setStatus((add ? "Adding" : "Removing old") + " ISAPI redirector settings");
            try {
                if (isWin7Kernel) {
                    addIIS7_ISAPI_rules(add, VDIR_NAME);
                }
                else {
                    addIIS6_ISAPI_rules(add, VDIR_NAME);
                }
            }
            catch (ProcessExecutionException e) {
                String message = "Problem " + (add ? "adding" : "removing") + " ISAPI redirector";
                log.log(Level.SEVERE, message, e);
                throw new ApplicationException(message + ": " + e, e);
            }
            catch (IOException e) {
                log.log(Level.SEVERE, e.getLocalizedMessage(), e);
                throw new RuntimeException(e);
            }
            catch (UserCanceledException e) {
                log.log(Level.WARNING, "Interrupted while waiting to " + (add ? "add" : "remove") + "ISAPI redirector.");
            }
        }
    }

    /**
     * Checks that the default site appears in the iisweb query output and throws
     * TomcatForwardingException otherwise. It then uses adsutil to set or clear the filter load
     * order and create or delete the filter, registers or removes the DLL as a web service
     * extension, and creates or deletes the virtual directory. A vdir that already exists is
     * tolerated. Adding also sets AccessExecute on the virtual directory.
     */
    private void addIIS6_ISAPI_rules(boolean add, String vdirName) throws IOException, ProcessExecutionException, UserCanceledException, TomcatForwardingException {
        byte[] siteListing = ProcessUtils.doShellCommand(new String[] { WINDIR + "\\System32\\cscript.exe", "//NOLOGO", WINDIR + "\\system32\\iisweb.vbs", "/query" }, null, null);
        String defaultSiteName = DEFAULT_SITE_NAME;
        if (!new String(siteListing).contains(defaultSiteName + " (")) {
            throw new TomcatForwardingException(defaultSiteName + " does not exist.");
        }

        String adsutilPath = ADSUTIL_PATH;
        String websiteFiltersBasePath = "W3SVC/1/Filters/";
        if (add) {
            try {
                // Filter creation failures are only logged, so the property settings below are
                // still attempted.
                ProcessUtils.doShellCommand(new String[] { WINDIR + "\\System32\\cscript.exe", "//NOLOGO", adsutilPath, "set", websiteFiltersBasePath + "FilterLoadOrder", vdirName }, null, null);
                ProcessUtils.doShellCommand(new String[] { WINDIR + "\\System32\\cscript.exe", "//NOLOGO", adsutilPath, "create", websiteFiltersBasePath + vdirName, "IIsFilter" }, null, null);
            }
            catch (ProcessExecutionException e) {
                log.log(Level.WARNING, "problem adding ISAPI redirector", e);
            }
            try {
                ProcessUtils.doShellCommand(new String[] { WINDIR + "\\System32\\cscript.exe", "//NOLOGO", adsutilPath, "set", websiteFiltersBasePath + vdirName + "/FilterPath", internalDir + "\\isapi_redirect.dll" }, null, null);
                ProcessUtils.doShellCommand(new String[] { WINDIR + "\\System32\\cscript.exe", "//NOLOGO", adsutilPath, "set", websiteFiltersBasePath + vdirName + "/FilterDescription", "360Works proxy filter." }, null, null);
                ProcessUtils.doShellCommand(new String[] { WINDIR + "\\System32\\cscript.exe", "//NOLOGO", adsutilPath, "set", websiteFiltersBasePath + vdirName + "/FilterFlags", "0" }, null, null);
            }
            catch (ProcessExecutionException e) {
                log.log(Level.SEVERE, "problem setting ISAPI redirector properties", e);
            }
        }
        else {
            try {
                ProcessUtils.doShellCommand(new String[] { WINDIR + "\\System32\\cscript.exe", "//NOLOGO", adsutilPath, "set", websiteFiltersBasePath + "FilterLoadOrder", "\"\"" }, null, null);
                ProcessUtils.doShellCommand(new String[] { WINDIR + "\\System32\\cscript.exe", "//NOLOGO", adsutilPath, "delete", websiteFiltersBasePath + vdirName }, null, null);
            }
            catch (ProcessExecutionException e) {
                log.log(Level.SEVERE, "problem removing ISAPI redirector", e);
            }
        }

        ProcessUtils.doShellCommand(new String[] { WINDIR + "\\System32\\cscript.exe", "//NOLOGO", WINDIR + "\\system32\\iisext.vbs", add ? "/AddFile" : "/RmFile", internalDir + "\\isapi_redirect.dll", "1", "360works", "1", "360works" }, null, null);
        if (add) {
            ProcessUtils.doShellCommand(new String[] { WINDIR + "\\System32\\cscript.exe", "//NOLOGO", WINDIR + "\\System32\\iisext.vbs", "/EnFile", internalDir + "\\isapi_redirect.dll" }, null, null);
        }

        try {
            if (add) {
                ProcessUtils.doShellCommand(new String[] { WINDIR + "\\System32\\cscript.exe", "//NOLOGO", WINDIR + "\\System32\\iisvdir.vbs", "/create", DEFAULT_SITE_NAME, vdirName, internalDir.getAbsolutePath() }, null, null);
            }
            else {
                ProcessUtils.doShellCommand(new String[] { WINDIR + "\\System32\\cscript.exe", "//NOLOGO", WINDIR + "\\System32\\iisvdir.vbs", "/delete", DEFAULT_SITE_NAME + "/" + vdirName }, null, null);
            }
        }
        catch (ProcessExecutionException e) {
            String message = e.getMessage();
            log.info("MESSAGE>" + message);
            // Only an "already exists." message is tolerated; any other failure of the vdir
            // command is rethrown.
            if (!message.contains("already exists.")) {
                throw e;
            }
            log.log(Level.WARNING, "could not add duplicate vdir to " + defaultSiteName + " virtual host.", e);
        }

        if (add) {
            ProcessUtils.doShellCommand(new String[] { WINDIR + "\\System32\\cscript.exe", "//NOLOGO", adsutilPath, "set", "W3SVC/1/ROOT/360proxy/AccessExecute", "True" }, null, null);
        }
    }

    /**
     * Checks that the site named IIS_site_name appears in appcmd's site list. On add it registers
     * the ISAPI filter and allows the DLL in the CGI restriction list, unless the filter already
     * exists; on remove it deletes both entries. It then adds or deletes the matching virtual
     * directory, tolerating a duplicate on add.
     */
    private void addIIS7_ISAPI_rules(boolean add, String vdirName) throws IOException, ProcessExecutionException, UserCanceledException, TomcatForwardingException {
        log.info("checking for existence of the default web site");
        byte[] siteListing = ProcessUtils.doShellCommand(new String[] { WINDIR + "\\System32\\inetsrv\\appcmd", "list", "site" }, null, null);
        if (!new String(siteListing).contains("\"" + IIS_site_name + "\"")) {
            throw new TomcatForwardingException(IIS_site_name + " does not exist.");
        }

        if (add) {
            if (!doesIsapiFilterExist(vdirName)) {
                String isapiFilter = "/+[name='" + vdirName + "',path='" + internalDir + "\\isapi_redirect.dll']";
                ProcessUtils.doShellCommand(new String[] { WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config", IIS_site_name, "/section:isapiFilters", isapiFilter, "/commit:apphost" }, null, null);
                String isapiRestriction = "/+[path='" + internalDir + "\\isapi_redirect.dll',description='360proxy',allowed='True']";
                ProcessUtils.doShellCommand(new String[] { WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config", "/section:isapiCgiRestriction", isapiRestriction, "/commit:apphost" }, null, null);
            }
        }
        else {
            log.info("Removing ISAPI redirector module");
            String isapiFilter = "/-[name='" + vdirName + "']";
            ProcessUtils.doShellCommand(new String[] { WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config", IIS_site_name, "/section:isapiFilters", isapiFilter, "/commit:apphost" }, null, null);
            String isapiRestriction = "/-[path='" + internalDir + "\\isapi_redirect.dll',description='360proxy',allowed='True']";
            ProcessUtils.doShellCommand(new String[] { WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config", "/section:isapiCgiRestriction", isapiRestriction, "/commit:apphost" }, null, null);
        }

        try {
            log.info((add ? "add" : "remove") + " a vdir to the default web site to match the ISAPI redirector");
            if (add) {
                ProcessUtils.doShellCommand(new String[] { WINDIR + "\\System32\\inetsrv\\appcmd", "add", "vdir", "/app.name:" + IIS_site_name + "/", "/path:/" + vdirName, "/physicalPath:" + internalDir }, null, null);
            }
            else {
                ProcessUtils.doShellCommand(new String[] { WINDIR + "\\System32\\inetsrv\\appcmd", "delete", "vdir", "/vdir.name:" + IIS_site_name + "/" + vdirName }, null, null);
            }
        }
        catch (ProcessExecutionException e) {
            // Only appcmd's duplicate-element message is tolerated; anything else is rethrown.
            if (!e.getMessage().contains("Failed to add duplicate collection element")) {
                throw e;
            }
            log.warning("could not add duplicate vdir to " + IIS_site_name + " virtual host.");
        }
    }

    /**
     * Both branches stop the web server and then start it; startWebServer waits until port 80
     * answers again.
     */
    private void restartWebServer() throws ApplicationException {
        log.info("Restarting web server");
        if (isApache) {
            stopWebServer();
            startWebServer();
        }
        else {
            stopWebServer();
            startWebServer();
        }
    }

    private void startWebServer() throws ApplicationException {
        log.info("startWebServer. isMac " + Platform.isMac());
        int secondsToWait = 30;
        long tryUntil = System.currentTimeMillis() + secondsToWait * 1000L;
        boolean didTryOnce = false;
        while (true) {
            try {
                new Socket("127.0.0.1", 80).close();
                log.info("Web server is responding on port 80");
                return;
            }
            catch (IOException e) {
                if (didTryOnce) {
                    if (System.currentTimeMillis() > tryUntil) {
                        String msg = "Web server did not start after 30 seconds; giving up.";
                        log.severe(msg);
                        throw new ApplicationException(msg);
                    }
                    log.info("Web server is not running yet; will wait one second and try to start it again. Error message: " + e.toString());
                    try {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e1) {
                        throw new ApplicationException("Daemon was interrupted while waiting for web server to start.");
                    }
                }
                else {
                    didTryOnce = true;
                    log.info("Web Server is not running yet on port 80; will start now.");
                }

                if (Platform.isMac()) {
                    setStatus("Starting Apache web server");
                    try {
                        log.info("Starting using FileMaker 13 apache");
                        try {
                            ProcessUtils.doShellCommand(new String[] { "/usr/local/bin/fmsadmin", "start", "httpserver", "--yes" }, null, null);
                            log.info("Started Web Server using FMS 14 and later configuration");
                        }
                        catch (Exception e1) {
                            try {
                                ProcessUtils.doShellCommand(new String[] { "/usr/bin/fmsadmin", "start", "httpserver", "--yes" }, null, null);
                                log.info("Started Web Server using 13 FileMaker configuration");
                            }
                            catch (Exception e2) {
                                log.info("FileMaker 13 apache did not work; trying with OS X Server Apache. Error message: " + e1.getMessage());
                                try {
                                    ProcessUtils.doShellCommand(new String[] { "/Applications/Server.app/Contents/ServerRoot/usr/sbin/serveradmin", "start", "web" }, null, null);
                                    log.info("Started Mac OS X Server Web Server");
                                }
                                catch (Exception e3) {
                                    log.info("OS X Server Apache did not work; trying with regular OS X Apache. Error message: " + e2.getMessage());
                                    ProcessUtils.doShellCommand(new String[] { "/usr/sbin/apachectl", "graceful" }, null, null);
                                    log.info("Started Apache Web Server");
                                }
                            }
                        }
                    }
                    catch (UserCanceledException e1) {
                        log.log(Level.WARNING, "Interrupted while waiting for web server to restart");
                    }
                    catch (Exception e1) {
                        throw new ApplicationException("Web Server could not be restarted. You will need to do this manually, or restart the computer.", e1);
                    }
                }
                else {
                    setStatus("Starting IIS web server");
                    try {
                        ProcessUtils.doShellCommand(new String[] { "fmsadmin.exe", "start", "httpserver", "--yes" }, null, null);
                        log.info("Started Web Server using FileMaker configuration");
                    }
                    catch (Exception e1) {
                        log.info("fmsadmin did not work to start web server; will try with iisreset. Error message: " + e1.getMessage());
                        try {
                            ProcessUtils.doShellCommand(new String[] { "iisreset", "/start" }, null, null);
                            log.info("Started Web Server using iisreset");
                        }
                        catch (UserCanceledException e2) {
                            log.log(Level.WARNING, "Interrupted while waiting for web server to start");
                        }
                        catch (Exception e2) {
                            throw new ApplicationException("Web Server could not be started. You will need to do this manually, or restart the computer. Error: " + e2.getMessage(), e2);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs one fallback chain of stop commands, then probes port 80 once. If the port still
     * answers after the 30-second deadline, counted from the start of this method, it throws. If
     * it answers before then, the method sleeps one second and returns without trying again.
     */
    private void stopWebServer() throws ApplicationException {
        log.info("stopWebServer; isMac " + Platform.isMac());
        int secondsToWait = 30;
        long tryUntil = System.currentTimeMillis() + secondsToWait * 1000L;
        if (Platform.isMac()) {
            setStatus("Stopping Apache web server");
            try {
                try {
                    ProcessUtils.doShellCommand(new String[] { "/usr/local/bin/fmsadmin", "stop", "httpserver", "--yes" }, null, null);
                    log.info("Stopped Web Server using FileMaker configuration");
                }
                catch (Exception e1) {
                    try {
                        ProcessUtils.doShellCommand(new String[] { "/usr/bin/fmsadmin", "stop", "httpserver", "--yes" }, null, null);
                        log.info("Stopped Web Server using FileMaker configuration");
                    }
                    catch (Exception e2) {
                        log.info("Could not stop web server using fmsadmin, will try OS X Web Server command. Error message: " + e1.getMessage());
                        try {
                            ProcessUtils.doShellCommand(new String[] { "/Applications/Server.app/Contents/ServerRoot/usr/sbin/serveradmin", "stop", "web" }, null, null);
                            log.info("Stopped Mac OS X Server Web Server");
                        }
                        catch (Exception e3) {
                            log.info("Could not stop web server using OS X Server serveradmin command, will try with apachectl. Error message: " + e2.getMessage());
                            ProcessUtils.doShellCommand(new String[] { "/usr/sbin/apachectl", "graceful-stop" }, null, null);
                            log.info("Stopped Apache Web Server");
                        }
                    }
                }
            }
            catch (UserCanceledException e) {
                log.log(Level.WARNING, "Interrupted while waiting for web server to restart");
            }
            catch (Exception e) {
                throw new ApplicationException("Web Server could not be restarted. You will need to do this manually, or restart the computer.", e);
            }
        }
        else {
            setStatus("Stopping IIS web server");
            try {
                ProcessUtils.doShellCommand(new String[] { "fmsadmin.exe", "stop", "httpserver", "--yes" }, null, null);
                log.info("Stopped Web Server using FileMaker configuration");
            }
            catch (Exception e1) {
                log.info("Could not stop web server using fmsadmin, will try iisreset. Error message: " + e1.getMessage());
                try {
                    ProcessUtils.doShellCommand(new String[] { "iisreset", "/stop" }, null, null);
                }
                catch (UserCanceledException e) {
                    log.log(Level.WARNING, "Interrupted while waiting for web server to stop");
                }
                catch (Exception e) {
                    throw new ApplicationException("Web Server could not be stopped. You will need to do this manually, or restart the computer. Error: " + e.getMessage(), e);
                }
            }
        }

        try {
            new Socket("127.0.0.1", 80).close();
            if (System.currentTimeMillis() > tryUntil) {
                String msg = "Web server did not stop after 30 seconds; giving up.";
                log.severe(msg);
                throw new ApplicationException(msg);
            }
            log.info("Web server still running; will wait one second and try to stop it again.");
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException e1) {
                throw new ApplicationException("Daemon was interrupted while waiting for web server to stop.");
            }
        }
        catch (IOException e) {
            log.info("Web server is no longer respond on port 80, which means it was stopped successfully");
        }
    }

    /**
     * Rewrites a config file: removes the section between startToken and endToken, replaces lines found in
     * replaceLines with the matching line of replaceWith, and, when adding, appends the new section.
     */
    private void addSection(boolean add, @NotNull File sourceConfig, @Nullable String startToken, @Nullable String endToken,
                            @Nullable List<String> linesToAdd, @Nullable List<String> replaceLines, @Nullable List<String> replaceWith,
                            boolean appendToWorkerList) throws IOException {
        BufferedReader reader = null;
        if (sourceConfig.exists()) {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(sourceConfig), StandardCharsets.UTF_8));
        }
        try {
            // The buffer starts at 1.1 times the file size to leave room for the appended section;
            // a missing file gives length 0.
            ByteArrayOutputStream baos = new ByteArrayOutputStream((int) (sourceConfig.length() * 1.1F));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(baos, StandardCharsets.UTF_8));
            try {
                boolean copyLine = true;
                String currentToken = startToken;
                if (reader != null) {
                    String eachLine;
                    while ((eachLine = reader.readLine()) != null) {
                        // currentToken alternates between start and end marker; with null tokens
                        // equals never matches, so no section is ever skipped.
                        if (eachLine.equals(currentToken)) {
                            if (copyLine) {
                                currentToken = endToken;
                                copyLine = false;
                            }
                            else {
                                currentToken = startToken;
                                copyLine = true;
                            }
                            continue;
                        }
                        if (copyLine) {
                            int index;
                            // replaceWith.get(index) pairs each found line with the replacement at
                            // the same position, so the two lists must line up.
                            if (replaceLines != null && (index = replaceLines.indexOf(eachLine)) != -1) {
                                if (replaceWith == null) {
                                    throw new IllegalArgumentException("Received non-null replaceLines, but a null replaceWith parameter. If replaceLines is not null, replaceWith cannot be null.");
                                }
                                writer.write(replaceWith.get(index));
                            }
                            else if (appendToWorkerList && eachLine.startsWith("worker.list=")) {
                                writer.write(eachLine + ", 360Works");
                            }
                            else {
                                writer.write(eachLine);
                            }
                            writer.newLine();
                        }
                    }
                }

                // Layout: the start marker, then each line preceded by a newline, then a newline
                // and the end marker, then a final newline. With a null start marker the section
                // therefore begins with an empty line.
                if (add && linesToAdd != null) {
                    if (startToken != null) {
                        writer.write(startToken);
                    }
                    for (String eachLineToAdd : linesToAdd) {
                        writer.newLine();
                        writer.write(eachLineToAdd);
                    }
                    if (endToken != null) {
                        writer.newLine();
                        writer.write(endToken);
                    }
                    writer.newLine();
                }
            }
            finally {
                writer.close();
                if (reader != null) {
                    reader.close();
                }
            }

            FileOutputStream outputStream = new FileOutputStream(sourceConfig);
            try {
                outputStream.write(baos.toByteArray());
            }
            finally {
                outputStream.close();
            }
        }
        catch (FileNotFoundException e) {
            log.log(Level.INFO, "Destination configuration was not found during addSection. FileMaker Server must not be installed.");
        }
    }

    /**
     * States of testWebApp's probe sequence; finished ends the outer loop.
     */
    private enum ConnectMode {
        webServer,
        ssl,
        directHttp,
        finished
    }

    /**
     * For an app it probes direct Tomcat, then the web server, then HTTPS only when the web server
     * failed. For null it starts at the web server. Each stage retries about once a second until
     * it connects or its window passes: 5.1 s, or 2.1 s for HTTPS. The app's status starts as
     * error and becomes running on any success, and accessiblePort, warningMessage and url are
     * filled. The return value is true if any probe connected.
     */
    private boolean testWebApp(@Nullable AppInfo application) throws InterruptedException, RemoteException {
        boolean directModeWorks = false;
        boolean webServerWorks = false;
        boolean sslWorks = false;

        ConnectMode mode;
        if (application == null) {
            mode = ConnectMode.webServer;
        }
        else {
            mode = ConnectMode.directHttp;
            // Marked as error up front, so an app that never answers keeps that status.
            application.status = AppInfo.Status.error;
        }

        // A null application probes the bare root paths, which only tells whether the servers are
        // up.
        String applicationName = application == null ? "" : application.name;
        URL directURL = IOUtils.toUrl("http://127.0.0.1:" + TOMCAT_HTTP_PORT + "/" + applicationName);
        URL webServerURL = IOUtils.toUrl("http://127.0.0.1/" + applicationName);
        URL sslURL = IOUtils.toUrl("https://127.0.0.1/" + applicationName);

        do {
            URL testUrl = mode == ConnectMode.directHttp ? directURL : mode == ConnectMode.ssl ? sslURL : webServerURL;
            int waitTime;
            if (mode == ConnectMode.ssl) {
                waitTime = 2100;
            }
            else {
                waitTime = 5100;
            }
            long tryUntil = System.currentTimeMillis() + waitTime;
            boolean didConnect = false;
            do {
                log.info("Testing mode: " + mode);
                try {
                    URLConnection connection = testUrl.openConnection();
                    // The same wait is used for connect and read timeouts, so one attempt can run
                    // longer than the stage's window.
                    connection.setConnectTimeout(waitTime);
                    connection.setReadTimeout(waitTime);
                    connection.setUseCaches(false);
                    if (connection instanceof HttpsURLConnection) {
                        // The local test connects by IP address, which will not match the server certificate.
                        HttpClientUtils.trustInvalidCertificates(connection, true, true);
                    }
                    connection.getInputStream().close();

                    if (mode == ConnectMode.directHttp) {
                        directModeWorks = true;
                    }
                    else if (mode == ConnectMode.webServer) {
                        webServerWorks = true;
                    }
                    else {
                        sslWorks = true;
                    }
                    didConnect = true;
                    if (application != null) {
                        application.status = AppInfo.Status.running;
                    }
                }
                catch (IOException e) {
                    log.log(Level.INFO, applicationName + " is not running yet; trying to connect to URL " + testUrl + " generated an error: " + e.toString());
                    // The sleep lets an interrupt escape as InterruptedException; scanApplications
                    // catches it and stops testing.
                    Thread.sleep(1000);
                }
            }
            while (!didConnect && System.currentTimeMillis() <= tryUntil);

            // Direct mode always moves on to the web server; the web server moves on to HTTPS only
            // when it failed, and every other case ends the sequence.
            if (mode == ConnectMode.directHttp) {
                mode = ConnectMode.webServer;
            }
            else if (mode == ConnectMode.webServer && !webServerWorks) {
                mode = ConnectMode.ssl;
            }
            else {
                mode = ConnectMode.finished;
            }
        }
        while (mode != ConnectMode.finished);

        log.info("Finished testing directURL " + directURL + " and webServerURL " + webServerURL + ". Direct connect: " + directModeWorks + "; web server connect: " + webServerWorks);
        log.info("May or may not have run the SSL test; sslWorks: " + sslWorks);

        // Precedence is web server, then HTTPS, then direct: a null port means normal forwarding,
        // 443 means HTTPS only, the Tomcat port means direct only, and -1 means nothing answered.
        if (application != null) {
            if (webServerWorks) {
                application.warningMessage = null;
                application.accessiblePort = null;
            }
            else if (sslWorks) {
                application.warningMessage = "This server is only accessible via SSL. Be sure to use an https address when accessing it.";
                application.accessiblePort = 443;
            }
            else if (directModeWorks) {
                application.warningMessage = "Installation worked, but the Web Server forwarding is not working. You will need to access " + applicationName + " at the direct connect URL: " + directURL;
                application.accessiblePort = directURL.getPort();
            }
            else {
                application.warningMessage = "Installation worked, but the web application is not responding. Contact support@vendor.example for installation assistance.";
                application.accessiblePort = -1;
            }

            String hostAddress = LocalhostLookup.getLocalhostName();
            String hostPortion;
            // For example, accessiblePort 42424 gives an http URL with ":42424" on the local host
            // name, 443 gives an https URL without a port, and null or -1 gives a plain http URL.
            if (application.accessiblePort != null && application.accessiblePort.intValue() != -1) {
                if (application.accessiblePort.intValue() == 443) {
                    hostPortion = "https://" + hostAddress + "/";
                }
                else {
                    hostPortion = "http://" + hostAddress + ":" + application.accessiblePort + "/";
                }
            }
            else {
                hostPortion = "http://" + hostAddress + "/";
            }
            application.url = IOUtils.toUrl(hostPortion + applicationName);
        }

        return directModeWorks || webServerWorks || sslWorks;
    }

    /**
     * Lists IIS7 sites with appcmd and returns the first started site's name; command and IO
     * failures become ApplicationException.
     */
    private static String activeIIS7_SiteName() throws ApplicationException {
        byte[] siteListing = null;
        try {
            siteListing = ProcessUtils.doShellCommand(new String[] { WINDIR + "\\System32\\inetsrv\\appcmd", "list", "site" }, null, null);
        }
        catch (ProcessExecutionException | IOException e) {
            String message = "Problem listing IIS7 websites";
            log.log(Level.SEVERE, message, e);
            throw new ApplicationException(message + ": " + e, e);
        }
        catch (UserCanceledException e) {
            log.log(Level.WARNING, "Interrupted while waiting to list IIS7 websites.");
        }
        return _parseIIS_siteListing(siteListing);
    }

    // Returns the name of the first started site in the appcmd site listing.
    static String _parseIIS_siteListing(byte[] input) throws ApplicationException {
        String[] lines = new String(input).split(CR);
        for (String line : lines) {
            if (line.contains("state:Started")) {
                StringTokenizer st = new StringTokenizer(line, "\"");
                if ("SITE ".equals(st.nextToken())) {
                    return st.nextToken().replaceAll("\"", "");
                }
                throw new ApplicationException("Could not parse active site name from cli output.");
            }
        }
        throw new ApplicationException("Could not parse active site name from cli output, empty listing");
    }

    /**
     * True only when the registry value Install under the key reads "0x1". A missing key or value
     * gives false, and other registry IO errors become an unchecked exception.
     */
    private static boolean isURL_RewriteEnabled() {
        try {
            String regKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\IIS Extensions\\Application Request Routing";
            String install_str = WindowsRegistry.readRegistry(regKey, "Install");
            if ("0x1".equals(install_str)) {
                log.info("Application Request Routing is enabled");
                return true;
            }
            log.warning("Registration key '" + regKey + "', exists, but did not get expected value. Actual value: '" + install_str + "'");
            return false;
        }
        catch (NoSuchRegistryEntryException e) {
            log.warning(e.getMessage());
            return false;
        }
        catch (IOException e) {
            log.log(Level.SEVERE, e.getLocalizedMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates a global rewrite rule named after the app that matches "^app(.*)" and rewrites it to
     * the app on the direct Tomcat port, appending the capture: for app "foo", "foo/bar" maps to
     * /foo/bar on port 42424. It sets proxy options, one redirect rule per entry, and an
     * HTTP_IS_SSL server variable taken from {HTTPS}. A duplicate-entry failure is tolerated, but
     * it ends the command sequence at that point.
     */
    private static void addIssUrl_RewriteRule(String appName, Map<String,String> redirects) throws ApplicationException {
        log.info("Using appcmd to add URL rewrite rules");
        try {
            ProcessUtils.doShellCommand(new String[] { WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config",
                    "-section:system.webServer/rewrite/globalRules",
                    "/+\"[name='" + appName + "',enabled='True',stopProcessing='True']\"", "/commit:apphost" }, null, null);
            ProcessUtils.doShellCommand(new String[] { WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config",
                    "-section:system.webServer/rewrite/globalRules",
                    "/[name='" + appName + "',enabled='True',stopProcessing='True'].match.url:\"^" + appName + "(.*)\"",
                    "/commit:apphost" }, null, null);
            ProcessUtils.doShellCommand(new String[] { WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config",
                    "-section:system.webServer/rewrite/globalRules",
                    "/[name='" + appName + "',enabled='True',stopProcessing='True'].action.type:\"Rewrite\"",
                    "/commit:apphost" }, null, null);
            ProcessUtils.doShellCommand(new String[] { WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config",
                    "-section:system.webServer/rewrite/globalRules",
                    "/[name='" + appName + "',enabled='True',stopProcessing='True'].action.url:\"http://127.0.0.1:" + TOMCAT_HTTP_PORT + "/" + appName + "{R:1}\"",
                    "/commit:apphost" }, null, null);
            ProcessUtils.doShellCommand(new String[] { WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config",
                    "-section:system.webServer/proxy", "/preserveHostHeader:\"True\"", "/commit:apphost" }, null, null);
            ProcessUtils.doShellCommand(new String[] { WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config",
                    "-section:system.webServer/proxy", "/timeout:\"01:00:00\"", "/commit:apphost" }, null, null);
            ProcessUtils.doShellCommand(new String[] { WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config",
                    "-section:system.webServer/proxy", "/reverseRewriteHostInResponseHeaders:\"False\"",
                    "/commit:apphost" }, null, null);

            int n = 0;
            for (Map.Entry<String,String> entry : redirects.entrySet()) {
                // The first character of each key and value is dropped, on the assumption that it
                // is a leading slash. For example {"/old": "/new"} becomes rule foo Redirect0
                // matching "^old" with a Found (302) redirect to "new".
                String fromWithoutSlash = entry.getKey().substring(1);
                String toWithoutSlash = entry.getValue().substring(1);
                // Rules are numbered in the map's iteration order, starting at 0.
                String ruleName = appName + "Redirect" + n++;
                ProcessUtils.doShellCommand(new String[] { WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config",
                        "-section:system.webServer/rewrite/globalRules",
                        "/+\"[name='" + ruleName + "',enabled='True',stopProcessing='True']\"", "/commit:apphost" }, null, null);
                ProcessUtils.doShellCommand(new String[] { WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config",
                        "-section:system.webServer/rewrite/globalRules",
                        "/\"[name='" + ruleName + "',enabled='True',stopProcessing='True'].match.url:^" + fromWithoutSlash + "\"",
                        "/commit:apphost" }, null, null);
                ProcessUtils.doShellCommand(new String[] { WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config",
                        "-section:system.webServer/rewrite/globalRules",
                        "/\"[name='" + ruleName + "',enabled='True',stopProcessing='True'].action.type:Redirect\"",
                        "/commit:apphost" }, null, null);
                ProcessUtils.doShellCommand(new String[] { WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config",
                        "-section:system.webServer/rewrite/globalRules",
                        "/\"[name='" + ruleName + "',enabled='True',stopProcessing='True'].action.url:" + toWithoutSlash + "\"",
                        "/commit:apphost" }, null, null);
                ProcessUtils.doShellCommand(new String[] { WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config",
                        "-section:system.webServer/rewrite/globalRules",
                        "/\"[name='" + ruleName + "',enabled='True',stopProcessing='True'].action.appendQueryString:true\"",
                        "/commit:apphost" }, null, null);
                ProcessUtils.doShellCommand(new String[] { WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config",
                        "-section:system.webServer/rewrite/globalRules",
                        "/\"[name='" + ruleName + "',enabled='True',stopProcessing='True'].action.redirectType:Found\"",
                        "/commit:apphost" }, null, null);
            }

            ProcessUtils.doShellCommand(new String[] { WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config",
                    "-section:system.webServer/rewrite/allowedServerVariables", "/+\"[name='HTTP_IS_SSL']\"",
                    "/commit:apphost" }, null, null);
            ProcessUtils.doShellCommand(new String[] { WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config",
                    "-section:system.webServer/rewrite/globalRules",
                    "/+\"[name='" + appName + "',enabled='True',stopProcessing='True'].serverVariables.[name='HTTP_IS_SSL',value='{HTTPS}']\"",
                    "/commit:apphost" }, null, null);
        }
        catch (ProcessExecutionException | IOException e) {
            if (!e.getMessage().contains("duplicate collection entry")) {
                String message = "Problem adding IIS7 URL_Rewrite rule for " + appName;
                log.log(Level.SEVERE, message, e);
                throw new ApplicationException(message + ": " + e, e);
            }
            String message = "IIS Rewrite rules already exist for " + appName + "; this is not a problem.";
            log.log(Level.INFO, message, e);
        }
        catch (UserCanceledException e) {
            log.log(Level.WARNING, "Interrupted while adding IIS7 URL_Rewrite rule for " + appName);
        }
    }

    /**
     * Removes the app's global rule and the HTTP_IS_SSL allowed variable, and sets the proxy
     * timeout to two minutes when no other apps remain. appcmd's "Cannot find requested collection
     * element" is treated as already removed; other failures become ApplicationException.
     */
    private static void removeIssUrl_RewriteRule(String appName, boolean doOtherAppsExist) throws ApplicationException {
        try {
            ProcessUtils.doShellCommand(new String[] { WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config",
                    "-section:system.webServer/rewrite/globalRules", "/-\"[name='" + appName + "']\"",
                    "/commit:apphost" }, null, null);
            ProcessUtils.doShellCommand(new String[] { WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config",
                    "-section:system.webServer/rewrite/allowedServerVariables", "/-\"[name='HTTP_IS_SSL']\"",
                    "/commit:apphost" }, null, null);
            if (!doOtherAppsExist) {
                ProcessUtils.doShellCommand(new String[] { WINDIR + "\\System32\\inetsrv\\appcmd", "set", "config",
                        "-section:system.webServer/proxy", "/timeout:\"00:02:00\"", "/commit:apphost" }, null, null);
            }
        }
        catch (ProcessExecutionException | IOException e) {
            if (!e.getMessage().contains("Cannot find requested collection element")) {
                String message = "Problem removing IIS7 URL_Rewrite rule for " + appName;
                log.log(Level.SEVERE, message, e);
                throw new ApplicationException(message + ": " + e, e);
            }
        }
        catch (UserCanceledException e) {
            log.log(Level.WARNING, "Interrupted while removing IIS7 URL_Rewrite rule for " + appName);
        }
    }
}
