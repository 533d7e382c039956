/*
 * Tests the uninstaller's Linux leftovers step against FakeMachine, a scripted Commands
 * implementation that records every command line and answers the id, ufw, nft and iptables queries
 * with fixed text. The anonymous uninstaller swaps in that fake and points nftConf at a path that
 * does not exist. One test asks for removal and checks the exact order of the deletions and how a
 * failed userdel is reported. The other checks that --all --yes keeps everything and says so, and
 * that macOS is not offered the step.
 */
package com.nortetix.servlet.installer;

import com.nortetix.infrastructure.Platform;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Linux user and firewall rule, found and removed through the {@link LinuxLeftovers.Commands} seam only. */
class LinuxLeftoversTest {

    /** A machine where the user (in fmsadmin), an active ufw rule, two nft rules and one iptables rule exist. */
    private static final class FakeMachine implements LinuxLeftovers.Commands {
        /**
         * Each command, joined with spaces, in call order; the first test slices this list to
         * check the order of removals.
         */
        final List<String> ran = new ArrayList<>();
        /**
         * How many matching iptables rules remain: "-C" succeeds while this is positive and each
         * "-D" takes one away, so a check-then-delete loop ends after one pass.
         */
        int iptablesCopies = 1;
        /**
         * Prefix of the command that is made to fail with exit 1 and "denied"; empty means nothing
         * fails.
         */
        String failing = "";

        @Override
        public LinuxLeftovers.CommandResult run(String... command) {
            String line = String.join(" ", command);
            ran.add(line);
            // The isEmpty test is needed because every line starts with ""; this check comes first
            // so a failing prefix overrides the scripted answers below.
            if (line.startsWith(failing) && !failing.isEmpty()) return new LinuxLeftovers.CommandResult(1, "denied");
            if (line.equals("id -nG nortetix")) return new LinuxLeftovers.CommandResult(0, "nortetix fmsadmin\n");
            if (line.equals("ufw status")) return new LinuxLeftovers.CommandResult(0, "Status: active\n\n42524/tcp   ALLOW   Anywhere\n");
            if (line.startsWith("nft -a list")) {
                // Port 22 sits at handle 5 and port 42524 at handles 17 and 23; only 17 and 23 are
                // expected in the delete commands.
                return new LinuxLeftovers.CommandResult(0, "chain filter_IN_public_allow {\n"
                        + "\t\ttcp dport 22 accept # handle 5\n\t\ttcp dport 42524 accept # handle 17\n"
                        + "\t\ttcp dport 42524 accept # handle 23\n\t}\n");
            }
            // Exit 0 means the rule exists and 1 means it does not, which matches how iptables -C
            // reports.
            if (line.startsWith("iptables -C")) return new LinuxLeftovers.CommandResult(iptablesCopies > 0 ? 0 : 1, "");
            // After the count drops, "-D" falls through to the plain exit-0 answer.
            if (line.startsWith("iptables -D")) iptablesCopies--;
            return new LinuxLeftovers.CommandResult(0, "");
        }
    }

    private static AppDiscovery.Result nothingInstalled() {
        return new AppDiscovery.Result(new ArrayList<>(), new ArrayList<>(), AppDiscovery.Source.NONE, false);
    }

    private static UniversalUninstaller uninstaller(FakeMachine machine) {
        // The daemon access points at a folder that does not exist, so only the overridden
        // createLinuxLeftovers supplies anything to find.
        return new UniversalUninstaller(new JakartaDaemonAccess(Platform.linux, new File("/nonexistent")), Platform.linux) {
            @Override
            LinuxLeftovers createLinuxLeftovers() {
                LinuxLeftovers leftovers = new LinuxLeftovers(machine);
                leftovers.nftConf = new File("/nonexistent/nftables.conf");
                return leftovers;
            }
        };
    }

    @Test
    void removeLinuxUserDeletesEachRuleAndTheUserAndTellsWhatFailed() throws Exception {
        FakeMachine machine = new FakeMachine();
        machine.failing = "userdel";
        UninstallerOptions options = UninstallerOptions.parse("--remove-linux-user");
        // With "userdel" failing, the firewall rules are still removed and only the user is
        // reported as not removed.
        LinuxLeftovers.Outcome outcome = uninstaller(machine).handleLinuxLeftovers(null, options, nothingInstalled(), null);

        // The first iptables -C is the lookup made while finding leftovers, so the removals start
        // just after it. Trace: -C answers 0 (one copy), -D drops the count to 0, and the next -C
        // answers 1, so that loop stops before userdel.
        List<String> removals = machine.ran.subList(machine.ran.indexOf("iptables -C INPUT -p tcp -m tcp --dport 42524 -j ACCEPT") + 1, machine.ran.size());
        assertEquals(List.of("ufw delete allow 42524/tcp",
                "nft delete rule inet firewalld filter_IN_public_allow handle 17",
                "nft delete rule inet firewalld filter_IN_public_allow handle 23",
                "iptables -C INPUT -p tcp -m tcp --dport 42524 -j ACCEPT",
                "iptables -D INPUT -p tcp -m tcp --dport 42524 -j ACCEPT",
                "iptables -C INPUT -p tcp -m tcp --dport 42524 -j ACCEPT",
                "userdel nortetix"), removals);
        // The outcome counts as failed when any part failed, even though the firewall rule went.
        assertTrue(outcome.failed());
        assertEquals(List.of("Removed the firewall rule that opens port 42524.",
                "Not removed: the Linux user nortetix (in the group fmsadmin). To remove it, run:\nsudo userdel nortetix"),
                LinuxLeftovers.resultParagraphs(outcome));
    }

    @Test
    void aBareYesKeepsThemAndSaysSoAndOtherPlatformsAreNotAsked() throws Exception {
        FakeMachine machine = new FakeMachine();
        UninstallerOptions options = UninstallerOptions.parse("--all", "--yes");
        LinuxLeftovers.Outcome outcome = uninstaller(machine).handleLinuxLeftovers(null, options, nothingInstalled(), null);

        // The bare --yes keeps the leftovers and marks them as kept by default, which selects the
        // paragraph that points to --remove-linux-user.
        assertTrue(outcome.kept && outcome.keptByDefault);
        // Only lookups may have run: no userdel, no " delete " from ufw or nft, and no iptables
        // -D.
        assertFalse(machine.ran.stream().anyMatch(line -> line.startsWith("userdel") || line.contains(" delete ") || line.contains("-D")));
        assertEquals(List.of("Kept the Linux user nortetix (in the group fmsadmin) and the firewall rule that opens port 42524, "
                + "because --yes alone does not remove them. Run the uninstaller with --remove-linux-user to remove them."),
                LinuxLeftovers.resultParagraphs(outcome));
        // The question text is built from what was found, whether or not it is asked in this run.
        assertTrue(LinuxLeftovers.question(outcome.found).endsWith("Remove them as well?"));

        // On macOS the step is not offered at all, even with nothing installed.
        assertFalse(LinuxLeftovers.mayOffer(Platform.mac, nothingInstalled(), null));
    }
}
