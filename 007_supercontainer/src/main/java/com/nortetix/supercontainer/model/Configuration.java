/*
 * Holds the server's settings. Its first static block merges an optional properties file into the
 * JVM system properties. The second reads the product version from a bundled resource. After that
 * it answers questions about paths, authentication, logging, platform and image features. Most
 * lookups check a system property first and fall back to a ServletContext init parameter, so
 * values from that file override web.xml. Several pieces of state are static and shared by all
 * instances: the resolved files root, the last context passed in, the standalone flag, the cached
 * Core Image decision and the one-time log setup. The thumbnails, conf, Extensions and log
 * locations are all inside the parent of the files root.
 */
package com.nortetix.supercontainer.model;

import com.nortetix.io.IOUtils;
import com.nortetix.license.client.Registration;
import com.nortetix.supercontainer.config.ResourceConfig;
import com.nortetix.supercontainer.config.ResourceConfigCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.prefs.Preferences;

import javax.servlet.ServletContext;

import java.util.Base64;

public class Configuration {

    static {
        // This block runs when the class loads, so properties from this file (such as filesFolder,
        // username, password and coreImageEnabled) are set before any getter reads them. A missing
        // file is reported and skipped, and any exception only prints a message.
        String  propertiesPath =
            "/Library/Preferences/com.nortetix.supercontainer.properties";
        
        File   file = new File(propertiesPath);
        try {
            if (file.exists()) {
                try (FileInputStream in = new FileInputStream(propertiesPath)) {
                    // Properties.load puts each entry of the file into the JVM-wide system
                    // properties, replacing any existing key with the same name.
                    System.getProperties().load(in);
                }
                System.out.println("Loading custom properties at " + propertiesPath);
            } else {
                System.out.println("No custom properties file found at " + propertiesPath);
            }
        } catch (Exception ex) {
            System.err.println("Error trying to read custom properties from file: " 
                                + file.getAbsolutePath());
        }
    }
    
    private static final Logger log = Logger.getLogger(Configuration.class.getName());

    public static final String VARIABLE_THUMB = "VariableThumb";
    public static final String RAW_DATA = "RawData";
    public static final String REGISTRATION_KEY = Configuration.class.getName() + "_Registration";
    
    public static final String FILES_FOLDER = "filesFolder";
    public static final String MAC_PATH = "macintoshFilesPath";
    public static final String WIN_PATH = "windowsFilesPath";
    public static final String VISTA_PATH = "vistaFilesPath";
    public static final String OTHER_PATH = "otherFilesPath";
    
    public static final String DEFAULT_SMALL_THUMB_SIZE = "64";
    public static final String DEFAULT_LARGE_THUMB_SIZE = "250";
    
    public static final String  DEFAULT_PORT_NUMBER = "8020";
    
    public static final short PRODUCT_CODE = 21;	// Product code used for license registration
    
    private ServletContext context;
    /**
     * Holds the context from the most recently constructed Configuration(ServletContext), so the
     * last one built wins. CoreImageResizer reads it through getStaticContext to locate its native
     * library. It stays null if only the no-argument constructor is used.
     */
    private static ServletContext staticContext;
    
    public static final byte VERSION = 2;
   
    public static final String VERSION_STRING;

