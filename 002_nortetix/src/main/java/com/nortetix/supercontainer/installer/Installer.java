/*
 * Installs and removes a web application folder named SuperContainer under a server's web
 * publishing tree, and adds or strips its mount lines in the connector configuration file. An
 * os.name starting with "mac" selects the /Library paths and sudo shell commands; any other value
 * selects paths under the Program Files folder and plain Java file calls. validateWebappsPath and
 * validateJKFiles probe candidate locations and store the version, folders and config path in
 * static fields that later steps read, so they must run first. runInstaller copies the folder
 * while keeping an existing web.xml, adds the mounts and sets permissions; runUninstaler deletes
 * the folder and restores or filters the config. Every sudo command goes through executeCommand,
 * which supplies the stored password, so setPassword must come first.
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
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 *	
 *	A SuperContainer installer.  
 * 
 */

public class Installer {
    private static final Logger log = Logger.getLogger(Installer.class.getName());
	/**
	 * Only a "mac" prefix selects the OS X branches; every other operating system takes the
	 * Windows branches throughout.
	 */
	private static final boolean isOSX = System.getProperty("os.name").toLowerCase().startsWith("mac");
	
	/**
	 * Holds 9, 8 or 7 once validateWebappsPath finds a folder, and stays at the int default 0
	 * until then.
	 */
	private static int FMSVERSION;
	private static String JK_FILE_PATH;
	private static String JK_FILE_NAME;
	private static String SC_PATH;
	private static String WEBAPPS_PATH;
	private static String PASSWORD;
	/**
	 * Temporary copy of the old web.xml on OS X, written by readOldWebXML and moved back into the
	 * new install by _copySCWithSettings.
	 */
	private static File OLD_WEB_XML;

	public static String PROGRAM_FILES_DRIVE_AND_FOLDER = System.getenv("PROGRAMFILES");
	static { 
	    // Static initializers run in textual order, so this swap happens before the WIN_ constants
	    // below are built from the folder value.
	    if (!isOSX) {
    		String PROGRAM_FILES_DRIVE_AND_FOLDER_64BIT = System.getenv("PROGRAMFILES(X86)");
    		// The x86 folder replaces PROGRAMFILES only when the variable is set and the folder
    		// exists on disk.
    		if (PROGRAM_FILES_DRIVE_AND_FOLDER_64BIT != null && new File(PROGRAM_FILES_DRIVE_AND_FOLDER_64BIT).exists()) {
    			PROGRAM_FILES_DRIVE_AND_FOLDER = PROGRAM_FILES_DRIVE_AND_FOLDER_64BIT;
    		}
	    }
	}

