/*
 * Finds the server's install directory and derives its web-server folder from it. getFmsHome tries
 * the FMS_HOME environment variable first, then a list of platform-specific candidates, and passes
 * each one through checkResult; the first path that checkResult accepts is returned. checkResult
 * accepts a path only if it exists and, on macOS and Windows, also contains the server binary.
 * getHtdocsDir calls getFmsHome, so it throws the same FileNotFoundException when nothing is
 * found.
 */
package com.nortetix.fm;

import com.nortetix.infrastructure.Platform;
import com.nortetix.io.ProcessUtils;
import com.nortetix.windows.WindowsRegistry;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public class FMDirectoryUtils {

    private static final Logger log = Logger.getLogger(FMDirectoryUtils.class.getName());

    @NotNull
    static public File getFmsHome() throws FileNotFoundException {
        File result;

        // FMS_HOME takes precedence over every platform default, but it still has to pass
        // checkResult; if it fails, the search carries on as though the variable were unset.
        result = checkResult((System.getenv("FMS_HOME")));
        if( result != null ) return result;

        if( Platform.isMac() ) {

            result = checkResult("/Library/FileMaker Server/");
            if( result == null ) {
                // User may have installed in a non-standard location; ask the shell for the fmserver user's home.
                try {
                    // Bash expands ~fmserver to that account's home directory, and -n stops a
                    // trailing newline from becoming part of the path. Any failure, including a
                    // missing account, is only logged.
                    String fmserverHomePath = new String(ProcessUtils.doShellCommand(new String[]{"/bin/bash", "-c", "/bin/echo -n ~fmserver"}, null, null), "utf-8");
                    result = checkResult(fmserverHomePath);
                } catch (Exception e) {
                    log.log(Level.WARNING, "Couldn't use echo ~fmserver to get home directory", e);
                }
            }
            // This is the last macOS candidate, tried only when the standard folder and the
            // fmserver home both failed.
            if (result == null) result = checkResult("/Library/FileMaker Server 7");

        } else if (Platform.isLin()) {

            // The Linux path is assigned without going through checkResult, so on Linux result is
            // never null here and the FileNotFoundException below cannot be thrown.
            result = new File("/opt/FileMaker/FileMaker Server");

        } else {
            // Windows

            //"C:\Program Files\FileMaker\FileMaker Server" for 64-bit
            result = checkResult(System.getenv("ProgramFiles") + "\\FileMaker\\FileMaker Server");

            //"C:\Program Files (x86)\FileMaker\FileMaker Server" for 32-bit
            if( result == null )
                result = checkResult(System.getenv("ProgramFiles(x86)") + "\\FileMaker\\FileMaker Server");

            // Otherwise look up the install location in the registry
            if( result == null ) {
            	// Versions run newest first, so when several installs are registered the newest
            	// valid one wins.
            	final String[] versions = {"21.9", "21.8", "21.7", "21.6", "21.5", "21.4", "21.3", "21.2", "21.1", "21.0", "20.9", "20.8", "20.7", "20.6", "20.5", "20.4", "20.3", "20.2", "20.1", "20.0", "19.9", "19.8", "19.7", "19.6", "19.5", "19.4", "19.3", "19.2", "19.1", "19.0", "18.0", "17.0", "16.0", "15.0", "14.0", "13.0", "12.0", "11.0", "10.0", "9.0", "8.0", "7.0"};
		        String registryHome;
		    	for (String version : versions) {
		    		String registryKey = "HKLM\\SOFTWARE\\FileMaker\\FileMaker Server\\" + version + "\\Services";
			        try {
			            registryHome = WindowsRegistry.readRegistry(registryKey, "InstallLocation");
			            result = checkResult(registryHome);
			            if (result != null) break;
			        } catch (Exception e) {
			            String message = e.getMessage();
			            // A "key not found" message means this version is not installed, so the
			            // loop moves on to the next version. For example, if only 19.0 is
			            // registered, the keys for 21.9 down to 19.1 each take this branch first.
			            if (message.contains("unable to find the specified registry key") || message.contains("not find registry entry")) {
			                log.fine("Could not query registry for location of FileMaker Server using registry key " + registryKey);
			                continue;
			            }
			            else {
			                log.log(Level.WARNING, "Unexpected error while querying registry", e);
			            }
			            // Any other registry error ends the whole search, and the older versions
			            // are not tried.
			            break;
			        }
		    	}
            }
        }

        // On macOS and Windows this is reached only when every candidate has been rejected.
        if( result == null ) throw new FileNotFoundException( "Could not locate FileMaker Server directory; it may not be installed on this computer" );

        return result;
    }

    
    static public String getFMSVersion(File fmsHome)
    {
    	throw new UnsupportedOperationException("not implemented");
    }


    /**
     * Returns null for a null path, a path that does not exist, or an install that lacks the
     * server binary. On Linux, existence alone is enough.
     */
    static private File checkResult(String home) {
        if (home == null) return null;
        File result = new File(home);
        if (result.exists()) {
            File fmsBinary;

            if (Platform.isLin()) return result;
            if (Platform.isMac()) {
                fmsBinary = new File(result, "Database Server/bin/fmserverd");
            } else {
                fmsBinary = new File(result, "Database Server\\fmserver.exe");
            }
            if (fmsBinary.exists()) {
                return result;
            }
        }
        return null;
    }

    /**
     * Under the home's HTTPServer folder, macOS uses htdocs and every other platform uses Conf.
     */
    static public File getHtdocsDir() throws FileNotFoundException {
        File fmsHome = getFmsHome();
        File httpServer = new File(fmsHome, "HTTPServer");

        if( Platform.isMac() ) {
            return new File(httpServer, "htdocs" );
        } else {
            return new File(httpServer, "Conf" );
        }
    }
}
