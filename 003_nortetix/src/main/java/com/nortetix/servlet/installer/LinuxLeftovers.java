package com.nortetix.servlet.installer;

import com.nortetix.infrastructure.Platform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * What Linux keeps besides Tomcat and the disk: the `nortetix` user and the port-42524 firewall
 * rules (ufw, nftables/firewalld, or iptables). Finds them, asks about them, and removes them.
 *
 * A tool that is missing is treated as the absent case: its command fails and nothing is found.
 */
class LinuxLeftovers {
    private static final Logger log = Logger.getLogger(LinuxLeftovers.class.getName());

    /** The names and values the installer writes. */
    static final String USER = "nortetix";
    static final String GROUP = "fmsadmin";
    static final int PORT = 42524;

    /** The firewalld table and chain the nft rule lives in. */
    static final String NFT_TABLE = "inet firewalld";
    static final String NFT_CHAIN = "filter_IN_public_allow";

    /** Where the live ruleset is persisted. */
    static final File NFT_CONF = new File("/etc/nftables.conf");

    /** The rule condition in the iptables `INPUT` chain. */
    static final List<String> IPTABLES_RULE = Arrays.asList(
            "-p", "tcp", "-m", "tcp", "--dport", String.valueOf(PORT), "-j", "ACCEPT");

    static final class CommandResult {
        final int exitCode;
        final String output;
        CommandResult(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
        boolean ok() {
            return exitCode == 0;
        }
    }

    /**
     * Runs commands and reports. A seam so tests exercise existence, removal, and failure
     * without touching the host's real firewall.
     */
    interface Commands {
        CommandResult run(String... command);
    }

    /**
     * Output is a single stream with stderr merged in. Stdin comes from /dev/null, so a tool that
     * prompts gets end of input instead of waiting.
     */
    static final Commands SYSTEM = command -> {
        try {
            Process process = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                    .start();
            // Output is read to the end before waitFor, so a child that fills the pipe cannot
            // block while nobody reads.
            String output = readAll(process.getInputStream());
            return new CommandResult(process.waitFor(), output);
        } catch (IOException e) {
            // A missing tool ends up here.
            return new CommandResult(-1, String.valueOf(e));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new CommandResult(-1, String.valueOf(e));
        }
    };

    /** What machine state the installer left, per condition. */
    static final class Found {
        /** The `nortetix` user exists. */
        boolean user;
        /** The `nortetix` user is in the `fmsadmin` group. */
        boolean inGroup;
        /** The `42524/tcp` rule ufw shows. */
        boolean ufwRule;
        /** Every rule handle in the firewalld chain carrying the condition. */
        final List<String> nftHandles = new ArrayList<>();
        /** The condition is present in the iptables ruleset. */
        boolean iptablesRule;

        boolean firewallRule() {
            return ufwRule || !nftHandles.isEmpty() || iptablesRule;
        }

        /**
         * inGroup is not checked, because it is only ever set when the user exists.
         */
        boolean isEmpty() {
            return !user && !firewallRule();
        }
    }

    /** Result of the user's one question. */
    static final class Outcome {
        boolean kept;
        boolean keptByDefault;
        final Found found;
        final List<String> removed = new ArrayList<>();
        final List<String> notRemoved = new ArrayList<>();
        final List<String> manualCommands = new ArrayList<>();

        Outcome(Found found) {
            this.found = found;
        }

        /**
         * record adds a manual command for every command that fails, so any failed step makes this
         * true.
         */
        boolean failed() {
            return !manualCommands.isEmpty();
        }
    }

    private final Commands commands;

    /** The nftables config file checked and rewritten; a field so tests can point it elsewhere. */
    File nftConf = NFT_CONF;

    LinuxLeftovers(Commands commands) {
        this.commands = commands;
    }

    /**
     * The offer is made only on Linux, and only when nothing of ours — app, daemon, service — is
     * left. Without a daemon [report] that means discovery found nothing; with one, the server
     * removal must have completed cleanly.
     */
    static boolean mayOffer(Platform platform, AppDiscovery.Result discovery, @Nullable UninstallRun.Report report) {
        if (platform != Platform.linux) {
            return false;
        }
        if (report == null) {
            // With no report, only a discovery that found nothing at all allows the offer.
            return discovery.apps.isEmpty()
                    && discovery.otherWebapps.isEmpty()
                    && !discovery.daemonInstalled;
        }
        return report.serverRemoved
                && report.isComplete()
                && !report.serviceLeftover
                && !report.serverStillRunning
                && report.keptDirectories.isEmpty();
    }

