package com.nortetix.servlet.installer;

import com.nortetix.infrastructure.Platform;
import com.nortetix.io.ProcessUtils;
import com.nortetix.servlet.admin.DaemonInfo;
import com.nortetix.servlet.admin.RemoteDaemon;

import java.io.File;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * Finds, starts, and connects to the Tomcat 11 (Jakarta) daemon the uninstaller is talking
 * to. The daemon answers over RMI on port 43734; early builds answered on other ports and
 * are refused rather than used.
 */
class JakartaDaemonAccess {
    private static final Logger log = Logger.getLogger(JakartaDaemonAccess.class.getName());

    /** The lowest daemon version, as reported by `getInfo`, that this uninstaller will use. */
    static final BigDecimal MIN_DAEMON_VERSION = new BigDecimal("3.0");

    /** RMI ports that early Jakarta daemon builds answered on. */
    static final int[] LEGACY_JAKARTA_RMI_PORTS = {43534, 43634};

    /** The launchd label the installers load. */
    static final String MAC_LAUNCHD_LABEL = "com.nortetix.TomcatDaemonJakarta";

    /** The Windows service name. */
    static final String WINDOWS_SERVICE_NAME = "360Works Jakarta";

    /** The systemd service name. */
    static final String LINUX_SERVICE_NAME = "360works-jakarta";

    final Platform platform;
    final File dir360Works;

    /** How long to wait for a daemon start to answer; a field so tests can shorten it. */
    long startTimeoutMillis = 60000;

    JakartaDaemonAccess(Platform platform, File dir360Works) {
        this.platform = platform;
        this.dir360Works = dir360Works;
    }

    /**
     * The daemon answering on RMI port 43734, or null if nothing is there.
     */
    @Nullable
    RemoteDaemon findRunningDaemon() {
        try {
            // getRegistry makes no connection; a missing daemon only fails at the lookup, which
            // the catch below turns into null.
            Registry registry = LocateRegistry.getRegistry("127.0.0.1", 43734);
            // A bound object that is not a RemoteDaemon throws ClassCastException, which is also
            // caught and reported as no daemon.
            return (RemoteDaemon) registry.lookup(RemoteDaemon.RMI_NAME);
        } catch (Exception e) {
            // Expected when the daemon is not running; installFiles tells "installed but
            // stopped" from "not installed".
            log.log(Level.INFO, "No Tomcat 11 (Jakarta) daemon is answering on RMI port 43734: " + e);
            return null;
        }
    }

    /**
     * The port of an early Jakarta daemon build answering on one of its legacy ports, or null
     * if none answers.
     */
    @Nullable
    Integer findLegacyJakartaDaemonPort() {
        // Ports are tried in array order, and the first one whose lookup succeeds is returned.
        for (int port : LEGACY_JAKARTA_RMI_PORTS) {
            try {
                Registry registry = LocateRegistry.getRegistry("127.0.0.1", port);
                registry.lookup(RemoteDaemon.RMI_NAME);
                // Only that the name is bound matters here; the stub is discarded.
                return port;
            } catch (Exception e) {
                log.log(Level.FINE, "No early Tomcat 11 daemon on RMI port " + port + ": " + e);
            }
        }
        return null;
    }

    /**
     * The file that makes the OS start the daemon automatically, or null if there is none.
     */
    @Nullable
    File serviceRegistrationFile() {
        return WebAppInstaller.jakartaServiceRegistrationFile(platform);
    }

    /** Everything the daemon installers put on the machine that is still present. */
    List<File> installFiles() {
        return WebAppInstaller.findJakartaDaemonInstallFiles(platform, dir360Works, serviceRegistrationFile());
    }