	// CONSTANTS
	public static final String OSX_FMS9_WEBAPPS = "/Library/FileMaker Server/Web Publishing/publishing-engine/cwpe-tomcat/bin/";
	public static final String OSX_FMS8_WEBAPPS = "/Library/FileMaker Server/Web Publishing/jakarta-tomcat/webapps/";
	public static final String OSX_FMS7_WEBAPPS = "/Library/FileMaker Server 7/Web Publishing/jakarta-tomcat/webapps/";
	/**
	 * These paths are fixed when the class loads, so changing PROGRAM_FILES_DRIVE_AND_FOLDER
	 * afterwards does not move them.
	 */
	public static final String WIN_FMS9_WEBAPPS = PROGRAM_FILES_DRIVE_AND_FOLDER + "/FileMaker/FileMaker Server/Web Publishing/publishing-engine/cwpe-tomcat/bin/";
	public static final String WIN_FMS8_WEBAPPS = PROGRAM_FILES_DRIVE_AND_FOLDER + "/FileMaker/FileMaker Server/Web Publishing/jakarta-tomcat/webapps/";
	public static final String WIN_FMS7_WEBAPPS = PROGRAM_FILES_DRIVE_AND_FOLDER + "/FileMaker/FileMaker Server 7/Web Publishing/jakarta-tomcat/webapps/";
	public static final String OSX_FMS9_JK = "/Library/FileMaker Server/Admin/admin-helper/WEB-INF/conf/mod_jk.conf";
	public static final String OSX_FMS8_JK = "/Library/FileMaker Server/Web Publishing/web-configuration/WEB-INF/conf/mod_jk_paths.conf";
	public static final String OSX_FMS7_JK = "/Library/FileMaker Server 7/Web Publishing/web-configuration/WEB-INF/conf/mod_jk_paths.conf";
	public static final String WIN_FMS9_JK = PROGRAM_FILES_DRIVE_AND_FOLDER + "/FileMaker/FileMaker Server/Admin/admin-helper/WEB-INF/conf/uriworkermap.properties";
	public static final String WIN_FMS8_JK = PROGRAM_FILES_DRIVE_AND_FOLDER + "/FileMaker/FileMaker Server/Web Publishing/web-configuration/WEB-INF/conf/uriworkermap.properties";
	public static final String WIN_FMS7_JK = PROGRAM_FILES_DRIVE_AND_FOLDER + "/FileMaker/FileMaker Server 7/Web Publishing/web-configuration/WEB-INF/conf/uriworkermap.properties";
	public static final String OSX_SC_FMS9_PATH = "/Library/FileMaker Server/Web Publishing/publishing-engine/cwpe-tomcat/bin/SuperContainer/";
	public static final String OSX_SC_FMS8_PATH = "/Library/FileMaker Server/Web Publishing/jakarta-tomcat/webapps/SuperContainer/";
	public static final String OSX_SC_FMS7_PATH = "/Library/FileMaker Server 7/Web Publishing/jakarta-tomcat/webapps/SuperContainer/";
	public static final String WIN_SC_FMS9_PATH = PROGRAM_FILES_DRIVE_AND_FOLDER + "/FileMaker/FileMaker Server/Web Publishing/publishing-engine/cwpe-tomcat/bin/SuperContainer/";
	public static final String WIN_SC_FMS8_PATH = PROGRAM_FILES_DRIVE_AND_FOLDER + "/FileMaker/FileMaker Server/Web Publishing/jakarta-tomcat/webapps/SuperContainer/";
	public static final String WIN_SC_FMS7_PATH = PROGRAM_FILES_DRIVE_AND_FOLDER + "/FileMaker/FileMaker Server 7/Web Publishing/jakarta-tomcat/webapps/SuperContainer/";
	/**
	 * On OS X the chosen name also serves as the prefix of the temporary file that addJKMounts
	 * writes.
	 */
	public static final String OSX_FMS9_JK_FILENAME = "mod_jk.conf";
	public static final String OSX_FMS8_JK_FILENAME = "mod_jk_paths.conf";
	public static final String OSX_FMS7_JK_FILENAME = "mod_jk_paths.conf";
	public static final String WIN_FMS9_JK_FILENAME = "uriworkermap.properties";
	public static final String WIN_FMS8_JK_FILENAME = "uriworkermap.properties";
	public static final String WIN_FMS7_JK_FILENAME = "uriworkermap.properties";
	
	// GETTERS / SETTERS
	public static int getFMSVersion() {
		return Installer.FMSVERSION;
	}
	public static String getJKFilePath() {
		return Installer.JK_FILE_PATH;
	}
	public static String getSCPath() {
		return Installer.SC_PATH;
	}
	public static String getPassword() {
		return Installer.PASSWORD;
	}
	public static void setPassword(String password) {
		Installer.PASSWORD = password;
	}
	
	
	//////// VALIDATION
	
