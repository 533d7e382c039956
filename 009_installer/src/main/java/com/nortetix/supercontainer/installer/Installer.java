/*
 * Installs and uninstalls the SuperContainer webapp on an FMS 9, 8 or 7 web publishing host, on OS
 * X or Windows. validateWebappsPath and validateJKFiles probe fixed path lists and record the
 * chosen version and paths in static fields. installSuperContainer, addJKMounts, restoreJKsettings
 * and removeSuperContainer then read those fields, so validation has to run first. Every Installer
 * instance shares this static state. On OS X, privileged steps go through sudo with the stored
 * password or through authopen; on Windows, files are written directly.
 */
package com.nortetix.supercontainer.installer;

import com.nortetix.io.IOUtils;
import com.nortetix.security.LoginFailedException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class Installer {
    private final static Logger log = Logger.getLogger(Installer.class.getName());
    /**
     * Any os.name not starting with "mac" is treated as Windows, so every other OS takes the
     * Windows branches and paths.
     */
    private final static boolean isOSX = System.getProperty("os.name").toLowerCase().startsWith("mac");

    // Global fields.
    private static int      FMSVERSION; // This stores the fms version.

    private static String   JK_FILE_PATH; // This stores the mod_jk file path.
    private static String   JK_FILE_NAME; // This stores the mod_jk file name.
    private static String   SC_PATH;      // This stores the supercontainer path.
    /**
     * Set together with FMSVERSION and SC_PATH by validateWebappsPath.
     */
    private static String   WEBAPPS_PATH;

    private static String   PASSWORD;     // Password handed to sudo when running privileged commands.

    // Windows Program Files directory, fetched dynamically based on Windows environment variables.
    public  static String   PROGRAM_FILES_DRIVE_AND_FOLDER;

    // These constants need to point to right directories on both OS X and Windows.
    //
    // OS X paths
    public final static String OSX_FMS9_WEBAPPS = "/Library/FileMaker Server/Web Publishing/publishing-engine/cwpe-tomcat/bin/";
    public final static String OSX_FMS8_WEBAPPS = "/Library/FileMaker Server/Web Publishing/jakarta-tomcat/webapps/";
    public final static String OSX_FMS7_WEBAPPS = "/Library/FileMaker Server 7/Web Publishing/jakarta-tomcat/webapps/";
    //
    // Windows paths
    public final static String WIN_FMS9_WEBAPPS;
    public final static String WIN_FMS8_WEBAPPS;
    public final static String WIN_FMS7_WEBAPPS;


    public final static String OSX_FMS9_JK     = "/Library/FileMaker Server/Admin/admin-helper/WEB-INF/conf/mod_jk.conf";
    public final static String OSX_FMS8_JK     = "/Library/FileMaker Server/Web Publishing/web-configuration/WEB-INF/conf/mod_jk_paths.conf";
    public final static String OSX_FMS7_JK     = "/Library/FileMaker Server 7/Web Publishing/web-configuration/WEB-INF/conf/mod_jk_paths.conf";

    public final static String WIN_FMS9_JK;
    public final static String WIN_FMS8_JK;
    public final static String WIN_FMS7_JK;

    public final static String  OSX_SC_FMS9_PATH    = "/Library/FileMaker Server/Web Publishing/publishing-engine/cwpe-tomcat/bin/SuperContainer/";
    public final static String  OSX_SC_FMS8_PATH    = "/Library/FileMaker Server/Web Publishing/jakarta-tomcat/webapps/SuperContainer/";
    public final static String  OSX_SC_FMS7_PATH    = "/Library/FileMaker Server 7/Web Publishing/jakarta-tomcat/webapps/SuperContainer/";


    public final static String  WIN_SC_FMS9_PATH;
    public final static String  WIN_SC_FMS8_PATH;
    public final static String  WIN_SC_FMS7_PATH;

    public final static String  OSX_FMS9_JK_FILENAME = "mod_jk.conf";
    public final static String  OSX_FMS8_JK_FILENAME = "mod_jk_paths.conf";
    public final static String  OSX_FMS7_JK_FILENAME = "mod_jk_paths.conf";

    public final static String  WIN_FMS9_JK_FILENAME = "uriworkermap.properties";
    public final static String  WIN_FMS8_JK_FILENAME = "uriworkermap.properties";
    public final static String  WIN_FMS7_JK_FILENAME = "uriworkermap.properties";

    static {
    	// If PROGRAMFILES is unset, the concatenations below start with the text "null", so no
    	// Windows path will exist and validation returns false.
    	PROGRAM_FILES_DRIVE_AND_FOLDER = System.getenv("PROGRAMFILES");
    	
    	if (!isOSX) {
    		// When PROGRAMFILES(X86) is set and exists, it replaces PROGRAMFILES, so the Windows
    		// paths below are built under that folder.
    		String PROGRAM_FILES_DRIVE_AND_FOLDER_64BIT = System.getenv("PROGRAMFILES(X86)");
    		if (PROGRAM_FILES_DRIVE_AND_FOLDER_64BIT != null && new File(PROGRAM_FILES_DRIVE_AND_FOLDER_64BIT).exists()) 
    		PROGRAM_FILES_DRIVE_AND_FOLDER = PROGRAM_FILES_DRIVE_AND_FOLDER_64BIT;
    	}
    	
    	// Paths where FMS SuperContainer webapp is expected to be installed
        WIN_FMS9_WEBAPPS    = PROGRAM_FILES_DRIVE_AND_FOLDER + "/FileMaker/FileMaker Server/Web Publishing/publishing-engine/cwpe-tomcat/bin/";
        WIN_FMS8_WEBAPPS    = PROGRAM_FILES_DRIVE_AND_FOLDER + "/FileMaker/FileMaker Server/Web Publishing/jakarta-tomcat/webapps/";
        WIN_FMS7_WEBAPPS    = PROGRAM_FILES_DRIVE_AND_FOLDER + "/FileMaker/FileMaker Server 7/Web Publishing/jakarta-tomcat/webapps/";
    	
    	WIN_FMS9_JK         = PROGRAM_FILES_DRIVE_AND_FOLDER + "/FileMaker/FileMaker Server/Admin/admin-helper/WEB-INF/conf/uriworkermap.properties";
        WIN_FMS8_JK         = PROGRAM_FILES_DRIVE_AND_FOLDER + "/FileMaker/FileMaker Server/Web Publishing/web-configuration/WEB-INF/conf/uriworkermap.properties";
        WIN_FMS7_JK         = PROGRAM_FILES_DRIVE_AND_FOLDER + "/FileMaker/FileMaker Server 7/Web Publishing/web-configuration/WEB-INF/conf/uriworkermap.properties";
        
    	WIN_SC_FMS9_PATH    = PROGRAM_FILES_DRIVE_AND_FOLDER + "/FileMaker/FileMaker Server/Web Publishing/publishing-engine/cwpe-tomcat/bin/SuperContainer/";
        WIN_SC_FMS8_PATH    = PROGRAM_FILES_DRIVE_AND_FOLDER + "/FileMaker/FileMaker Server/Web Publishing/jakarta-tomcat/webapps/SuperContainer/";
        WIN_SC_FMS7_PATH    = PROGRAM_FILES_DRIVE_AND_FOLDER + "/FileMaker/FileMaker Server 7/Web Publishing/jakarta-tomcat/webapps/SuperContainer/";
    }

    public static int getFMSVersion() {
        return FMSVERSION;
    }

    public static String getJKFilePath() {
        return JK_FILE_PATH;
    }

    public static String getSCPath() {
        return SC_PATH;
    }

    public static String getPassword() {
        return PASSWORD;
    }
    public static void setPassword(String password) {
        PASSWORD = password;
    }

    /**
     * Probes versions newest first and stops at the first folder that exists, so if both the FMS 9
     * and FMS 8 folders exist, it records 9. On false, FMSVERSION, WEBAPPS_PATH and SC_PATH keep
     * whatever values they had before.
     */
    public boolean validateWebappsPath() {
        if (isOSX) {
            if (new File(OSX_FMS9_WEBAPPS).exists()) {
                FMSVERSION = 9;
                WEBAPPS_PATH = OSX_FMS9_WEBAPPS;
                SC_PATH      = OSX_SC_FMS9_PATH;
                return true;
            } else if (new File(OSX_FMS8_WEBAPPS).exists()) {
                FMSVERSION = 8;
                WEBAPPS_PATH = OSX_FMS8_WEBAPPS;
                SC_PATH      = OSX_SC_FMS8_PATH;
                return true;
            } else if (new File(OSX_FMS7_WEBAPPS).exists()) {
                FMSVERSION = 7;
                WEBAPPS_PATH = OSX_FMS7_WEBAPPS;
                SC_PATH      = OSX_SC_FMS7_PATH;
                return true;
            }
        } else {
            if (new File(WIN_FMS9_WEBAPPS).exists()) {
                FMSVERSION = 9;
                WEBAPPS_PATH = WIN_FMS9_WEBAPPS;
                SC_PATH      = WIN_SC_FMS9_PATH;
                return true;
            } else if (new File(WIN_FMS8_WEBAPPS).exists()) {
                FMSVERSION = 8;
                WEBAPPS_PATH = WIN_FMS8_WEBAPPS;
                SC_PATH      = WIN_SC_FMS8_PATH;
                return true;
            } else if (new File(WIN_FMS7_WEBAPPS).exists()) {
                FMSVERSION = 7;
                WEBAPPS_PATH = WIN_FMS7_WEBAPPS;
                SC_PATH      = WIN_SC_FMS7_PATH;
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the first existing JK file in 9, 8, 7 order, without looking at FMSVERSION. Callers
     * must run this before any method that reads JK_FILE_PATH.
     */
    public boolean validateJKFiles() {

        if (isOSX) {
            if (new File(OSX_FMS9_JK).exists()) {
                JK_FILE_PATH = OSX_FMS9_JK;
                JK_FILE_NAME = OSX_FMS9_JK_FILENAME;
                return true;
            } else if (new File(OSX_FMS8_JK).exists()) {
                JK_FILE_PATH = OSX_FMS8_JK;
                JK_FILE_NAME = OSX_FMS8_JK_FILENAME;
                return true;
            } else if (new File(OSX_FMS7_JK).exists()) {
                JK_FILE_PATH = OSX_FMS7_JK;
                JK_FILE_NAME = OSX_FMS7_JK_FILENAME;
                return true;
            }
        } else {
            if (new File(WIN_FMS9_JK).exists()) {
                JK_FILE_PATH = WIN_FMS9_JK;
                JK_FILE_NAME = WIN_FMS9_JK_FILENAME;
                return true;
            } else if (new File(WIN_FMS8_JK).exists()) {
                JK_FILE_PATH = WIN_FMS8_JK;
                JK_FILE_NAME = WIN_FMS8_JK_FILENAME;
                return true;
            } else if (new File(WIN_FMS7_JK).exists()) {
                JK_FILE_PATH = WIN_FMS7_JK;
                JK_FILE_NAME = WIN_FMS7_JK_FILENAME;
                return true;
            }
        }
        return false;
    }

    /**
     * Runs validateWebappsPath again and ignores its result. If nothing was found and FMSVERSION
     * is still 0, none of the clauses match and this returns false.
     */
    public boolean isSuperContainerInstalled() {
        validateWebappsPath();

        if (isOSX) {
            // Each clause pairs a version with the SuperContainer path for that same version, so
            // this checks whether the SC_PATH just chosen exists.
            return (FMSVERSION == 9 && new File(OSX_SC_FMS9_PATH).exists()) ||
                   (FMSVERSION == 8 && new File(OSX_SC_FMS8_PATH).exists()) ||
                   (FMSVERSION == 7 && new File(OSX_SC_FMS7_PATH).exists());
        }

        return (FMSVERSION == 9 && new File(WIN_SC_FMS9_PATH).exists()) ||
               (FMSVERSION == 8 && new File(WIN_SC_FMS8_PATH).exists()) ||
               (FMSVERSION == 7 && new File(WIN_SC_FMS7_PATH).exists());
    }

    /**
     * sudo -k drops cached sudo credentials, so the next sudo command cannot reuse an earlier
     * login. On Windows this does nothing.
     */
    private static void clearSudo() throws LoginFailedException, IOException {
        if (isOSX) {
            String[] cmd = {"sudo", "-k"};
            executeCommand(cmd);
        }
    }

    /**
     * On OS X, the old web.xml is parked in /tmp and null is returned. _copySCWithSettings later
     * moves it back from /tmp. On Windows, the file's bytes are returned instead.
     */
    private byte[] readOldWebXML(String scFolder) throws IOException, LoginFailedException {
        if (isOSX) {
            clearSudo();
            String[] cmd = {"sudo", "cp", scFolder + "WEB-INF/web.xml", "/tmp"};
            executeCommand(cmd);

            return null;
        } else {
            // scFolder must end with a separator, because "WEB-INF/web.xml" is appended directly.
            File webXML = new File(scFolder + "WEB-INF/web.xml");
            if (!webXML.exists()) {
                throw new RuntimeException("web.xml file not found.");
            }

            return IOUtils.fileAsBytes(webXML);
        }
    }


    /**
     * Reads until end of stream, so this blocks until the process closes its output. Each read
     * logs the text gathered so far at FINE.
     */
    private static void dumpStream(InputStream in) throws IOException {
        StringBuffer buffer = new StringBuffer();

        int eachChar;
        while ( (eachChar = in.read()) != -1) {
            buffer.append((char)eachChar);
            log.log(Level.FINE, buffer.toString());
        }
    }

    /**
     * A null environment makes the child inherit this JVM's environment. The command runs in the
     * JVM's working directory.
     */
    private static void executeCommand(String[] cmd) throws IOException, LoginFailedException {
        String cwp = System.getProperty("user.dir");
        Process p = Runtime.getRuntime().exec(cmd, null, new File(cwp));
        // The stored PASSWORD goes to SudoEnabler's login after the process starts, so setPassword
        // must be called before any sudo command.
        new SudoEnabler(p).login(PASSWORD);
        log.log(Level.FINE, "Input Stream:");
        // Only stdout is drained, and the method returns once it ends; the exit status is never
        // read.
        dumpStream(p.getInputStream());
    }

    /**
     * The source is resolved against the working directory, so the installer has to be started
     * from the download folder. An "Access is denied" FileNotFoundException is shown in a dialog
     * and then rethrown; any other is rethrown.
     */
    private void _copySC(String deployDir) throws IOException, LoginFailedException {
        log.log(Level.INFO, "Copying SuperContainer to WebApps");
        File srcDir = new File("./SuperContainer");
        if (!srcDir.exists()) {
            throw new FileNotFoundException("The installer must be placed in your SuperContainer download directory to function.  Could not locate file " + srcDir);
        }
        File destDir = new File(deployDir);
        try {
        	// copyDirectory writes the contents of ./SuperContainer into deployDir. A
        	// FileNotFoundException from a write it cannot make is handled below.
        	IOUtils.copyDirectory(srcDir, destDir);
        } catch (FileNotFoundException e) {
        	// Check if it's access denied
        	if (e.getMessage().indexOf("Access is denied") != -1) {
                JOptionPane.showMessageDialog(null, "Can't write to the installation directory, please make sure you are logged in with an administrative account.");
                throw e;
        	} else {
        		throw e; 
        	}
        }
    }

    /**
     * For OS X, this expects readOldWebXML to have already copied web.xml to /tmp; for Windows, it
     * expects settings to hold that file's bytes. Both must come from the same SC_PATH.
     */
    private void _copySCWithSettings(byte[] settings) throws IOException, LoginFailedException {
        _copySC(SC_PATH);
        log.log(Level.INFO, "Copying settings from previous installation");

        if (isOSX) {
            clearSudo();
            // Running mv after _copySC replaces the freshly copied default web.xml with the saved
            // one.
            String[] cmd = {"sudo", "mv", "/tmp/web.xml", SC_PATH + "WEB-INF/"};
            executeCommand(cmd);
        } else {
            // The fresh default web.xml must be deleted first; if the delete fails, a
            // RuntimeException stops the restore.
            File webXML = new File(SC_PATH + "WEB-INF/web.xml");
            if (!webXML.delete()) {
                throw new RuntimeException("Could not delete default web.xml file before rolling back settings");
            }
            webXML.createNewFile();
            FileOutputStream out = new FileOutputStream(webXML);
            ByteArrayInputStream in = new ByteArrayInputStream(settings);
            try {
                IOUtils.writeInputToOutput(in, out, 8192);
            } finally {
                in.close();
                out.close();
            }
        }
    }


    /**
     * SC_PATH is set by validateWebappsPath, either inside isSuperContainerInstalled or earlier in
     * runInstaller.
     */
    private void installSuperContainer() throws IOException, LoginFailedException {
    	if (isSuperContainerInstalled()) {
	       	// The temporary copy lives only until the JVM exits, so the saved settings survive
	       	// just this run.
	       	File tempFile = File.createTempFile("web", ".xml");
	    	tempFile.deleteOnExit();
	    	log.info("Saving current settings...");
	    	// The existing web.xml is saved before _copySC overwrites it, so the user's settings
	    	// are not replaced by the packaged defaults.
	    	IOUtils.copyFile( new File(SC_PATH + "WEB-INF/web.xml"), tempFile);
	    	_copySC(SC_PATH); // overwrite the old installation
	    	log.info("Restoring saved settings...");
	    	// The saved copy is written back over the web.xml that _copySC just installed.
	    	IOUtils.copyFile(tempFile, new File(SC_PATH + "WEB-INF/web.xml"));    		
    	} else {
    		_copySC(SC_PATH); // install
    	}
    }

    private void addJKMounts() throws IOException, LoginFailedException, InterruptedException {
        // If any line of the JK file already mentions SuperContainer, the file is left unchanged,
        // so running the installer twice does not add duplicate mounts.
        if (supercontainerAlreadyMounted())  {
            log.log(Level.INFO, "SuperContainer already mounted from a previous installation");
            return;
        }

        log.log(Level.INFO, "Adding SuperContainer MOD_JK mounts");
        // A copy of the unchanged JK file is kept under a name that ensureUniqueFilename derives
        // from JK_FILE_PATH + ".bak". restoreJKsettings only looks for the exact ".bak" name.
        File backupFile = IOUtils.ensureUniqueFilename(new File(JK_FILE_PATH + ".bak"));
        File jkFile = new File(JK_FILE_PATH);
        IOUtils.copyFile(jkFile, backupFile);
        // The whole file is read into memory and the mount lines are appended to it. The result is
        // then written back in one piece.
        String jkSettings = IOUtils.fileAsString(jkFile);
        if (isOSX) {
            // FMS 9 and older versions use different directive spellings; both start with a
            // newline so the first directive does not join the file's last line.
            if ( FMSVERSION == 9 ) {
                jkSettings += "\nJkFmMount /SuperContainer cwpe" + "\n" +
                              "JkFmMount /SuperContainer/* cwpe";
            } else {
                jkSettings += "\nJKFmMount /SuperContainer cwpe" + "\n" +
                              "JKFmMount /SuperContainer/* cwpe";
            }

            log.log(Level.INFO, "using authopen command.");
            // authopen -w writes its standard input to the named file, so the new content is sent
            // through the process's output stream.
            String[] cmds = {"/usr/libexec/authopen", "-w", jkFile.getAbsolutePath()};
            Process process = Runtime.getRuntime().exec(cmds);
            OutputStream out = process.getOutputStream();
            try {
                out.write(jkSettings.getBytes("utf-8"));
            } finally {
                // Closing the stream signals end of input to authopen, which it needs before it
                // can finish and before waitFor can return.
                out.close();
            }

            int result = process.waitFor();
            // This check only runs when assertions are enabled with -ea; otherwise a nonzero
            // authopen exit goes unnoticed.
            assert result == 0 : result;
        } else {
            jkSettings += System.getProperty("line.separator") + "/SuperContainer=cwpe" +
                          System.getProperty("line.separator") + "/SuperContainer/*=cwpe";
            // Next step, write the jkSettings back into the jk file.

            if (!jkFile.delete()){
                throw new RuntimeException("Could not delete the JK file");
            }

            // The JK file is deleted and recreated before writing. If either step fails, a
            // RuntimeException stops the install, leaving only the backup copy.
            if (!jkFile.createNewFile()) {
                throw new RuntimeException("Could not create new JK file");
            }

            FileOutputStream out = new FileOutputStream(jkFile);
            // getBytes() with no argument uses the platform default charset, unlike the UTF-8
            // write in the OS X branch.
            ByteArrayInputStream in = new ByteArrayInputStream(jkSettings.getBytes());
            try {
                IOUtils.writeInputToOutput(in, out, 8192);
            } finally {
                in.close();
                out.close();
            }
        }

        // When assertions are enabled, this confirms the written file now passes the same check
        // used at the start of the method.
        assert (supercontainerAlreadyMounted());
    }
    
    /**
     * The check is a case-sensitive substring match on each line. Any line containing
     * "SuperContainer", including a comment, counts as mounted.
     */
    private boolean supercontainerAlreadyMounted() throws IOException {
        // JK_FILE_PATH must already be set by validateJKFiles. A missing file causes a
        // FileNotFoundException.
        BufferedReader br = new BufferedReader(new FileReader( JK_FILE_PATH ));
        try {
            String eachLine = null;
            while ((eachLine = br.readLine()) != null) {
                if (eachLine.indexOf("SuperContainer") != -1) {
                    return true;
                }
            }
            return false;
        } finally {
            br.close();
        }
    }

    /**
     * Only OS X is affected. Group ownership and group read/write are set recursively on the
     * shared save folder, in that order.
     */
    public void setPermissions() throws LoginFailedException, IOException {
        if (isOSX) {
            log.log(Level.INFO, "Setting permissions on default save location.");
            clearSudo();
            String[] cmd = {"sudo", "chgrp", "-R", "fmsadmin", "/Users/Shared/SuperContainer/"};
            executeCommand(cmd);
            // Credentials are cleared again so the chmod also goes through a fresh sudo login.
            clearSudo();
            String[] chmodCmd = {"sudo", "chmod", "-R", "g+rw", "/Users/Shared/SuperContainer/"};
            executeCommand(chmodCmd);
        }
    }

    public void runInstaller() throws IOException, LoginFailedException, InterruptedException{
        // A new instance is used, but it shares the static fields, so the paths it validates are
        // also the ones getSCPath and getJKFilePath report.
        Installer installer = new Installer();
        // The order matters: the webapps check sets SC_PATH and FMSVERSION, the JK check sets
        // JK_FILE_PATH, and both must happen before files are copied or mounts are written.
        if (installer.validateWebappsPath()) {
            if (installer.validateJKFiles()) {
                installer.installSuperContainer();
                installer.addJKMounts();
            } else {
                throw new IllegalStateException("Web Publishing is not deployed and not integrated with webserver. If you're using FMS 9, please run the Deployment Assistant.");
            }
        } else {
            throw new IllegalStateException("Can not find FileMaker Server - Web Publishing engine. Please make sure Web Publishing Engine is installed and try again.");
        }
    }

    public void runUninstaler() throws LoginFailedException, IOException, InterruptedException {
        Installer installer = new Installer();
        // isSuperContainerInstalled repeats this validation, so this call only sets the static
        // fields early.
        installer.validateWebappsPath();

        // If no installed webapp is found, nothing is changed, and that includes the JK file.
        if (installer.isSuperContainerInstalled()) {
            installer.removeSuperContainer();
            if (installer.validateJKFiles()) {
                // The webapp is removed before the mounts are taken out of the JK file.
                // supercontainerAlreadyMounted can run here because validateJKFiles has just set
                // JK_FILE_PATH.
                if (supercontainerAlreadyMounted()) {
                    installer.restoreJKsettings();
                } else {
                    log.log(Level.INFO, "SuperContainer is not mounted.");
                }
            } else {
                log.log(Level.INFO, "JK file does not exist.");
            }
        }
    }

    /**
     * With a backup, its content is restored over the JK file; without one, lines from the current
     * file are filtered. Either way, the file is written through authopen on OS X and directly
     * elsewhere.
     */
    private void restoreJKsettings() throws IOException, LoginFailedException, InterruptedException {
        log.log(Level.INFO, "Restoring JK settings...");
        // Only the exact name JK_FILE_PATH + ".bak" is checked for.
        File backupFile = new File(JK_FILE_PATH + ".bak");
        File jkFile = new File(JK_FILE_PATH);
        // Both the read and the branch below depend on this same existence test, so the two always
        // agree about whether a backup is used.
        String jkSettings = IOUtils.fileAsString(backupFile.exists() ? backupFile : jkFile);

        // With a backup, write it back over the jk file; otherwise strip our lines from the current file.
        if (backupFile.exists()) {
            String[] cmds = {"/usr/libexec/authopen", "-w", jkFile.getAbsolutePath()};
            // authopen is OS X's; elsewhere the file is written directly, as addJKMounts does.
            Process process = isOSX ? Runtime.getRuntime().exec(cmds) : null;
            OutputStream out = isOSX ? process.getOutputStream() : new FileOutputStream(jkFile);
            try {
                out.write(jkSettings.getBytes("utf-8"));
            } finally {
                out.close();
            }

            // Outside OS X there is no process to wait for, so the result is fixed at 0.
            int result = isOSX ? process.waitFor() : 0;
            assert result == 0 : result;

            // The backup is deleted only after the JK file has been rewritten from it, so a failed
            // write leaves the backup in place.
            if (!backupFile.delete()){
                throw new RuntimeException("could not remove the jk settings backup file.");
            }
        } else {
            // We need to do this line-by-line so we remove only our lines, we can't just restore the backup
            BufferedReader br = new BufferedReader(new StringReader(jkSettings));
            // Example: the lines "A", "/SuperContainer=cwpe", "B" are rewritten as just "A" and
            // "B".
            String eachLine = null;

            String[] cmds = {"/usr/libexec/authopen", "-w", jkFile.getAbsolutePath()};
            Process process = isOSX ? Runtime.getRuntime().exec(cmds) : null;
            OutputStream out = isOSX ? process.getOutputStream() : new FileOutputStream(jkFile);
            // Output uses the platform default charset, and println ends lines with the platform
            // line separator, so the original line endings may change.
            OutputStreamWriter writer = new OutputStreamWriter(out);
            PrintWriter pw = new PrintWriter(writer);

            try {
                while ((eachLine = br.readLine()) != null) {
                    // This is the same substring test used by supercontainerAlreadyMounted, so any
                    // line it would count as a mount is dropped.
                    if (eachLine.indexOf("SuperContainer") == -1) {
                        pw.println(eachLine);
                        pw.flush();
                    }
                }
            } finally {
                // Closing the PrintWriter also closes the underlying stream. On OS X that ends
                // authopen's input, which must happen before waitFor.
                pw.close();
                br.close();
            }

            int result = isOSX ? process.waitFor() : 0;
            assert result == 0 : result;
        }
        log.log(Level.INFO, "Done restoring JK settings.");
    }

    /**
     * Every file under SC_PATH is deleted. If deleteRecursive reports failure, a dialog is shown
     * and an IOException is thrown.
     */
    private void removeSuperContainer() throws LoginFailedException, IOException {
        log.log(Level.INFO, "Removing SuperContainer...");

        File dir = new File(SC_PATH);
        if (!IOUtils.deleteRecursive(dir)) {
        	JOptionPane.showMessageDialog(null, "Can't remove SuperContainer, please make sure you are logged in with an administrative account.");
        	throw new IOException("Failed to remove SuperContianer webapp from " + SC_PATH);
        }
 
        log.log(Level.INFO, "Done removing SuperContainer.");
    }

    /**
     * Runs a full install with a fixed password.
     */
    public static void main(String[] args) throws LoginFailedException, IOException, InterruptedException {
        Installer installer = new Installer();
        // The password has to be set before runInstaller, because sudo commands hand it to
        // SudoEnabler's login.
        setPassword("TEST");
        installer.runInstaller();
    }
}
