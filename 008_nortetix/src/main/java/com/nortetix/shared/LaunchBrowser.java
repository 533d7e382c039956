/*
 * Opens a URL, path or local file with the operating system's default handler by building a
 * command array for the current platform and running it as an external process. The three launch
 * overloads differ only in the command they build: URLs become strings, and on non-Windows systems
 * files become absolute path strings. All of them end in runCommand, which either returns at once
 * (background mode) or waits and turns the exit code into a return value or an
 * IEProcessLaunchException. On Windows, file paths are caret-escaped before being handed to
 * cmd.exe.
 */
package com.nortetix.shared;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LaunchBrowser
{

    private static final Logger log = Logger.getLogger(LaunchBrowser.class.getName());

    /**
     * Read once when the class loads; every method branches on this, so it cannot change for the
     * life of the JVM.
     */
    private static final boolean isWindows = System.getProperty("os.name").indexOf("Windows") >= 0;

    /**
     * characters whose presence means a path must be escaped
     */
    private static final Pattern WIN_ESCAPE_PATTERN_WITHOUT_SPACES_COMMAS = Pattern.compile("[&()^;]");
    
    /**
     * matches characters which need escaping, and substitutes with escaped characters 
     */
    private static final Pattern WIN_ESCAPE_PATTERN = Pattern.compile("([&^();, ])");

    /**
     * When true, runCommand returns 0 right after starting the process and never waits for or
     * checks its exit code.
     */
    private boolean runInBackground;

    //~ Constructors ----------------------------------------------------------------------------------------------------------------------

    /**
     * Creates a new LaunchBrowser object.
     */
    public LaunchBrowser ()
    {
        this(false);
    }

    /**
     * Creates a new LaunchBrowser object.
     */
    public LaunchBrowser (boolean runInBackground)
    {
        this.runInBackground = runInBackground;
    }

    public int launch (String path) throws IEProcessLaunchException
    {

        log.info("Opening URL: " + path);
        String[] cmd;

        if (isWindows)
        {
            cmd = new String[3];
            cmd[0] = "rundll32";
            cmd[1] = "url.dll,FileProtocolHandler";
            cmd[2] = path;
        } else
        {
            cmd = new String[2];
            // Any non-Windows OS whose name does not start with "Mac" falls back to xdg-open.
            cmd[0] = System.getProperty("os.name").startsWith("Mac") ? "open" : "xdg-open";
            cmd[1] = path;
        }

        return runCommand(cmd);
    }

    private int runCommand(String[] cmd) throws IEProcessLaunchException {
        try
        {
            Process process = Runtime.getRuntime().exec(cmd);
            if (runInBackground) {
                return 0;
            }
            // Blocks the calling thread until the handler process exits.
            process.waitFor();
            int result = process.exitValue();
            if (result != 0)
            {
                // On Windows, exit codes 1 and -1 are returned to the caller as is; every other
                // non-zero code throws.
                if ((result == 1 || result == -1) && isWindows) {
                    // On Windows, exit codes 1 and -1 are only logged, not treated as a failure
                    log.log(Level.WARNING, "URL launch failed with error code " + result + ", using args " + Arrays.asList(cmd));
                } else
                {
                    throw new IEProcessLaunchException("URL launch failed with error code " + result + ", using args: " + Arrays.asList(cmd));
                }

            }
            return result;
        } catch (IEProcessLaunchException e)
        {
            // a failed launch reaches the caller as it is
            throw e;
        } catch (IOException e)
        {
            // An IOException whose message contains "error=5" becomes a checked
            // IEProcessLaunchException; every other IOException is wrapped unchecked.
            if (e.getMessage().indexOf("error=5") > -1) {
                throw new IEProcessLaunchException("Error launching file: IE is using Protected Mode, turn OFF, or add page to trusted sites. Check Tools-->Internet Options-->Security.");   
            } else {
                throw new RuntimeException(e);
            }
        } catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * 
     * Windows fails on parens, commas, many spaces, etc., so file paths are escaped before launching.
     *  
     */
    public int launch (File localFile) throws IEProcessLaunchException
    {
        log.info (isWindows ? "Opening Windows path: " + localFile.getAbsolutePath() : "Opening path: " + localFile.getAbsolutePath());

        if (isWindows)
        {
            String[] cmd;
            
            // Directories go to explorer.exe unescaped, because only the cmd.exe path below passes
            // through escaping.
            if (localFile.isDirectory()) {
                cmd = new String[2];
                cmd[0] = "explorer.exe";
                cmd[1] = localFile.getAbsolutePath();
            } else {
                cmd = new String[3];
                cmd[0] = "cmd.exe";
                cmd[1] = "/C";
                cmd[2] = _escapeCharsForWindowsPath(localFile.getAbsolutePath());
            }
            
            log.log(Level.INFO, Arrays.asList(cmd).toString());
            return runCommand(cmd);

        } else
        {
            return launch(localFile.getAbsolutePath());
        }
    }

    /**
     * With the sample path in main, "Doe, Jane - Activation&HTE().PDF" contains '&', so it becomes
     * "Doe^,^ Jane^ -^ Activation^&HTE^(^).PDF".
     */
    private String _escapeCharsForWindowsPath(String path) {
        log.info("Escaping path: " + path);
        
        // only escape when one of the problematic characters is present
        Matcher matcher = WIN_ESCAPE_PATTERN_WITHOUT_SPACES_COMMAS.matcher(path);
        if (matcher.find()) {
            path = WIN_ESCAPE_PATTERN.matcher(path).replaceAll("^$1");
        }
        
        log.info("Escaped result: " + path);
        return path;
    }

    /**
     * Package-private entry point that only prints the escaped form of a sample path and launches
     * nothing.
     */
    static void main (String[] args)
    {

        String path = "C:\\DOCUME~1\\user\\LOCALS~1\\Temp\\supercontainer_downloads\\test\\Doe, Jane - Activation&HTE().PDF";
        LaunchBrowser lb = new LaunchBrowser();
        String result = lb._escapeCharsForWindowsPath(path);
        System.out.println(result);
    }

    public int launch (URL url) throws IEProcessLaunchException
    {
        return launch(url.toExternalForm());
    }
}