	public boolean validateWebappsPath () {
		// Versions are probed newest first and the first existing folder wins, so with both the 9
		// and 8 folders present the result is 9; returning false leaves all three fields
		// untouched.
		if (isOSX) {
		if (new File(OSX_FMS9_WEBAPPS).exists()) {
			FMSVERSION = 9;
			WEBAPPS_PATH = OSX_FMS9_WEBAPPS;
			SC_PATH = OSX_SC_FMS9_PATH;
			return true;
		}
		if (new File(OSX_FMS8_WEBAPPS).exists()) {
			FMSVERSION = 8;
			WEBAPPS_PATH = OSX_FMS8_WEBAPPS;
			SC_PATH = OSX_SC_FMS8_PATH;
			return true;
		}
		if (new File(OSX_FMS7_WEBAPPS).exists()) {
			FMSVERSION = 7;
			WEBAPPS_PATH = OSX_FMS7_WEBAPPS;
			SC_PATH = OSX_SC_FMS7_PATH;
			return true;
		}
		} else {
			if (new File(WIN_FMS9_WEBAPPS).exists()) {
				FMSVERSION = 9;
				WEBAPPS_PATH = WIN_FMS9_WEBAPPS;
				SC_PATH = WIN_SC_FMS9_PATH;
				return true;
			}
			if (new File(WIN_FMS8_WEBAPPS).exists()) {
				FMSVERSION = 8;
				WEBAPPS_PATH = WIN_FMS8_WEBAPPS;
				SC_PATH = WIN_SC_FMS8_PATH;
				return true;
			}
			if (new File(WIN_FMS7_WEBAPPS).exists()) {
				FMSVERSION = 7;
				WEBAPPS_PATH = WIN_FMS7_WEBAPPS;
				SC_PATH = WIN_SC_FMS7_PATH;
				return true;
			}
		}
		return false;
	}
	
	public boolean validateJKFiles () {
		if (isOSX) {
		// Same newest-first probing as validateWebappsPath, but independent of it, so the chosen
		// config file need not match the detected version.
		if (new File(OSX_FMS9_JK).exists()) {
			JK_FILE_PATH = OSX_FMS9_JK;
			JK_FILE_NAME = OSX_FMS9_JK_FILENAME;
			return true;
		}
		if (new File(OSX_FMS8_JK).exists()) {
			JK_FILE_PATH = OSX_FMS8_JK;
			JK_FILE_NAME = OSX_FMS8_JK_FILENAME;
			return true;
		}
		if (new File(OSX_FMS7_JK).exists()) {
			JK_FILE_PATH = OSX_FMS7_JK;
			JK_FILE_NAME = OSX_FMS7_JK_FILENAME;
			return true;
		}
		} else {
			if (new File(WIN_FMS9_JK).exists()) {
				JK_FILE_PATH = WIN_FMS9_JK;
				JK_FILE_NAME = WIN_FMS9_JK_FILENAME;
				return true;
			}
			if (new File(WIN_FMS8_JK).exists()) {
				JK_FILE_PATH = WIN_FMS8_JK;
				JK_FILE_NAME = WIN_FMS8_JK_FILENAME;
				return true;
			}
			if (new File(WIN_FMS7_JK).exists()) {
				JK_FILE_PATH = WIN_FMS7_JK;
				JK_FILE_NAME = WIN_FMS7_JK_FILENAME;
				return true;
			}
		}
		return false;
	}
	
	
	///////// INSTALLER
	
	public boolean isSuperContainerInstalled () {
		// Re-runs detection; with nothing found FMSVERSION stays 0, every clause below is false
		// and the result is false.
		this.validateWebappsPath();

		if (isOSX) {
		return ( (FMSVERSION == 9 && new File(OSX_SC_FMS9_PATH).exists()) || 
				(FMSVERSION == 8 && new File(OSX_SC_FMS8_PATH).exists()) ||
				(FMSVERSION == 7 && new File(OSX_SC_FMS7_PATH).exists()) );
		} else {
			return ( (FMSVERSION == 9 && new File(WIN_SC_FMS9_PATH).exists()) || 
				(FMSVERSION == 8 && new File(WIN_SC_FMS8_PATH).exists()) ||
				(FMSVERSION == 7 && new File(WIN_SC_FMS7_PATH).exists()) );
		}
	}
	
