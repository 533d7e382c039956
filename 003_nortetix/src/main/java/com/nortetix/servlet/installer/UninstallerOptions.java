package com.nortetix.servlet.installer;

import java.util.ArrayList;
import java.util.List;

/**
 * The command line of the Uninstaller.
 * <pre>
 *     <b>--text</b>                      use the console instead of the window
 *     <b>--list</b>                      name the apps an uninstall can remove, then quit
 *     <b>--app</b> Name                   remove one app, named; repeatable, switches to text
 *     <b>--all</b>                        remove every app an uninstall can remove
 *     <b>--yes</b>                        go ahead without asking - with any choice above, else it errors
 *     <b>--select</b> Name                start the checklist with one app already checked; repeatable
 *     <b>--remove-linux-user</b>          on Linux, delete the system user a web-app install created
 *     <b>--keep-linux-user</b>            on Linux, leave the system user alone
 *     <b>--version</b>                    print this Uninstaller's version, then quit
 *     <b>--help</b>                       print this help, then quit
 * </pre>
 */
final class UninstallerOptions {

    static final class UsageException extends Exception {
        UsageException(String message) {
            super(message);
        }
    }

    /** How the system user that a web-app install created is to be handled. */
    enum LinuxUser {ASK, REMOVE, KEEP}

    boolean version;
    boolean help;

    /** Print the apps an uninstall can remove, then quit. */
    boolean list;

    /** Work in the console instead of the window. */
    boolean text;

    /** Select all the apps an uninstall can remove. */
    boolean all;

    /** Go ahead without asking; only accepted together with {@code --app} or {@code --all}. */
    boolean yes;

    /**
     * Stays ASK until --remove-linux-user or --keep-linux-user is seen.
     */
    LinuxUser linuxUser = LinuxUser.ASK;

    /**
     * The <em>Name</em> values given with {@code --select} - apps the checklist should
     * start with already checked. Kept separate from the selection an unattended run makes
     * ({@link #apps}).
     */
    final List<String> preselect = new ArrayList<>();

    /**
     * The exact {@code Name} values given with {@code --app}, in the order they were given.
     * These flags also put the Uninstaller in text mode.
     */
    final List<String> apps = new ArrayList<>();

    UninstallerOptions() {
    }

    /**
     * Parses a command line.
     *
     * @throws UsageException when an option is unknown, is missing its value, or asks for two
     *                        things at once
     */
    static UninstallerOptions parse(String... args) throws UsageException {
        UninstallerOptions options = new UninstallerOptions();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            switch (arg) {
                case "--version":
                    options.version = true;
                    break;
                case "--help":
                case "-h":
                    options.help = true;
                    break;
                case "--text":
                    options.text = true;
                    break;
                case "--list":
                    options.list = true;
                    break;
                case "--all":
                    options.all = true;
                    break;
                case "--yes":
                case "-y":
                    options.yes = true;
                    break;
                case "--remove-linux-user":
                    options.setLinuxUser(LinuxUser.REMOVE);
                    break;
                case "--keep-linux-user":
                    options.setLinuxUser(LinuxUser.KEEP);
                    break;
                case "--select":
                case "--app":
                    // A value starting with -- counts as a missing name, so "--app --all" is an
                    // error, while a single-dash value such as -y is taken as a name.
                    if (i + 1 >= args.length || args[i + 1].startsWith("--")) {
                        throw new UsageException(UninstallerText.get("uninstaller.console.usageNeedsName", arg));
                    }
                    (arg.equals("--app") ? options.apps : options.preselect).add(args[++i]);
                    break;
                default:
                    throw new UsageException(UninstallerText.get("uninstaller.console.usageUnknown", arg));
            }
        }
        // Version, help and list quit early, so conflicting flags given with them are not
        // rejected.
        if (options.version || options.help || options.list) {
            return options;
        }
        // --all and --app together would ask for two selections at once.
        if (options.all && !options.apps.isEmpty()) {
            throw new UsageException(UninstallerText.get("uninstaller.console.usageAppAndAll"));
        }
        // --yes alone, or with only --select, has nothing to confirm and is rejected.
        if (options.yes && !options.isUnattendedChoice()) {
            throw new UsageException(UninstallerText.get("uninstaller.console.usageYesNeedsChoice"));
        }
        return options;
    }

    private void setLinuxUser(LinuxUser value) throws UsageException {
        // Repeating the same Linux user flag is accepted; giving both is an error whichever comes
        // first.
        if (linuxUser != LinuxUser.ASK && linuxUser != value) {
            throw new UsageException(UninstallerText.get("uninstaller.console.usageLinuxUserBoth"));
        }
        linuxUser = value;
    }

    /**
     * Whether the selection has been made on the command line with {@code --app} or
     * {@code --all} - which is when {@code --yes} has something to accept.
     */
    boolean isUnattendedChoice() {
        return all || !apps.isEmpty();
    }

    /**
     * Whether the Uninstaller is to work in a console - {@code --text} or {@code --list} asked
     * for it, {@code --app}/{@code --all} has already made the choice, or {@code --yes} was given.
     */
    boolean wantsText() {
        // --select alone does not switch to the console; it only preselects entries in the
        // checklist.
        return text || list || isUnattendedChoice() || yes;
    }
}
