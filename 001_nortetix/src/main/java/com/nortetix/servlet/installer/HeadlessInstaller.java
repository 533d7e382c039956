/*
 * Runs the installer from a console: run fills the installer's public @Arg fields from the command
 * line through applyArgs, rejects leftover words other than a lone "uninstall", checks the
 * configuration, then installs or uninstalls. The installer's calls back into this object print
 * progress and read answers from standard input. The given map is filled by applyArgs before any
 * question is asked, and the prompt methods use it, along with silentMode, to skip questions
 * already answered. A CanceledException thrown while installing or uninstalling ends the run with
 * a message instead of propagating.
 */
package com.nortetix.servlet.installer;

import com.nortetix.exception.CanceledException;
import com.nortetix.model.InvalidDataException;
import com.nortetix.shared.Arg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The text front end of the web-app installer. It fills the installer's {@link Arg} fields from the
 * command line, then installs, or uninstalls when the word {@code uninstall} is given, and asks its
 * questions on the console. A question whose default answer was given on the command line is not
 * asked, and in silent mode every question takes its default answer.
 */
public class HeadlessInstaller implements InstallerCallback {
  private final WebAppInstaller installer;
  private final PrintStream out = System.out;
  private final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, Charset.defaultCharset()));
  /** Field name to the value given on the command line. */
  private final Map<String, Object> given = new HashMap<>();

  public HeadlessInstaller(WebAppInstaller installer) {
    this.installer = installer;
  }

  public void run(String[] args) throws Exception {
    List<String> words = applyArgs(installer, args, given);
    if (words.contains("-h") || words.contains("--help")) {
      out.println(usage(installer));
      return;
    }
    // Only the single word "uninstall" is accepted; for example, "uninstall now" or "install"
    // throws.
    if (!words.isEmpty() && !words.equals(List.of("uninstall"))) {
      throw new IllegalArgumentException("Unknown arguments " + words + "\n" + usage(installer));
    }
    // This call is outside the try, so a CanceledException thrown here propagates to the caller.
    installer.checkConfiguration(this);
    try {
      // The name is overridden only when that field's flag was on the command line, and this
      // happens before either install or uninstall.
      if (given.containsKey("hostingContextName")) installer.overrideApplicationName(this);
      if (words.contains("uninstall")) {
        installer.runUninstaller(this);
        out.println(plainText(installer.getUninstallMessage()));
      }
      else {
        installer.runInstaller(this);
        installer.installFinished(this);
      }
    }
    catch (CanceledException e) {
      out.println("Installation canceled.");
    }
  }

  /**
   * Sets the target's {@link Arg} fields from their flags in args: a Boolean field by its flag
   * alone, any other field by the word after it. The values set are put in given under the field
   * names.
   *
   * @return the words that are no flag
   */
  static List<String> applyArgs(Object target, String[] args, Map<String, Object> given) throws IllegalAccessException {
    List<String> words = new ArrayList<>();
    for (int i = 0; i < args.length; i++) {
      Field field = fieldForFlag(target, args[i]);
      if (field == null) {
        words.add(args[i]);
        continue;
      }
      Object value;
      // A Boolean flag takes no value. For ["-x", "a", "b"] where -x names a String field, the
      // field is set to "a", i moves past it, and "b" becomes a word.
      if (field.getType() == Boolean.class || field.getType() == boolean.class) value = Boolean.TRUE;
      else if (i + 1 < args.length) value = args[++i];
      else throw new IllegalArgumentException("The argument " + args[i] + " needs a value\n" + usage(target));
      // Field.set throws IllegalArgumentException for a field whose type takes neither a String
      // nor a Boolean.
      field.set(target, value);
      // A flag given twice keeps its last value, in both the field and the map.
      given.put(field.getName(), value);
    }
    // This runs after every flag has been read, so the position of a required flag does not
    // matter.
    for (Field field : target.getClass().getFields()) {
      Arg arg = field.getAnnotation(Arg.class);
      if (arg != null && arg.required() && !given.containsKey(field.getName())) {
        throw new IllegalArgumentException("The argument " + arg.longFlag() + " is required\n" + usage(target));
      }
    }
    return words;
  }

  private static Field fieldForFlag(Object target, String flag) {
    // The first public field whose short or long flag matches wins; getFields returns fields in no
    // specified order.
    for (Field field : target.getClass().getFields()) {
      Arg arg = field.getAnnotation(Arg.class);
      if (arg != null && (arg.shortFlag().equals(flag) || arg.longFlag().equals(flag))) return field;
    }
    return null;
  }

  static String usage(Object target) {
    StringBuilder usage = new StringBuilder("Arguments:");
    for (Field field : target.getClass().getFields()) {
      Arg arg = field.getAnnotation(Arg.class);
      if (arg != null) {
        usage.append("\n  ").append(arg.shortFlag()).append(", ").append(arg.longFlag()).append(arg.required() ? " (required)" : "").append("\n      ").append(arg.helpText());
      }
    }
    return usage.toString();
  }

  static String plainText(String html) {
    // Closing h and p tags become line breaks, then all tags are dropped. For example,
    // "<h1>Done</h1><p>Go</p>" becomes "Done\nGo\n", which trims to "Done\nGo".
    return html.replaceAll("</(h\\d|p)>", "\n").replaceAll("<[^>]*>", "").trim();
  }

  private boolean answeredAlready(String defValue) {
    // Matching is by value across every argument: if any command-line value equals defValue, the
    // question is skipped, whichever field that value set.
    return installer.silentMode || (defValue != null && given.containsValue(defValue));
  }

  private String readLine() {
    try {
      return in.readLine();
    }
    catch (IOException e) {
      // A read failure counts as end of input, which the prompts treat as a no or a cancel.
      return null;
    }
  }

  @Override
  public void updateStatus(String message) {
    out.println(message);
  }

  @Override
  public boolean promptBoolean(String title, String message, String yesMessage, String noMessage) {
    out.println(title == null ? message : title + ": " + message);
    if (installer.silentMode) {
      out.println(yesMessage);
      return true;
    }
    while (true) {
      out.print("[" + yesMessage + "/" + noMessage + "] ");
      out.flush();
      String answer = readLine();
      // End of input counts as a no.
      if (answer == null) {
        out.println();
        return false;
      }
      answer = answer.trim();
      // The whole word or its first letter is accepted, ignoring case. If both answers share a
      // first letter, the yes check wins. Any other answer asks again.
      if (answer.equalsIgnoreCase(yesMessage) || answer.equalsIgnoreCase(yesMessage.substring(0, 1))) return true;
      if (answer.equalsIgnoreCase(noMessage) || answer.equalsIgnoreCase(noMessage.substring(0, 1))) return false;
    }
  }

  @Override
  public String promptString(String title, String message, String defValue) {
    if (answeredAlready(defValue)) return defValue;
    out.print((title == null ? "" : title + ": ") + message + (defValue == null ? "" : " [" + defValue + "]") + " ");
    out.flush();
    String answer = readLine();
    // Null means end of input; promptForUsernamePasswordReportStats turns it into a
    // CanceledException.
    if (answer == null) return null;
    // A blank answer takes the default. With no default, it comes back as "".
    return answer.trim().isEmpty() && defValue != null ? defValue : answer.trim();
  }

  @Override
  public UsernamePasswordReportStats promptForUsernamePasswordReportStats() throws CanceledException, InvalidDataException {
    if (installer.silentMode && (installer.password == null || installer.password.isEmpty())) {
      throw new InvalidDataException("When running in silent mode, a --password parameter must be supplied.", installer, "password", installer.password);
    }
    String username = promptString("Admin user name", "Enter the admin user name", installer.username);
    // With a null default, answeredAlready skips this question only in silent mode, and that case
    // never reaches the prompt.
    String password = given.containsKey("password") || installer.silentMode ? installer.password : promptString("Admin password", "Enter the admin password", null);
    if (username == null || password == null) throw new CanceledException();
    // Boolean.parseBoolean gives true only for "true", ignoring case; any other value, or null,
    // gives false.
    boolean reportStats = given.containsKey("reportingStats") || installer.silentMode
            ? Boolean.parseBoolean(installer.reportingStats)
            : promptBoolean(null, "May anonymous usage statistics be reported?", "Yes", "No");
    return new UsernamePasswordReportStats(username, password, reportStats);
  }

  @Override
  public void showErrorMessage(String message) {
    out.println("Error: " + message);
  }

  @Override
  public void showWarningMessage(String message) {
    out.println("Warning: " + message);
  }

  @Override
  public void launchBrowser(URL url) {
    out.println("Open " + url + " in a web browser.");
  }
}