	private static void clearSudo () throws LoginFailedException, IOException {
		if(isOSX) {
			// Drops sudo's cached credentials, so each following sudo command starts without them;
			// on Windows this does nothing.
			String [] cmd = new String [] {"sudo","-k"};
			executeCommand(cmd);
		}
	}
	
	private byte [] readOldWebXML (String scFolder) throws IOException, LoginFailedException {
		if (isOSX) {
			clearSudo();
			OLD_WEB_XML = File.createTempFile("web", ".xml");
			// sudo is needed to read from the protected install folder, so the copy runs as a
			// shell command instead of a Java read.
			String [] cmd = new String []{"sudo","cp",scFolder + "WEB-INF/web.xml",OLD_WEB_XML.getAbsolutePath()};
			executeCommand(cmd);
			// On OS X the file is copied to a new temporary file and nothing is returned.
			// _copySCWithSettings later moves it back from there.
			return null;
		} else {
			File webXML = new File(scFolder+"WEB-INF/web.xml");
			// A missing web.xml stops the reinstall before the fresh copy runs, so the old install
			// is left untouched.
			if (!webXML.exists()) { throw new RuntimeException("web.xml file not found."); }
			return IOUtils.fileAsBytes(webXML);
		}
	}
	
	private static void dumpStream(InputStream in) throws IOException {
		StringBuffer buffer = new StringBuffer();
		// Reads standard output until end of stream, which also keeps a chatty process from
		// stalling on a full pipe before waitFor.
		for (int eachChar; ((eachChar = in.read()) != -1);) { 
			buffer.append((char)eachChar);
			log.log(Level.FINE,buffer.toString());
		}
	}
	
	private static void executeCommand(String [] cmd) throws IOException, LoginFailedException {
		// Commands run in the JVM's working directory, which is what relative paths such as
		// ./SuperContainer resolve against.
		String cwp = System.getProperty("user.dir");
		Process p = Runtime.getRuntime().exec(cmd, null, new File(cwp));
		try {
			SudoEnabler se = new SudoEnabler(p);
			// Every command, sudo -k included, passes the stored password to the SudoEnabler
			// before its output is read.
			se.login(Installer.PASSWORD);
			log.log(Level.FINE,"Input Stream:");
			dumpStream(p.getInputStream());
			int exit;
			try {
				exit = p.waitFor();
			} catch (InterruptedException e) {
				// Restores the interrupt flag, then reports the interruption as an IOException
				// like any other command failure.
				Thread.currentThread().interrupt();
				throw new IOException("Interrupted while running " + cmd[cmd.length > 1 ? 1 : 0]);
			}
			if (exit != 0) {
				// The message names the second element, the program run under sudo, such as "cp";
				// a single-element command names its first.
				throw new IOException("Command " + cmd[cmd.length > 1 ? 1 : 0] + " failed with exit status " + exit);
			}
		}
		finally {
			// All three process streams are closed whether the command succeeded, failed or threw.
			p.getInputStream().close();
			p.getErrorStream().close();
			p.getOutputStream().close();
		}
	}

	//-----------------
	private void _copySC (String deployDir) throws IOException, LoginFailedException {
	    log.log(Level.INFO,"Copying SuperContainer to WebApps");
	    if(isOSX) {
			clearSudo();
			// cp -R copies the folder into WEBAPPS_PATH, creating the same folder that SC_PATH
			// names; deployDir is not used on this branch.
			String [] cmd = new String []{"sudo","cp", "-R", "./SuperContainer",Installer.WEBAPPS_PATH};
			executeCommand(cmd); 
			
	    } else {
			File srcDir = new File("./SuperContainer");
			if (!srcDir.exists()) { throw new FileNotFoundException("The installer must be placed in your SuperContainer download directory to function.  Could not locate file " + srcDir); }
			File destDir = new File(deployDir);
			try {
				// The source is resolved against the working directory, so the installer must run
				// from the folder that holds SuperContainer.
				IOUtils.copyDirectory(srcDir, destDir);
			}
			catch ( FileNotFoundException e ) {
				// An access-denied failure shows a dialog and is then rethrown, like any other
				// missing-file error.
				if ( e.getMessage().indexOf ("Access is denied") == -1 ) {
				    throw e;
				}
				JOptionPane.showMessageDialog(null,"Can't write to the installation directory, please make sure you are logged in with an administrative account.");
				throw e;
			}
	    }
	}

