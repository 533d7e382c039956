/*
 * Opens web addresses in a browser and local files or folders with the operating system's default
 * handler. An http address first tries the desktop browse call; if that is unavailable or throws,
 * a platform command is built (cmd start on Windows, open on macOS, xdg-open elsewhere) and run
 * through runCommand. The runInBackground flag, fixed at construction, decides whether runCommand
 * waits for the process and checks its exit code.
 */
package com.nortetix.servlet.installer;

import com.nortetix.infrastructure.Platform;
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
 * Used to launch the default browser, or to open local files.
 */
public class LaunchBrowser {

  private static final Logger log = Logger.getLogger(LaunchBrowser.class.getName());
  private static final Pattern WIN_ESCAPE_PATTERN_WITHOUT_SPACES_COMMAS = Pattern.compile("[&()^;]");
  private static final Pattern WIN_ESCAPE_PATTERN = Pattern.compile("([&^();, ])");
  /**
   * When true, commands are started and 0 is returned at once, so launch failures after start go
   * unnoticed.
   */
  private final boolean runInBackground;

  public LaunchBrowser() {
    this(false);
  }

  public LaunchBrowser(final boolean runInBackground) {
    this.runInBackground = runInBackground;
  }

  /**
   * @return the exit code of the launch command, or 0 if it was run in the background or the desktop browser was used
   */
  @SuppressWarnings("IfMayBeConditional")
  public int launch(final String uri) throws IEProcessLaunchException {
    log.info("Opening URL: " + uri);

    //noinspection ThrowableResultOfMethodCallIgnored
    try {
      // Only addresses beginning with "http" (which includes "https") use the desktop browser; any
      // other string, such as a file path, goes straight to a command.
      if(Desktop.isDesktopSupported() && uri.startsWith("http")) {
        Desktop.getDesktop().browse(new URI(uri));
        return 0;
      }
    } catch(final Throwable e) {
      log.log(Level.WARNING, "Could not browse to " + uri + ", using command-line instead", e);
    }

    final String[] cmd;

    if(Platform.isWin()) {
      // Windows runs the address through cmd start, so characters cmd treats specially are escaped
      // first.
      cmd = new String[]{"cmd.exe", "/C", "start", this._escapeCharsForWindowsPath(uri)};
    } else if(Platform.isMac()) {
      cmd = new String[]{"/usr/bin/open", uri};
    } else {
      cmd = new String[]{"xdg-open", uri};
    }

    return runCommand(cmd);
  }

  /**
   * Runs the command, waiting for its exit code unless running in the background.
   */
  private int runCommand(final String[] cmd) throws IEProcessLaunchException {
    try {
      final Process process = Runtime.getRuntime().exec(cmd);

      if(runInBackground) {
        return 0;
      } else {
        process.waitFor();
        final int result = process.exitValue();

        // On Windows an exit code of 1 or -1 is only logged and returned; any other non-zero code
        // throws.
        if(0 != result) {
          if(((1 == result) || (-1 == result)) && Platform.isWin()) {
            log.log(Level.WARNING, "URL launch failed with error code " + result + ", using args " + Arrays.asList(cmd));
          } else {
            throw new IEProcessLaunchException("URL launch failed with error code " + result + ", using args: " + Arrays.asList(cmd));
          }
        }

        return result;
      }
    } catch(final IEProcessLaunchException e) {
      // a failed launch reaches the caller as it is
      throw e;
    } catch(final IOException e) {
      // An IOException whose message contains "error=5" becomes an IEProcessLaunchException with
      // user guidance; other failures are wrapped unchecked.
      if(e.getMessage().contains("error=5")) {
        throw new IEProcessLaunchException(
          "Error launching file: IE is using Protected Mode, turn OFF, or add page to trusted sites. Check Tools-->Internet Options-->Security.");
      } else {
        throw new RuntimeException(e);
      }
    } catch(final Exception e) {
      throw new RuntimeException(e);
    }
  }

  @SuppressWarnings("IfMayBeConditional")
  public int launch(final File localFile) throws IEProcessLaunchException {
    log.info(Platform.isWin() ? "Opening Windows path: " + localFile.getAbsolutePath() : "Opening path: " + localFile.getAbsolutePath());
    final String[] cmd;
    if(Platform.isWin()) {
      // Folders open in explorer.exe; files are passed to cmd /C after escaping.
      if(localFile.isDirectory()) {
        cmd = new String[]{"explorer.exe", localFile.getAbsolutePath()};
      } else {
        cmd = new String[]{"cmd.exe", "/C", this._escapeCharsForWindowsPath(localFile.getAbsolutePath())};
      }
      log.log(Level.INFO, Arrays.asList(cmd).toString());
      return this.runCommand(cmd);
    } else {
      // todo escape for non-Windows
      return this.launch(localFile.getAbsolutePath());
    }
  }

  /**
   * If the path contains any of the chars that cmd treats specially, escapes them and spaces and commas with ^.
   */
  private String _escapeCharsForWindowsPath(String input) {
    log.info("Escaping path: " + input);
    // Escaping happens only if the path has one of & ( ) ^ ;; then those plus spaces and commas
    // get a ^ prefix, so "a b&c" becomes "a^ b^&c" while "a b" stays unchanged.
    final Matcher matcher = WIN_ESCAPE_PATTERN_WITHOUT_SPACES_COMMAS.matcher(input);

    if(matcher.find()) {
      final Matcher spaceMatcher = WIN_ESCAPE_PATTERN.matcher(input);
      input = spaceMatcher.replaceAll("^$1");
    }

    log.info("Escaped result: " + input);
    return input;
  }

  /**
   * Shows escaping on a sample path containing a comma, spaces, & and parentheses, logging the
   * result.
   */
  static void main(final String[] args) {
    final String input = "C:\\DOCUME~1\\user\\LOCALS~1\\Temp\\supercontainer_downloads\\test\\Sample, Test - Activation&HTE().PDF";
    final LaunchBrowser lb = new LaunchBrowser();
    final String result = lb._escapeCharsForWindowsPath(input);
    log.info(result);
  }

  public int launch(final URL url) throws IEProcessLaunchException {
    return this.launch(url.toExternalForm());
  }
}