    /**
     * Connects to the Tomcat 11 daemon, starting an installed-but-stopped one first. Every
     * outcome the caller must word as a message rather than a raw exception is a
     * [DaemonUnavailableException] with its own reason.
     *
     * @param productList the product list as the user knows it, for the start message
     */
    RemoteDaemon connectForUninstall(String productList, Consumer<String> status)
            throws DaemonUnavailableException {
        RemoteDaemon daemon = findRunningDaemon();
        if (daemon == null) {
            // An early build answering on an old port is refused, whether or not this daemon
            // is also installed.
            refuseLegacyDaemon();
            List<File> installed = installFiles();
            if (installed.isEmpty()) {
                throw new DaemonUnavailableException(DaemonUnavailableException.Reason.NOT_INSTALLED,
                        UninstallerText.get("uninstaller.noServerFound"));
            }
            log.info("The Tomcat 11 daemon is installed (" + installed + ") but not running; starting it through its service manager");
            status.accept(UninstallerText.get("uninstaller.startingServer", productList));
            // Failures of the start commands are ignored; only the wait below decides.
            startInstalledDaemon();
            daemon = waitForRunningDaemon(startTimeoutMillis);
            if (daemon == null) {
                // The wait also returns null when an early build starts answering, so this check
                // reports TOO_OLD instead of NOT_STARTED in that case.
                refuseLegacyDaemon();
                throw new DaemonUnavailableException(DaemonUnavailableException.Reason.NOT_STARTED,
                        UninstallerText.get("uninstaller.serverNotStarted", productList));
            }
        }
        DaemonInfo info;
        try {
            info = daemon.getInfo();
        } catch (RemoteException e) {
            // A daemon that answered the lookup but not the call is treated as not started.
            throw new DaemonUnavailableException(DaemonUnavailableException.Reason.NOT_STARTED,
                    UninstallerText.get("uninstaller.serverNotStarted", productList), e);
        }

        // Checked before the version so a daemon that failed to start is never reported as too
        // old.
        if (info.startupError != null) {
            // The daemon answers but failed to start; this says nothing about its version.
            log.log(Level.WARNING, "The Tomcat 11 daemon reports a startup error", info.startupError);
            throw new DaemonUnavailableException(DaemonUnavailableException.Reason.NOT_STARTED,
                    UninstallerText.get("uninstaller.serverNotStarted", productList), info.startupError);
        }
        // A null version counts as too old. compareTo ignores scale, so "3" and "3.00" both pass
        // and "2.9" is refused.
        if (info.version == null || MIN_DAEMON_VERSION.compareTo(info.version) > 0) {
            log.warning("The Tomcat 11 daemon is version " + info.version + ", older than " + MIN_DAEMON_VERSION + "; refusing to use it");
            throw new DaemonUnavailableException(DaemonUnavailableException.Reason.TOO_OLD,
                    UninstallerText.get("uninstaller.serverTooOld"));
        }

        log.info("Using the Tomcat 11 daemon, version " + info.version);
        return daemon;
    }

    /** Throws the too-old wording if an early build answers on one of its legacy ports. */
    private void refuseLegacyDaemon() throws DaemonUnavailableException {
        Integer legacyPort = findLegacyJakartaDaemonPort();
        if (legacyPort != null) {
            log.warning("An early Tomcat 11 daemon build is answering on RMI port " + legacyPort
                    + " instead of 43734; refusing to use it");
            throw new DaemonUnavailableException(DaemonUnavailableException.Reason.TOO_OLD,
                    UninstallerText.get("uninstaller.serverTooOld"));
        }
    }

    /**
     * Starts the daemon through the service the installers registered. Best-effort: the
     * caller follows with waitForRunningDaemon, which is what decides success.
     */
    void startInstalledDaemon() {
        // Every command runs even after an earlier one fails.
        for (String[] command : startCommands(platform, dir360Works, serviceRegistrationFile())) {
            try {
                ProcessUtils.doShellCommand(command, null, null);
                log.info("Ran " + String.join(" ", command));
            } catch (Exception e) {
                // Expected on some paths; the caller reports failure if the daemon never answers.
                log.log(Level.INFO, "Command failed (this can be normal): " + String.join(" ", command) + ": " + e);
            }
        }
    }

    /** The commands that start the daemon, in the order they are tried. Pure, for tests. */
    static List<String[]> startCommands(Platform platform, File dir360Works, @Nullable File serviceRegistrationFile) {
        List<String[]> commands = new ArrayList<>();
        switch (platform) {
            case mac:
                if (serviceRegistrationFile != null) {
                    // Load needs the plist, so it is skipped without one; start by label is tried
                    // either way.
                    commands.add(new String[]{ "/bin/launchctl", "load", serviceRegistrationFile.getAbsolutePath() });
                }
                commands.add(new String[]{ "/bin/launchctl", "start", MAC_LAUNCHD_LABEL });
                break;
            case windows:
                commands.add(new String[]{ new File(new File(dir360Works, "JakartaInternal"),
                        "NortetixTomcatDaemon.exe").getPath(), "//ES//" + WINDOWS_SERVICE_NAME });
                break;
            case linux:
                commands.add(new String[]{ "systemctl", "start", LINUX_SERVICE_NAME });
                break;
            // Other platforms get no command, so the caller's wait simply runs to its timeout.
            default:
                break;
        }
        return commands;
    }

    /**
     * Waits for the installed daemon to start answering, polling once a second. The check is
     * on the port, never on what the start command said. Gives up early, returning null, when
     * an early daemon build answers on a legacy port or the thread is interrupted.
     */
    @Nullable
    RemoteDaemon waitForRunningDaemon(long timeoutMillis) {
        // With the default 60000 ms this makes about 60 one-second polls.
        long giveUpAt = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            RemoteDaemon daemon = findRunningDaemon();
            // The lookup comes before the deadline test, so a timeout of 0 still checks once, and
            // a daemon answering at the deadline is returned.
            if (daemon != null || System.currentTimeMillis() >= giveUpAt) {
                return daemon;
            }
            // Checked after 43734, so a daemon on the current port wins if both answer.
            if (findLegacyJakartaDaemonPort() != null) {
                return null;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the caller can still see it.
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }
}