	private void _copySCWithSettings (byte [] settings) throws IOException, LoginFailedException {	
	    // The fresh copy has already overwritten web.xml; the saved settings are put back over it
	    // afterwards.
	    _copySC(SC_PATH);
	    log.log(Level.INFO,"Copying settings from previous installation");
	    if (isOSX) {
			clearSudo();
			String [] cmd = new String []{"sudo","mv",OLD_WEB_XML.getAbsolutePath(),SC_PATH+"WEB-INF/web.xml"};
			executeCommand(cmd);
	    } else {
			File webXML = new File (SC_PATH+"WEB-INF/web.xml");
			// The freshly copied default web.xml is deleted and recreated empty before the saved
			// bytes are written into it.
			if (!webXML.delete()) { throw new RuntimeException("Could not delete default web.xml file before rolling back settings"); }
			webXML.createNewFile();		
			FileOutputStream out= new FileOutputStream(webXML);
			ByteArrayInputStream in = new ByteArrayInputStream(settings);
			// gracefully close both streams - even if there's an IOException
			try {
				// Copies the saved bytes through an 8192-byte buffer.
				IOUtils.writeInputToOutput(in,out,8192);
			}
			finally {
				in.close();
				out.close();
			}
	    }
	}

	private void installSuperContainer () throws IOException, LoginFailedException {
		if (isSuperContainerInstalled()) {
			// The argument is evaluated before _copySCWithSettings runs its copy, so the old
			// web.xml is captured before the fresh copy overwrites it. On OS X the bytes are null
			// and the old file is staged in a temporary file instead.
			_copySCWithSettings(readOldWebXML(SC_PATH));
		}
		else {
			_copySC(SC_PATH);
		}
	}
	