    static {
        Properties properties = new Properties();
        try {
            // Reads supercontainer.properties from this class's own package on the classpath. An
            // IOException becomes a RuntimeException, so Configuration fails to load because the
            // final VERSION_STRING cannot be assigned.
            properties.load(Configuration.class.getResourceAsStream("supercontainer.properties"));
            VERSION_STRING = properties.getProperty("supercontainer.version");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Caches the resolved root for all instances after the first lookup through a context; the
     * filesFolder system property bypasses it.
     */
    private static File filesRoot;
    private static long dateLaunched;

    public static final String ACTIVATION_CODE = "activationCode";
    public static final String REGISTERED_TO = "registeredTo";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    
    private static boolean standalone;
    private static boolean logFileConfigured = false;
    
    /**
     * Works as a tri-state cache for coreImageEnabled(): it stays null until the first call on a
     * Mac and then keeps that value for the life of the JVM.
     */
    private static Boolean coreImageEnabled = null; 
    
    public Configuration() {
        
    }
    
    public Configuration(ServletContext context) {
        this.context = context;        
        staticContext = context;
    }
    
    public File getFilesRoot() {
        /*
         * The filesFolder system property, if set, overrides the
         * ServletContext init parameter.
         */
        String property = System.getProperty(FILES_FOLDER);
        if (property != null)
            return new File(property);
        
        // The context lookup happens once per JVM, and later calls return the cached root even
        // from instances with a different context. With no context and no cached root the method
        // returns null.
        if (filesRoot == null && context != null) {
            // The parameter name depends on the platform, for example macintoshFilesPath on a Mac
            // and otherFilesPath on Linux.
            String rootPath = context.getInitParameter(getPlatformKey());
            if (rootPath == null)
                throw new IllegalStateException("You must specify a '" + getPlatformKey()
                                            + "' context-param in your SuperContainer web.xml configuration file.");
            File root = new File(rootPath);
            // A relative value such as WEB-INF/files is resolved against the deployed web
            // application's directory through getRealPath.
            if (!root.isAbsolute())
                root = new File(context.getRealPath(rootPath));
            filesRoot = root;
        }
        return filesRoot;
    }
    
    /**
     * Returns a suggested files folder for each platform. In standalone mode on Vista-style
     * Windows the folder sits inside the Documents folder of the current user.name, on the drive
     * returned by getDriveLetter.
     */
    public static File defaultFilesDirectory() {
        
        String platformKey = getPlatformKey();
        if (platformKey.equals(MAC_PATH)) {
            return new File("/Users/Shared/SuperContainer/Files");
        } else if (platformKey.equals(VISTA_PATH)) {
            if (isStandalone())
                return new File(getDriveLetter() + ":\\Users\\" + System.getProperty("user.name") + "\\Documents\\SuperContainer\\Files");
            else
                return new File(getDriveLetter() + ":\\Users\\" + 
                "\\SuperContainer\\Files");
        } else if (platformKey.equals(WIN_PATH)) {
            return new File(getDriveLetter() + ":\\Documents and Settings\\SuperContainer\\Files");
        } else {
            return new File("/usr/local/SuperContainer/Files");
        }
    }
    
    public File getThumbnailsRoot() {
        return new File(getFilesRoot().getParentFile(), "thumbnails");
    }
    
    public String getSmallThumbMaxHeight() {
        return DEFAULT_SMALL_THUMB_SIZE;
    }
    
    public String getLargeThumbMaxWidth() {
       return DEFAULT_LARGE_THUMB_SIZE;
    }
    
    /**
     * Matches the lower-cased os.name. A name containing mac gives MAC_PATH, exactly windows vista
     * or windows 7 gives VISTA_PATH, other names containing win (such as windows 10) give
     * WIN_PATH, and all others give OTHER_PATH.
     */
    private static String getPlatformKey() {
        String os = System.getProperty("os.name").toLowerCase();
        if (os.indexOf("mac") >= 0) {
            return MAC_PATH;
        } else if (os.equals("windows vista")) {
            return VISTA_PATH;
        } else if (os.equals("windows 7")) {
            return VISTA_PATH;
        } else if (os.indexOf("win") >= 0) {
            return WIN_PATH;
        } else {
            return OTHER_PATH;
        }
    }
    
    /**
     * Returns the drive letter of the user's home directory, or "C" if it does not start with one.
     */
    public static String getDriveLetter() {
        // Takes the first character of user.home. D:\Users\x gives D, while /home/x gives /, which
        // fails the letter test, so C is returned.
        String driveLetter = System.getProperty("user.home").substring(0,1);
        if ( driveLetter.matches("[a-zA-Z]") ) {
            return driveLetter;
        }
        return "C";
    }
    
    public static void setDateLaunched(long date) {
        dateLaunched = date;
    }
    
    public static long getDateLaunched() {
        return dateLaunched;
    }

    /**
     * The body runs once per JVM, guarded by the static logFileConfigured flag. That flag is set
     * only after the handler is attached, so a call that throws partway leaves the flag false and
     * a later call tries again.
     */
    public void configureLogFile() throws IOException {
        if (!logFileConfigured) {
            // The log is placed beside the files folder, in its parent directory. getParentFile is
            // null for a root with no parent, and the check below turns that into a
            // RuntimeException.
            File logFolder = getFilesRoot().getParentFile();
            File logFile = new File(logFolder, "SuperContainer.log");
            char   nLogFileConflictAppendChar = 'A';
            
            /*
                If an existing log file is read-only, write to a file
                whose name has a letter appended instead.
            */
            try {
                    if (logFolder == null) {
                        throw new RuntimeException("Logging directory is not writable, please verify that the Files folder is a folder SuperContainer can write to.");
                    }
                    // The catch below turns a FileNotFoundException from IOUtils.mkdirs into an
                    // unchecked error whose message points at the folder.
                    IOUtils.mkdirs(logFolder);
                    
            } catch (FileNotFoundException e) {
                throw new RuntimeException("Logging directory is not writable, please verify that the Files folder is in a folder SuperContainer can write to.", e);
                
            }
            
            // Trace for a read-only SuperContainer.log: the first pass appends the character after
            // A, giving SuperContainer.logB. Each later pass strips that one character and appends
            // the next (logC, logD, and so on). Once the counter has passed z, an IOException is
            // thrown.
            while (logFile.exists() && !logFile.canWrite()) {
                
                if (nLogFileConflictAppendChar > 'z') {
                    throw new IOException("The log file " + logFile + " exists, but it is read-only.");
                } else {
                    String filename = logFile.getName();
                    
                    if (nLogFileConflictAppendChar > 'A') { 
                        // The appended suffix is always a single char, so this length is 1.
                        final int nFilenameSuffixLength = ("" + nLogFileConflictAppendChar).length();
                        filename = filename.substring(0, (filename.length() -  nFilenameSuffixLength));
                    }
                    
                    filename = filename + ++nLogFileConflictAppendChar;

                    logFile = new File(logFolder, filename);
                }
            }
            
            // A missing file is created and then opened to everyone through setAllAccess. If
            // createNewFile returns false or throws, an IOException is raised, with the original
            // exception attached as its cause when there is one.
            if (!logFile.exists() ) {
                boolean success = false;
                IOException thisIOException = null;
                try {
                    success = logFile.createNewFile();
                    setAllAccess( logFile );
                } catch (IOException ex) {
                    thisIOException = ex;
                }
                if  ( !success ) {
                    IOException x;
                    x = new IOException("Could not create log file at " 
                             + logFile 
                             + "; path is wrong or permission problem prevented it.");
                    if (thisIOException != null ) {
                        x.initCause(thisIOException);
                    }
                    throw x;
                }
            }
            // The handler opens with append set to false, so an existing writable log is truncated
            // each time logging is configured.
            FileHandler fh = new FileHandler(logFile.getAbsolutePath(), false);
            SimpleFormatter formatter = new SimpleFormatter();
            fh.setFormatter(formatter);
            // Attaching the handler to the com.nortetix logger lets records from every logger
            // beneath that name, including this class's, reach the file through handler
            // inheritance.
            Logger parentLogger = Logger.getLogger("com.nortetix");
            parentLogger.addHandler(fh);    
            
            log.info("Writing detailed log information to file " + logFile);
            
            logFileConfigured = true;
        }
    }
    
    /**
     * When the separator is '/', runs chmod 777 on the file and returns true only if it exits with
     * status 0; any exception gives false. On other systems nothing changes and the method returns
     * true.
     */
    private static boolean setAllAccess( File _file ) {
        if (File.separatorChar == '/') {	// Mac or Linux?
            String as[] = {"/bin/chmod","777", _file.getAbsolutePath()};
            try
            {
            	Process p = Runtime.getRuntime().exec(as);
                return p.waitFor() == 0;
            }
            catch(Exception r)
            {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Missing preference keys pass through as a null license key or company name.
     */
    public static Registration getRegistration(Preferences prefs) {
        String licenseKey = prefs.get(ACTIVATION_CODE, null);
        String registeredTo = prefs.get(REGISTERED_TO, null);

        return getRegistration(licenseKey, registeredTo);
    }

    /**
     * Every Registration is built with this class's VERSION (2) and PRODUCT_CODE (21).
     */
    public static Registration getRegistration(String licenseKey, String registeredTo) {
        Registration reg =
            new Registration(VERSION,PRODUCT_CODE);
        reg.setLicenseKey(licenseKey);
        reg.setCompanyName(registeredTo);
        return reg;
    }
    
    /**
     * The username and password come from system properties first, then from context init
     * parameters; the hash comes only from the context.
     */
    public boolean isValidAuth(String testUsername, String testPassword) {
        String username = getUsername();
        String password = getPassword();
        String passwordHash = getPasswordHash();
        
        return _isValidAuth( testUsername, testPassword, username, password, passwordHash );
    }
    
    /**
     * Checks run in this order. A configured username must match exactly. A configured hash is
     * then the only password check, and the plain password is ignored. Otherwise a configured
     * plain password must match. With nothing configured, every attempt passes.
     */
    boolean _isValidAuth(String testUsername, String testPassword, String username, String password, String passwordHash ) {
        if (username != null && !username.equals(testUsername)) {
            log.log(Level.INFO, "Login failed for '" + testUsername + "' (wrong username)");
            return false;
        }
        if (passwordHash != null) {
            if (testPassword == null)
                return false;
            // The prefix is optional, so {SHA}abc= and abc= compare the same.
            if (passwordHash.startsWith("{SHA}")) {
                passwordHash = passwordHash.substring("{SHA}".length());
            }
            try {
                // The expected value is the Base64 text of the SHA-1 digest of the password. The
                // two strings are compared as UTF-8 bytes with MessageDigest.isEqual.
                byte[] encryptedBytes = encrypt(testPassword);
                String testHash = Base64.getEncoder().encodeToString(encryptedBytes);
                if (MessageDigest.isEqual(testHash.getBytes("UTF-8"), passwordHash.getBytes("UTF-8")))
                    return true;
                log.log(Level.INFO, "Login failed for '" + testUsername + "' (wrong password hash)");
                return false;
            } catch (Throwable e) {
                // Any error here, including a missing SHA-1 algorithm, is logged and treated as a
                // failed login.
                log.log(Level.SEVERE, "Could not verify encrypted password", e);
                return false;
            }
        }
        if (password != null && !password.equals(testPassword)) {
            log.log(Level.INFO, "Login failed for '" + testUsername + "' (wrong password)");
            return false;
        }
        return true;
    }
    
    /**
     * Returns the 20-byte SHA-1 digest of the string's bytes, taken in the platform default
     * charset.
     */
    public static byte[] encrypt(String x) throws NoSuchAlgorithmException 
    {
        MessageDigest d = null;
        d = MessageDigest.getInstance("SHA-1");
        d.reset();
        d.update(x.getBytes());
        return d.digest();
    }

    /**
     * An empty system property is not null, so the context parameter is never consulted; the empty
     * value then becomes null. Setting password to an empty string therefore turns off the web.xml
     * password.
     */
    private String getPassword() {
        String result = System.getProperty(PASSWORD);
        if (result == null && context != null) {
            result = context.getInitParameter("simpleAuthPassword");
        }
        if (result != null && result.length() == 0) {
            result = null;
        }
        return result;
    }
    
    private String getPasswordHash() {
        // Unlike the username and password, the hash has no system property override, and it is
        // null when there is no context.
        String result = (context == null ? null : context.getInitParameter("simpleAuthPasswordHash"));
        if (result != null && result.length() == 0)
            result = null;
        return result;
    }

    private String getUsername() {
        String result = System.getProperty(USERNAME);
        if (result == null && context != null) {
            result = context.getInitParameter("simpleAuthUsername");
        }
        if (result != null && result.length() == 0) {
            result = null;
        }
        return result;
    }
    
    /**
     * Authentication is on when either a plain password or a hash is configured; a username alone
     * does not turn it on.
     */
    public boolean isAuthenticationEnabled() {
        return (getPassword() != null || getPasswordHash() != null);
    }

    public static boolean isMac() {
        // Uses a case-sensitive prefix test on os.name, unlike the lower-cased contains test in
        // getPlatformKey.
        return System.getProperty("os.name").startsWith("Mac");
    }
    
    public static boolean isStandalone() {
        return Configuration.standalone;
    }
    
    public static void setStandalone(boolean standalone) {
        Configuration.standalone = standalone;
    }
    
    public static ServletContext getStaticContext() {
        return Configuration.staticContext;
    }
    
    /*
        Core Image is used only on a Mac in standalone mode. It is on by
        default and can be turned off with the "coreImageEnabled" system
        property.
    */
    public static boolean coreImageEnabled() {
        // Off a Mac the result is always false, and each call overwrites the coreImageEnabled
        // system property with false.
        if (!isMac()) {
            coreImageEnabled = false;
            System.setProperty("coreImageEnabled", "false");
        } else if (coreImageEnabled == null) {
            String coreImageEnabledStringValue = System.getProperty("coreImageEnabled", "true");
            // Any value other than true (ignoring case) disables the feature. The result is
            // cached, and the log line reflects the standalone flag at the time of this first
            // call.
            coreImageEnabled = Boolean.valueOf(coreImageEnabledStringValue);
            if (coreImageEnabled && isStandalone()) {
                log.info("Enabling OS X Core Image processing");
            } else {
                log.info("Core Image processing is not enabled");
            }            
        } 
        
        // Even a cached true is reported only while the standalone flag is set, so a later
        // setStandalone call changes the result.
        return Configuration.isStandalone() && coreImageEnabled.booleanValue();
    }
    
    /*
        Quick Look previews exist only on a Mac; they are off unless the
        "quickLookEnabled" system property is "true".
    */
    public static boolean isQuickLookEnabled() {
        return isMac() && Boolean.getBoolean("quickLookEnabled");
    }
    
    public static ResourceConfig getResourceConfig(SCResource resource) {
        // Delegates to the shared ResourceConfigCache, keyed by the resource's ID.
        return ResourceConfigCache.sharedInstance().scan(resource.getResourceId());
    }
    
    public File getConfigRoot() {
        return new File(getFilesRoot().getParentFile(), "conf");
    }

    public File getExtensionsRoot() {
        return new File( getFilesRoot().getParentFile(), "Extensions");
    }    
    
    /**
     * Clears the shared ResourceConfigCache so that resource configurations are scanned again
     * after the files folder changes.
     */
    public static void filesDirectoryDidChange() {
        ResourceConfigCache cache = ResourceConfigCache.sharedInstance();
        cache.clearCache();
    }
}
