package com.nortetix.servlet.installer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * The uninstaller on the console: the apps are picked from a numbered list, or
 * named in the options for an unattended run, a confirmation is asked, and a
 * live run prints a line per step and one final result.
 * <p>
 * {@code --yes} answers the confirmation, but it does not pick the apps.
 */
final class ConsoleScreens implements UniversalUninstaller.Screens {

    private static final Logger log = Logger.getLogger(ConsoleScreens.class.getName());

    private final BufferedReader in;
    private final PrintStream out;
    private final PrintStream err;
    private final UninstallerOptions options;

    /** Puts the previous Ctrl-C handling back; see {@link #showProgress}. */
    private @Nullable Runnable restoreInterrupt;

    ConsoleScreens(BufferedReader in, PrintStream out, PrintStream err, UninstallerOptions options) {
        this.in = in;
        this.out = out;
        this.err = err;
        this.options = options;
    }

    static ConsoleScreens forSystem(UninstallerOptions options) {
        return new ConsoleScreens(new BufferedReader(new InputStreamReader(System.in)),
                System.out, System.err, options);
    }

    @Override
    public @Nullable UniversalUninstaller.Selection choose(UninstallChoice choice, Collection<String> preselect) {
        out.println(UninstallerText.get("uninstaller.title"));
        out.println();
        // With no apps but some names given, the run goes on, so an unknown name gets its
        // SelectionError with the listing.
        if (choice.isEmpty() && options.apps.isEmpty()) {
            out.println(UninstallerText.get("uninstaller.empty"));
            return null;
        }
        UniversalUninstaller.Selection selection = options.isUnattendedChoice()
                ? chooseUnattended(choice)
                : chooseFromList(choice, preselect);
        if (selection == null) {
            out.println();
            out.println(UninstallerText.get("uninstaller.console.nothingUninstalled"));
        }
        return selection;
    }

    /**
     * For an unattended run: the named apps become the checkboxes, and
     * {@code all} every checkbox there is. {@code --yes} decides nothing here;
     * it answers the confirmation.
     */
    private @Nullable UniversalUninstaller.Selection chooseUnattended(UninstallChoice choice) {
        Set<InstalledApp> checked = new LinkedHashSet<>();
        if (options.all) {
            // A LinkedHashSet keeps the order the names were given in and drops duplicates.
            checked.addAll(choice.apps);
        } else {
            for (String name : options.apps) {
                InstalledApp app = find(choice.apps, name);
                if (app == null) {
                    // One unknown name aborts the whole unattended run, before anything is
                    // confirmed.
                    throw new UniversalUninstaller.SelectionError(
                            UninstallerText.get("uninstaller.console.unknownApp", name) + "\n\n" + listing(choice));
                }
                checked.add(app);
            }
        }
        return UniversalUninstaller.confirm(choice, checked,
                choice.serverOnly && options.all, this::askConfirmation);
    }

    /**
     * Matches the name of an app against the apps that are there. An exact
     * match wins; a match ignoring case is accepted only when exactly one app
     * has it, so that a name never picks the wrong app.
     */
    static @Nullable InstalledApp find(List<InstalledApp> apps, String name) {
        InstalledApp caseInsensitive = null;
        int caseInsensitiveHits = 0;
        for (InstalledApp app : apps) {
            // An exact match returns at once, even after case-insensitive hits. With apps "Shop"
            // and "shop", the name "SHOP" gets two hits and gives null, while "shop" returns its
            // exact match.
            if (app.contextName.equals(name)) {
                return app;
            }
            if (app.contextName.equalsIgnoreCase(name)) {
                caseInsensitive = app;
                caseInsensitiveHits++;
            }
        }
        return caseInsensitiveHits == 1 ? caseInsensitive : null;
    }