	private void addJKMounts () throws IOException, LoginFailedException {
		// Any line already containing "SuperContainer" counts as mounted, so a rerun never adds
		// duplicate mounts.
		if (supercontainerAlreadyMounted()) {
			log.log(Level.INFO,"SuperContainer already mounted from a previous installation");
			return;
		}
		log.log(Level.INFO,"Adding SuperContainer MOD_JK mounts");
		String jkSettings;
		// The backup name starts from the config path plus ".bak" and is passed through
		// ensureUniqueFilename before use.
		String p = IOUtils.ensureUniqueFilename(new File(JK_FILE_PATH + ".bak")).getAbsolutePath();
		if (isOSX) {
			clearSudo();
			String [] cmd = new String []{"sudo","cp",JK_FILE_PATH, p};
			executeCommand(cmd);
			// A newline is written before the first mount, so it never joins the existing text.
			if (FMSVERSION == 9) {
				// Version 9 writes "JkFmMount" while older versions write "JKFmMount"; both add
				// one mount for the folder and one for everything under it.
				jkSettings = new StringBuilder()
				.append(IOUtils.fileAsString(new File(JK_FILE_PATH)))
				.append("\nJkFmMount /SuperContainer cwpe").append("\n")
				.append("JkFmMount /SuperContainer/* cwpe").toString();
			} else {
				jkSettings = new StringBuilder().append(IOUtils.fileAsString(new File(JK_FILE_PATH))).append("\nJKFmMount /SuperContainer cwpe").append("\n").append("JKFmMount /SuperContainer/* cwpe").toString(); 
			}
			// The new contents are written to a new temporary file. The sudo mv below
			// then moves them into place, so only the final write needs sudo.
			File jkTemp = File.createTempFile(JK_FILE_NAME, null);
			FileOutputStream out = new FileOutputStream(jkTemp);
			ByteArrayInputStream in = new ByteArrayInputStream(jkSettings.getBytes());
			// gracefully close both streams - even if there's an IOException
			try {
				IOUtils.writeInputToOutput(in,out,8192);
			}
			finally {
				in.close();
				out.close();
			}

			// sudo -k runs again before the move, as before every sudo command in this class.
			clearSudo();
			String [] mvJK = new String [] {"sudo","mv",jkTemp.getAbsolutePath(),JK_FILE_PATH};
			executeCommand(mvJK);
		} else {
			File jkFile = new File (JK_FILE_PATH);
			// The whole file is read once and used both for the backup and as the base of the new
			// contents.
			jkSettings = IOUtils.fileAsString(jkFile);
			
			// back it up
			File backupJK = new File(p);
			FileOutputStream out= new FileOutputStream(backupJK);
			ByteArrayInputStream in = new ByteArrayInputStream(jkSettings.getBytes());
			// gracefully close both streams - even if there's an IOException
			try {
				IOUtils.writeInputToOutput(in,out,8192);
			}
			finally {
				in.close();
				out.close();
			}
			
			// Windows uses path=worker lines, joined with the platform line separator, in place of
			// the directive lines used on OS X.
			jkSettings = jkSettings + System.getProperty("line.separator") + "/SuperContainer=cwpe" + System.getProperty("line.separator") + "/SuperContainer/*=cwpe";
			// The file is deleted and recreated so the following stream writes the full new
			// contents from the start.
			if (!jkFile.delete()) { throw new RuntimeException("Could not delete the JK file"); }
			if (!jkFile.createNewFile()) { throw new RuntimeException("Could not create new JK file"); }
			// now output the new settings
			out= new FileOutputStream(jkFile);
			in = new ByteArrayInputStream(jkSettings.getBytes());
			// gracefully close both streams - even if there's an IOException
			try {
				IOUtils.writeInputToOutput(in,out,8192);
			}
			finally {
				in.close();
				out.close();
			}
		}
	}

	private boolean supercontainerAlreadyMounted () throws IOException {
		String eachLine;
		// Matching is a case-sensitive substring test on each line; an empty or unrelated file
		// yields false.
		BufferedReader br = new BufferedReader (new FileReader(JK_FILE_PATH));
		try {
			while ((eachLine = br.readLine()) != null) {
				if (eachLine.indexOf("SuperContainer") != -1) {
					return true;
				}
			}
		}
		finally {
			br.close();
		}
		return false;
	}
		
	public void setPermissions () throws LoginFailedException, IOException {
		if(isOSX) {
			log.log(Level.INFO,"Setting permissions on default save location.");
			clearSudo();
			// Recursively gives the fmsadmin group the shared save folder, then lets the group
			// read and write it; Windows skips both steps.
			String [] cmd = new String []{"sudo","chgrp", "-R", "fmsadmin", "/Users/Shared/SuperContainer/"};
			executeCommand(cmd);

			clearSudo();
			String [] cmd2 = new String []{"sudo","chmod", "-R", "g+rw", "/Users/Shared/SuperContainer/"};
			executeCommand(cmd2);
		}
	}

	//////
	// main calls
	/////////
	
	public void runInstaller () throws LoginFailedException, IOException {
		// A new instance still sees the same detection results, because every field it fills is
		// static.
		Installer installer = new Installer();
		if (installer.validateWebappsPath()) {
			// Each step depends on fields set by the two validations, so they run in this order
			// and both must succeed.
			if (installer.validateJKFiles()) {
				installer.installSuperContainer();
				installer.addJKMounts();
				installer.setPermissions();
			} else {throw new IllegalStateException("Web Publishing is not deployed and not integrated with webserver. If you're using FMS 9, please run the Deployment Assistant.");}
		} else {throw new IllegalStateException("Can not find FileMaker Server - Web Publishing engine. Please make sure Web Publishing Engine is installed and try again.");}
	}
	