    /** Finds what there is to remove. */
    Found find() {
        Found found = new Found();
        // Exit 0 from `id -u` means the user exists.
        found.user = commands.run("id", "-u", USER).ok();
        if (found.user) {
            CommandResult groups = commands.run("id", "-nG", USER);
            // The groups are whitespace-separated names, matched exactly, so a longer name that
            // merely contains fmsadmin does not count.
            found.inGroup = groups.ok() && Arrays.asList(groups.output.trim().split("\\s+")).contains(GROUP);
        }

        CommandResult ufw = commands.run("ufw", "status");
        // Rules that a disabled ufw still lists are ignored, since its status then reads
        // "inactive".
        found.ufwRule = ufw.ok() && !ufw.output.contains("inactive") && hasUfwRule(ufw.output);

        // -a adds the "# handle N" comments that nftHandles parses. The table name goes in as two
        // arguments.
        CommandResult nft = commands.run("nft", "-a", "list", "chain", "inet", "firewalld", NFT_CHAIN);
        if (nft.ok()) {
            found.nftHandles.addAll(nftHandles(nft.output));
        }

        // -C checks whether the rule exists; exit 0 means present.
        found.iptablesRule = commands.run(iptables("-C")).ok();

        log.info("Linux leftovers: user " + USER + " " + (found.user ? "exists" : "absent")
                + (found.inGroup ? " (in " + GROUP + ")" : "")
                + ", ufw rule " + found.ufwRule
                + ", nft handles " + found.nftHandles
                + ", iptables rule " + found.iptablesRule);
        return found;
    }

    /** Removes everything present, collecting anything that stayed with the exact command to run. */
    Outcome remove(Found found) {
        Outcome outcome = new Outcome(found);

        boolean firewallRemoved = true;
        if (found.ufwRule) {
            firewallRemoved &= record(outcome, "ufw", "delete", "allow", PORT + "/tcp");
        }
        if (!found.nftHandles.isEmpty()) {
            boolean nftRemoved = true;
            for (String handle : found.nftHandles) {
                // Every handle is attempted even after one fails, and each failure gets its own
                // manual command.
                nftRemoved &= record(outcome, "nft", "delete", "rule", "inet", "firewalld",
                        NFT_CHAIN, "handle", handle);
            }
            // The ruleset is saved only after every deletion succeeded and only if the file
            // mentions the port. The redirect needs a shell, hence /bin/sh.
            if (nftRemoved && nftConfMentionsPort()) {
                // Persist the updated ruleset so the rule does not come back from the config file.
                nftRemoved = record(outcome, "/bin/sh", "-c", "nft list ruleset > " + nftConf.getPath());
            }
            firewallRemoved &= nftRemoved;
        }
        if (found.iptablesRule) {
            // Delete while the check still succeeds (at most 10 times) so duplicate copies go too.
            for (int copies = 0; copies < 10 && commands.run(iptables("-C")).ok(); copies++) {
                if (!record(outcome, iptables("-D"))) {
                    firewallRemoved = false;
                    break;
                }
            }
        }
        // ufw, nft and iptables are reported as one item: a failure in any of them puts the whole
        // firewall rule under notRemoved.
        if (found.firewallRule()) {
            (firewallRemoved ? outcome.removed : outcome.notRemoved).add(firewallItem());
        }

        if (found.user) {
            (record(outcome, "userdel", USER) ? outcome.removed : outcome.notRemoved).add(userItem(found));
        }
        return outcome;
    }

    private boolean record(Outcome outcome, String... command) {
        CommandResult result = commands.run(command);
        String typed = typed(command);
        if (result.ok()) {
            log.info("Ran " + typed);
            return true;
        }
        log.log(Level.WARNING, "Could not run " + typed + " (exit " + result.exitCode + "): " + result.output.trim());
        // "sudo " is added because the list is shown for the user to type.
        outcome.manualCommands.add("sudo " + typed);
        return false;
    }

    /** How the command reads when typed at a shell (`/bin/sh -c 'x'` is `sh -c 'x'`). */
    private static String typed(String... command) {
        // Only the three-element /bin/sh -c form is rewritten: {"/bin/sh","-c","nft list ruleset >
        // /etc/nftables.conf"} reads as sh -c 'nft list ruleset > /etc/nftables.conf'.
        if (command.length == 3 && "/bin/sh".equals(command[0])) {
            return "sh -c '" + command[2] + "'";
        }
        return String.join(" ", command);
    }

