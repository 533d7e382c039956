package com.nortetix.infrastructure;

import com.nortetix.shared.IEProcessLaunchException;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class to launch a URL in a browser. The only public method is launch().
 */
public class LaunchBrowser {
  private static final Logger log = Logger.getLogger(LaunchBrowser.class.getName());

  /**
   * This pattern only decides whether escaping happens at all. A path whose only special
   * characters are spaces or commas is left unchanged, but once any of &()^; is present, spaces
   * and commas are escaped as well.
   */
  private static final Pattern WIN_ESCAPE_PATTERN_WITHOUT_SPACES_COMMAS =
      Pattern.compile("[&()^;]");
  private static final Pattern WIN_ESCAPE_PATTERN = Pattern.compile("([&^();, ])");

  /**
   * True if we should run the browser in the background; that is, not wait for its process to exit
   * before returning
   */
  private boolean runInBackground;

  /** Creates this instance and it will not run in the background */
  public LaunchBrowser() {
    this(false);
  }

  /** Creates this instance */
  public LaunchBrowser(boolean runInBackground) {
    this.runInBackground = runInBackground;
  }

  /**
   * Launches a URL in the default browser; http URLs are opened through the Desktop API when it is
   * available, otherwise a command line is used.
   * 
   * @param path the URL or path to open
   * @return the error code from the OS
   * @throws IEProcessLaunchException
   */
  public int launch(String path) throws IEProcessLaunchException {
    log.info("Opening URL: " + path);

    try {
      // Only paths starting with "http" (which includes https) use Desktop; any Throwable from it
      // falls back to the command line.
      if (Desktop.isDesktopSupported() && path.startsWith("http")) {
        Desktop.getDesktop().browse(new URI(path));
        return 0;
      }
    } catch (Throwable e) {
      // Can't use desktop; fall back to a command line:
      log.log(Level.WARNING, "Could not browse to " + path + ", using command-line instead", e);
    }


    String[] cmd;
    if (Platform.isWin()) {
      // The URL handler is invoked directly so the path is handed over as a single argument.
      cmd =
          new String[] {"rundll32", "url.dll,FileProtocolHandler", path};
    } else if (Platform.isMac()) {
      // Used on macOS.
      cmd = new String[] {"/usr/bin/open", path};
    } else {
      // Used on Linux and other Unix-like desktops.
      cmd = new String[] {"xdg-open", path};
    }
    return runCommand(cmd);
  }

  private int runCommand(String[] cmd) throws IEProcessLaunchException {
    try {
      Process process = Runtime.getRuntime().exec(cmd);
      // In background mode 0 is returned without waiting, so the process exit code is never seen.
      if (runInBackground)
        return 0;
      process.waitFor();
      int result = process.exitValue();
      if (result != 0) {
        // On Windows, codes 1 and -1 are only logged and then returned to the caller unchanged.
        if ((result == 1 || result == -1) && Platform.isWin()) {
          // On Windows this may return 1 or -1 even when the launch worked,
          // so we're only warning, not throwing.
          log.log(Level.WARNING,
              "URL launch failed with error code " + result + ", using args " + Arrays.asList(cmd));
        } else {
          throw new IEProcessLaunchException(
              "URL launch failed with error code " + result + ", using args: " + Arrays.asList(cmd));
        }
      }
      return result;
    } catch (IEProcessLaunchException e) {
      // a failed launch reaches the caller as it is
      throw e;
    } catch (IOException e) {
      // This may indicate Windows permissions error.
      if (e.getMessage().contains("error=5")) {
        throw new IEProcessLaunchException(
            "Error launching file: IE is using Protected Mode, turn OFF, or add page to trusted sites. "
                + "Check Tools-->Internet Options-->Security.");
      }
      throw new RuntimeException(e);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Opens a local file or directory.
   * 
   * @param localFile a file to open
   * @return the result code from the OS
   * @throws IEProcessLaunchException
   */
  public int launch(File localFile) throws IEProcessLaunchException {
    log.info(Platform.isWin() ? "Opening Windows path: " + localFile.getAbsolutePath() : "Opening path: " + localFile.getAbsolutePath());
    if (Platform.isWin()) {
    String[] cmd;
      if (localFile.isDirectory()) {
        cmd = new String[] {"explorer.exe", localFile.getAbsolutePath()};
      } else {
        // cmd.exe /C opens the file with its associated program, which is why the path is
        // caret-escaped.
        cmd = new String[] {"cmd.exe", "/C", _escapeCharsForWindowsPath(localFile.getAbsolutePath())};
      }

      log.log(Level.INFO, Arrays.asList(cmd).toString());

      return runCommand(cmd);

    } else {
      // An absolute path does not start with "http", so this always reaches the command-line
      // fallback.
      return launch(localFile.getAbsolutePath());
    }
  }

  /**
   * Attempts to escape chars in a Windows path so that it can be used in code like <code>
   * Runtime.getRuntime().exec("cmd.exe", "/C", filePath);</code>
   * 
   * @param filePath a file path
   * @return a possibly-modified path with characters escaped by a caret
   */
  private String _escapeCharsForWindowsPath(String filePath) {
    /*
     * Although quotes don't need escaping when passing arguments to Runtime.exec(), it seems that
     * you _do_ need to use shell escape characters ("^") if you pass that path to cmd.exe. Really,
     * just "&^();, " ... though what about the exclamation point and the percent sign? Evidently,
     * you are supposed to escape with two carets if doing percent variable substitution in the
     * command. For the ! mark, you have to check whether delayed variable evaluation is set.
     */
    log.info("Escaping path: " + filePath);
    Matcher matcher = WIN_ESCAPE_PATTERN_WITHOUT_SPACES_COMMAS.matcher(filePath);
    if (matcher.find()) {
      // Escape with another character:
      filePath = WIN_ESCAPE_PATTERN.matcher(filePath).replaceAll("^$1");
    }
    log.info("Escaped result: " + filePath);
    return filePath;
  }

  /**
   * Test the escaping method on Windows
   * 
   * @param args
   */
  static void main(String[] args) {
    String path =
        "C:\\DOCUME~1\\user\\LOCALS~1\\Temp\\supercontainer_downloads\\test\\S"
            + "ample, Person - Report&ABC().PDF";
    LaunchBrowser lb = new LaunchBrowser();
    String result = lb._escapeCharsForWindowsPath(path);
    log.info(result);
  }

  /**
   * The same as if you call launch with the return value of url.toExternalForm()
   * 
   * @param url the URL
   * @return the result code
   * @throws IEProcessLaunchException
   */
  public int launch(URL url) throws IEProcessLaunchException {
    return launch(url.toExternalForm());
  }
}