	public void runUninstaler () throws LoginFailedException, IOException {
		Installer installer = new Installer();
		// The check on the next line runs detection again, so this call only repeats it.
		installer.validateWebappsPath();
		if (installer.isSuperContainerInstalled()) {
			installer.removeSuperContainer();
			// restore old jk settings
			if (installer.validateJKFiles()) {
				// JK settings are only touched when the webapp folder was found, since the whole
				// restore sits inside that check.
				installer.restoreJKsettings();
			} else { log.log(Level.INFO,"JK file does not exist."); }
		}
	}

	private void restoreJKsettings () throws IOException, LoginFailedException {
	    log.log(Level.INFO,"Restoring JK settings...");
		// Only the exact ".bak" name is checked here; when it exists the backup replaces the
		// current file instead of lines being filtered.
		File backupPath = new File (JK_FILE_PATH+".bak");
		if (backupPath.exists()) {
			if (isOSX && supercontainerAlreadyMounted()) {
				clearSudo();
				String [] cmd = new String []{"sudo","mv", JK_FILE_PATH+".bak", JK_FILE_PATH};
				executeCommand(cmd);
				
			} else if (!isOSX && supercontainerAlreadyMounted()) {
			
				File destPath = new File(JK_FILE_PATH);
	
				if(destPath.exists()) {
					File.createTempFile(destPath.getName(), null);
					
					if(!destPath.delete()) {
						throw new IOException("Failed to remove current JK file.");
					}
				}			
				// On Windows the current file is deleted first, and the backup is then renamed
				// over it.
				if(!backupPath.renameTo(destPath)) {
					throw new IOException("Failed to replace JK file with backup of original.");
				}
			}	     
			
		} else if(supercontainerAlreadyMounted() && !isOSX) {
			File origFile = new File (JK_FILE_PATH);
			File tempFile = File.createTempFile("jk_temp",null);
			BufferedReader br = new BufferedReader (new FileReader(origFile));
			PrintWriter pw = new PrintWriter(new FileWriter(tempFile));
			String eachLine;
			while ((eachLine = br.readLine()) != null) {
				if (eachLine.indexOf("SuperContainer") == -1) {
					pw.println(eachLine);
					pw.flush();
				}
			}
			pw.close();
			br.close();
			// The filtered temporary file takes the original's place by delete then rename, and a
			// failure in either step raises an IOException.
			if (!origFile.delete()) {
				throw new IOException ("Could not remove " + JK_FILE_PATH + " while removing SC mounts.");
			}
			if (!tempFile.renameTo(origFile)) {
				throw new IOException ("Could not move "+tempFile.getAbsolutePath()+" to "+JK_FILE_PATH);
			}
		}
		log.log(Level.INFO,"Done restoring JK settings.");
	}

	private void removeSuperContainer () throws LoginFailedException, IOException {
	    log.log(Level.INFO,"Removing SuperContainer...");
	    if (isOSX) {
			clearSudo();
			// rm -rf on SC_PATH deletes the whole webapp folder, including any web.xml settings it
			// held.
			String [] scPath = new String []{"sudo","rm","-rf",SC_PATH};
			executeCommand(scPath);
	    } else {
			File dir = new File(SC_PATH);
			// On failure the user sees a dialog naming the account problem before the IOException
			// is thrown.
			if (!IOUtils.deleteRecursive(dir)) {
		        JOptionPane.showMessageDialog(null,"Can't remove SuperContainer, please make sure you are logged in with an administrative account.");		
		        throw new IOException("Failed to remove SuperContianer webapp from "+SC_PATH);
			}
	    }
	    log.log(Level.INFO,"Done removing SuperContainer.");
	}
	

	public static void main(String [] args) throws LoginFailedException, IOException {
		Installer installer = new Installer();
		// The password is set before runInstaller because every sudo command passes it to the
		// login.
		Installer.setPassword("PASSWORD_PLACEHOLDER");	
		installer.runInstaller();
	}
	
}