    // --- parsing, pure so every shape is testable without a real firewall ---

    /** `ufw status` presents the installer's rule as `42524/tcp  ALLOW  <source>`. */
    static boolean hasUfwRule(String status) {
        // (?m) anchors ^ at each line. "42524/tcp   ALLOW   Anywhere" matches, but a line with
        // "(v6)" between port and ALLOW does not.
        return Pattern.compile("(?m)^\\s*" + PORT + "/tcp\\s+ALLOW\\b").matcher(status).find();
    }

    /** The rule handles in `nft -a list chain` output carrying the condition, in ruleset order. */
    static List<String> nftHandles(String listing) {
        List<String> handles = new ArrayList<>();
        // The handle must end the line: "tcp dport 42524 accept # handle 17" gives "17".
        Matcher matcher = Pattern.compile("(?m)^.*\\btcp dport " + PORT + " accept\\b.*#\\s*handle\\s+(\\d+)\\s*$")
                .matcher(listing);
        while (matcher.find()) {
            handles.add(matcher.group(1));
        }
        return handles;
    }

    private boolean nftConfMentionsPort() {
        try {
            return nftConf.isFile()
                    && new String(Files.readAllBytes(nftConf.toPath()), StandardCharsets.UTF_8).contains("dport " + PORT);
        } catch (IOException e) {
            log.log(Level.INFO, "Could not read " + nftConf, e);
            return false;
        }
    }

    private static String[] iptables(String action) {
        // The action goes before the chain: iptables -C INPUT -p tcp ... -j ACCEPT.
        List<String> command = new ArrayList<>(Arrays.asList("iptables", action, "INPUT"));
        command.addAll(IPTABLES_RULE);
        return command.toArray(new String[0]);
    }

    // --- the question ---

    /**
     * The question: what was found, a note about the user's data when the user exists, and the
     * question itself.
     */
    static String question(Found found) {
        List<String> items = items(found);
        List<String> paragraphs = new ArrayList<>();
        paragraphs.add(UninstallerText.get("uninstaller.linux.found", UninstallerText.list(items)));
        if (found.user) {
            paragraphs.add(UninstallerText.get("uninstaller.linux.dataKept", USER));
        }
        paragraphs.add(UninstallerText.get("uninstaller.linux.question", items.size()));
        return String.join("\n\n", paragraphs);
    }

    static List<String> items(Found found) {
        List<String> items = new ArrayList<>();
        if (found.user) {
            items.add(userItem(found));
        }
        if (found.firewallRule()) {
            items.add(firewallItem());
        }
        return items;
    }

    private static String userItem(Found found) {
        return found.inGroup
                ? UninstallerText.get("uninstaller.linux.userInGroup", USER, GROUP)
                : UninstallerText.get("uninstaller.linux.user", USER);
    }

    private static String firewallItem() {
        return UninstallerText.get("uninstaller.linux.firewallRule", String.valueOf(PORT));
    }

    // --- the result ---

    /**
     * Nothing to say when there was nothing; otherwise, if kept, what was kept by default, or
     * else what was removed and — only when some removal failed — what remains with the exact
     * commands to run.
     */
    static List<String> resultParagraphs(@Nullable Outcome outcome) {
        // A null outcome means the question was never asked.
        if (outcome == null || outcome.found.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> paragraphs = new ArrayList<>();
        if (outcome.kept) {
            // Kept by the user's own choice needs no paragraph; only keeping by default is
            // explained.
            if (outcome.keptByDefault) {
                List<String> items = items(outcome.found);
                paragraphs.add(UninstallerText.get("uninstaller.linux.keptByDefault",
                        UninstallerText.list(items), items.size()));
            }
        } else {
            if (!outcome.removed.isEmpty()) {
                paragraphs.add(UninstallerText.get("uninstaller.linux.removed",
                        UninstallerText.list(outcome.removed)));
            }
            // notRemoved lists the items, and manualCommands lists the exact commands that failed.
            if (outcome.failed()) {
                paragraphs.add(UninstallerText.get("uninstaller.linux.notRemoved",
                        UninstallerText.list(outcome.notRemoved), outcome.notRemoved.size())
                        + "\n" + String.join("\n", outcome.manualCommands));
            }
        }
        return paragraphs;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