    /** What may be named to uninstall; quoted when an unknown app is named. */
    static String listing(UninstallChoice choice) {
        if (choice.serverOnly) {
            return UninstallerText.get("uninstaller.console.listServerOnly");
        }
        if (choice.apps.isEmpty()) {
            return UninstallerText.get("uninstaller.empty");
        }
        List<String> lines = new ArrayList<>();
        lines.add(UninstallerText.get("uninstaller.console.installedApps"));
        for (InstalledApp app : choice.apps) {
            lines.add(UninstallerText.get("uninstaller.console.listRow", app.contextName, app.label()));
        }
        return String.join("\n", lines);
    }

    private @Nullable UniversalUninstaller.Selection chooseFromList(UninstallChoice choice,
            Collection<String> preselect) {
        // The rows below the title: the numbers in the prompt point into them.
        List<String> rows = new ArrayList<>();
        List<Integer> defaults = new ArrayList<>();
        out.println(UninstallerText.get("uninstaller.listHeading"));
        out.println();
        if (choice.serverOnly) {
            out.println(UninstallerText.get("uninstaller.empty"));
            out.println();
            rows.add(UninstallerText.get("uninstaller.serverRow"));
            if (choice.serverRowCheckedByDefault()) {
                // Rows are numbered from 1, and the server row is always row 1.
                defaults.add(1);   // the server row starts out checked
            }
        } else {
            Set<InstalledApp> checked = choice.defaultSelection(preselect);
            for (InstalledApp app : choice.apps) {
                rows.add(app.label());
                if (checked.contains(app)) {
                    // After the add, rows.size() is the 1-based number of the row just added.
                    defaults.add(rows.size());
                }
            }
        }
        for (int i = 0; i < rows.size(); i++) {
            out.println(UninstallerText.get("uninstaller.console.row", String.valueOf(i + 1), rows.get(i)));
        }
        out.println();
        out.println(UninstallerText.get("uninstaller.footnote"));
        out.println();

        // A bare Enter takes the rows that start out checked.
        String defaultText = numbers(defaults);
        out.println(defaults.isEmpty()
                ? UninstallerText.get("uninstaller.console.pick")
                : UninstallerText.get("uninstaller.console.pickDefault", defaultText));

        while (true) {
            out.print(defaults.isEmpty()
                    ? UninstallerText.get("uninstaller.console.prompt")
                    : UninstallerText.get("uninstaller.console.promptDefault", defaultText));
            out.flush();
            String line = readLine();
            if (line == null) {
                out.println();
                return null;   // the input is gone: nothing is removed
            }
            String answer = line.trim();
            if (isCancel(answer)) {
                return null;
            }
            if (answer.isEmpty() && defaults.isEmpty()) {
                return null;   // nothing was selected, and nothing will be removed
            }
            List<Integer> picked;
            try {
                // A bare Enter reuses the defaults. When only the server is there, rows.size() is
                // 1, so only "1" or "all" is accepted.
                picked = answer.isEmpty() ? defaults : parseNumbers(answer, rows.size());
            } catch (IllegalArgumentException e) {
                out.println(e.getMessage());
                // A bad answer prints why and asks again. Only end of input, a cancel word, or
                // Enter with no defaults leave without a confirmation.
                continue;
            }
            Set<InstalledApp> checked = new LinkedHashSet<>();
            if (!choice.serverOnly) {
                for (int number : picked) {
                    // Rows follow choice.apps in the same order, so number - 1 is the index into
                    // it.
                    checked.add(choice.apps.get(number - 1));
                }
            }
            out.println();
            return UniversalUninstaller.confirm(choice, checked,
                    choice.serverOnly && !picked.isEmpty(), this::askConfirmation);
        }
    }

    private static boolean isCancel(String answer) {
        // Locale.ROOT keeps the default locale's case rules out, so "QUIT" always matches "quit".
        String lower = answer.toLowerCase(Locale.ROOT);
        return lower.equals("q") || lower.equals("quit") || lower.equals("cancel");
    }

    /** The row numbers of an answer: {@code 'all'}, or numbers with blanks or commas between them. */
    static List<Integer> parseNumbers(String answer, int count) {
        // A TreeSet sorts and drops duplicates, so "3,1 3" gives [1, 3].
        Set<Integer> numbers = new TreeSet<>();
        if (answer.equalsIgnoreCase("all")) {
            for (int i = 1; i <= count; i++) {
                numbers.add(i);
            }
            return new ArrayList<>(numbers);
        }
        for (String part : answer.split("[\\s,]+")) {
            // A leading comma, as in ",2", splits into an empty first part.
            if (part.isEmpty()) {
                continue;
            }
            int number;
            try {
                number = Integer.parseInt(part);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(
                        UninstallerText.get("uninstaller.console.notInList", part, String.valueOf(count)));
            }
            if (number < 1 || number > count) {
                throw new IllegalArgumentException(
                        UninstallerText.get("uninstaller.console.notInList", part, String.valueOf(count)));
            }
            numbers.add(number);
        }
        // Reached for an answer made only of commas, which splits into no parts.
        if (numbers.isEmpty()) {
            throw new IllegalArgumentException(
                    UninstallerText.get("uninstaller.console.notInList", answer, String.valueOf(count)));
        }
        return new ArrayList<>(numbers);
    }

    private static String numbers(List<Integer> numbers) {
        List<String> text = new ArrayList<>();
        for (int number : numbers) {
            text.add(String.valueOf(number));
        }
        return String.join(" ", text);
    }

    /**
     * The question that stands between the list and whatever follows. The text
     * after the first blank line is printed first; the text before it is the
     * question.
     */
    private boolean askConfirmation(String message) {
        // "Remove?\n\nDetails" prints "Details" first and then asks "Remove?". The + 2 skips both
        // line breaks.
        int firstBreak = message.indexOf("\n\n");
        String question = firstBreak < 0 ? message : message.substring(0, firstBreak);
        if (firstBreak >= 0) {
            out.println(message.substring(firstBreak + 2));
        }
        return askYesNo(question);
    }

    private boolean askYesNo(String question) {
        out.print(question + UninstallerText.get("uninstaller.console.yesNo"));
        // The question is still printed, followed by the text saying the answer was given, so the
        // output shows what was answered.
        if (options.yes) {
            out.println(UninstallerText.get("uninstaller.console.yesGiven"));
            return true;
        }
        return readYes();
    }

    private boolean readYes() {
        out.flush();
        String line = readLine();
        // Ends the prompt line, so later output does not run on from it.
        if (line == null) {
            out.println();
        }
        // the input ending counts, like pressing Enter, as 'no'
        String answer = line == null ? "" : line.trim().toLowerCase(Locale.ROOT);
        return answer.equals("y") || answer.equals("yes");
    }

    @Override
    public boolean removeLinuxLeftovers(String question) {
        out.println();
        // Everything up to the last blank line is printed as it is; the rest is the question.
        int lastBreak = question.lastIndexOf("\n\n");
        if (lastBreak >= 0) {
            out.println(question.substring(0, lastBreak));
            out.println();
        }
        out.print(question.substring(lastBreak < 0 ? 0 : lastBreak + 2)
                + UninstallerText.get("uninstaller.console.yesNo"));
        return readYes();
    }

    private @Nullable String readLine() {
        try {
            return in.readLine();
        } catch (IOException e) {
            // A read failure is treated like the end of input, so every caller falls back to
            // cancel or 'no'.
            log.log(Level.WARNING, "Could not read the answer; treating it as a cancel", e);
            return null;
        }
    }

    /**
     * Prints the progress line by line. Where it can be caught, the first
     * Ctrl-C only asks for a cancel.
     */
    @Override
    public InstallerCallback showProgress(AtomicBoolean cancelRequested) {
        out.println();
        // Null when Ctrl-C cannot be caught. closeProgress then does nothing.
        restoreInterrupt = onFirstInterrupt(() -> {
            cancelRequested.set(true);
            out.println(UninstallerText.get("uninstaller.console.cancelling"));
        });
        return new PrintingCallback(out);
    }

    @Override
    public void closeProgress() {
        if (restoreInterrupt != null) {
            restoreInterrupt.run();
            // Cleared, so a second closeProgress does not install the old handler again.
            restoreInterrupt = null;
        }
    }

    @Override
    public void showResult(String message, boolean isError) {
        // Errors go to the error output.
        out.println();
        // out is flushed first, so on a shared terminal the message does not appear ahead of
        // earlier output.
        out.flush();
        (isError ? err : out).println(message);
    }

    /**
     * Takes Ctrl-C into the uninstaller: the first one only asks for a cancel
     * and puts the previous handling back, so that a second one ends the JVM
     * as usual. sun.misc.Signal is reached by reflection; where it is not
     * there, Ctrl-C is not caught.
     *
     * @param firstPress run on the first Ctrl-C; signal thread, so: no UI work
     * @return puts the Ctrl-C handling back, or null when it could not be caught here
     */
    static @Nullable Runnable onFirstInterrupt(Runnable firstPress) {
        try {
            Class<?> signalClass = Class.forName("sun.misc.Signal");
            Class<?> handlerClass = Class.forName("sun.misc.SignalHandler");
            Object signal = signalClass.getConstructor(String.class).newInstance("INT");
            Method handle = signalClass.getMethod("handle", signalClass, handlerClass);
            // An array, because the lambda cannot assign a local. It is filled by the install call
            // below, which returns the handler that was in place.
            Object[] previous = new Object[1];   // assigned before the first invocation can come
            AtomicBoolean pressed = new AtomicBoolean();
            Object handler = Proxy.newProxyInstance(handlerClass.getClassLoader(), new Class<?>[] { handlerClass },
                    (proxy, method, args) -> {
                        if (method.getDeclaringClass() == Object.class) {
                            // Object methods, so that the handler is usable where such are asked of it.
                            switch (method.getName()) {
                                case "equals":
                                    // Identity equality and hash, so the proxy never calls into
                                    // itself for these.
                                    return proxy == args[0];
                                case "hashCode":
                                    return System.identityHashCode(proxy);
                                default:
                                    return "Uninstaller Ctrl-C handler";
                            }
                        }
                        // compareAndSet lets only one of two Ctrl-C presses close together run the
                        // cancel.
                        if (pressed.compareAndSet(false, true)) {
                            // put the previous handling back first, so that the next
                            // Ctrl-C is handled by it; this is done once only.
                            handle.invoke(null, signal, previous[0]);
                            firstPress.run();
                        }
                        return null;
                    });
            // Installing returns the handler that was there, and that handler is kept so it can be
            // put back.
            previous[0] = handle.invoke(null, signal, handler);
            return () -> {
                if (pressed.get()) {
                    return;   // the handler itself already put the old one back
                }
                try {
                    handle.invoke(null, signal, previous[0]);
                } catch (ReflectiveOperationException e) {
                    log.log(Level.FINE, "Could not put back the Ctrl-C handling", e);
                }
            };
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // LinkageError is included as well, so a missing or blocked signal class only loses
            // Ctrl-C catching and does not stop the uninstaller.
            log.log(Level.INFO, "Ctrl-C cannot be caught here, so it ends the uninstaller at once: " + e);
            return null;
        }
    }

    /**
     * Prints every line of progress. Nothing is asked:
     * {@link InstallerCallback#promptBoolean} answers 'no', and
     * {@link InstallerCallback#promptString} gives no answer.
     */
    private static final class PrintingCallback implements InstallerCallback {

        private final PrintStream out;

        PrintingCallback(PrintStream out) {
            this.out = out;
        }

        @Override
        public void updateStatus(String statusMessage) {
            out.println(statusMessage);
        }

        @Override
        public boolean promptBoolean(String title, String message, String trueLabel, String falseLabel) {
            // Every yes/no question during progress is answered 'no'.
            return false;   // nothing is asked
        }

        @Override
        public UsernamePasswordReportStats promptForUsernamePasswordReportStats() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void showErrorMessage(String message) {
            out.println(message);
        }

        @Override
        public void showWarningMessage(String warningMessage) {
            out.println(warningMessage);
        }

        @Override
        public @Nullable String promptString(String title, String message, String defaultValue) {
            return null;   // no answer
        }

        @Override
        public void launchBrowser(URL webAppUrl) {
            // The uninstaller never launches anything.
        }
    }
}
