package com.nortetix.servlet.installer;

import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.infrastructure.Platform;
import com.nortetix.servlet.admin.RemoteDaemon;
import com.nortetix.shared.DebugTimer;
import com.nortetix.tomcat.TomcatStoppedException;

import java.io.File;
import java.rmi.RemoteException;
import java.rmi.ServerError;
import java.rmi.ServerException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

/// Uninstalls a list of apps from the Tomcat 11 daemon, one at a time, and removes the daemon server
/// and its directories once the last app on it is gone. The outcome is collected in a [Report].
class UninstallRun {

    private static final Logger log = Logger.getLogger(UninstallRun.class.getName());

    final JakartaDaemonAccess access;
    final Platform platform;
    final InstallerCallback callback;
    final AtomicBoolean cancelRequested;

    /// Where the Mac Admin tool application lives.
    File macApplicationsDir = new File("/Applications");

    /// Why an uninstall stopped early.
    enum Stop {
        /// No daemon server is installed.
        NO_SERVER,
        /// The daemon server did not start.
        SERVER_NOT_STARTED,
        /// The daemon server is too old.
        SERVER_TOO_OLD,
        /// The daemon server is not running or did not respond.
        SERVER_NOT_RUNNING,
        /// Uninstalling an app failed.
        APP_FAILED,
        /// The daemon still lists the app after undeploying it.
        NOT_REMOVED_BY_SERVER,
        /// The daemon server still has apps on it.
        SERVER_IN_USE,
        /// The user cancelled.
        CANCELLED
    }

    /// The outcome of an uninstall run.
    static final class Report {
        final Platform platform;
        final List<InstalledApp> removed = new ArrayList<>();
        final List<InstalledApp> failed = new ArrayList<>();
        final List<InstalledApp> notAttempted = new ArrayList<>();
        /// Whether only the daemon server was to be removed, without any apps.
        boolean serverOnly;
        boolean serverRemoved;
        boolean cancelled;
        @Nullable
        String error;
        @Nullable
        Stop stop;

        /// Files and directories still on disk that should have been removed.
        final List<File> leftovers = new ArrayList<>();
        /// Whether the daemon's service could not be removed or is still registered.
        boolean serviceLeftover;
        @Nullable
        File serviceRegistrationFile;
        /// Whether the daemon or Tomcat 11 did not stop.
        boolean serverStillRunning;

        final List<File> keptDirectories = new ArrayList<>();
        final List<String> otherWebapps = new ArrayList<>();

        Report(Platform platform) {
            this.platform = platform;
        }

        /**
         * Leftovers and a still-running server do not count against completeness. An empty
         * selection is also complete, with nothing removed.
         */
        boolean isComplete() {
            return failed.isEmpty()
                    && notAttempted.isEmpty()
                    && error == null
                    && !cancelled;
        }

        boolean hasLeftovers() {
            return !leftovers.isEmpty() || serviceLeftover || serverStillRunning;
        }

        /// Adds a leftover, keeping only the outermost entries: a file inside a listed directory is
        /// skipped, and listed entries inside the new one are dropped.
        void addLeftover(File file) {
            File absolute = file.getAbsoluteFile();
            for (File listed : leftovers) {
                if (isSameOrInside(absolute, listed.getAbsoluteFile())) return;
            }
            leftovers.removeIf(other -> isSameOrInside(other.getAbsoluteFile(), absolute));
            leftovers.add(file);
        }

        /**
         * Walks up the parents of the file, so a file counts as inside itself. File.equals
         * compares path strings, so ".." or symlinks are not resolved.
         */
        private static boolean isSameOrInside(File file, File dir) {
            for (File f = file; f != null; f = f.getParentFile()) {
                if (f.equals(dir)) return true;
            }
            return false;
        }
    }

    UninstallRun(JakartaDaemonAccess access, Platform platform, InstallerCallback callback,
                 AtomicBoolean cancelRequested) {
        this.access = access;
        this.platform = platform;
        this.callback = callback;
        this.cancelRequested = cancelRequested;
    }

    /// Uninstalls the selected apps in order, stopping at the first failure or cancellation, and removes
    /// the daemon server when it reports that no apps are left.
    Report run(List<InstalledApp> selected, List<InstalledApp> discovered) {
        Report report = new Report(platform);
        // An empty selection never connects to the daemon and yields an empty, complete report.
        if (selected.isEmpty()) return report;
        log.info("Uninstalling " + selected + " (listed: " + discovered + ")");

        RemoteDaemon daemon;
        boolean noAppsLeft = false;
        AppRemover lastRemover = null;
        try {
            daemon = access.connectForUninstall(productList(selected), this::status);
        } catch (DaemonUnavailableException e) {
            log.log(Level.WARNING, "No Tomcat 11 daemon could be reached, so nothing was uninstalled", e);
            report.error = e.getMessage();
            report.stop = stopFor(e.reason);
            report.notAttempted.addAll(selected);
            // Without a server, any deployed copies of the apps are left on disk.
            if (e.reason == DaemonUnavailableException.Reason.NOT_INSTALLED) {
                File webapps = new File(new File(access.dir360Works, "JakartaApplications"), "webapps");
                for (InstalledApp app : selected) {
                    for (File file : new File[]{new File(webapps, app.contextName),
                            new File(webapps, app.contextName + ".war")}) {
                        if (file.exists()) report.addLeftover(file);
                    }
                }
            }
            return report;
        }

        for (int i = 0; i < selected.size(); i++) {
            InstalledApp app = selected.get(i);
            if (cancelRequested.get()) {
                log.info("Cancelled before uninstalling " + app);
                report.cancelled = true;
                report.stop = Stop.CANCELLED;
                // The current app is included, since it was never started. In failed() the count
                // starts at i + 1 because app i itself failed.
                report.notAttempted.addAll(selected.subList(i, selected.size()));
                break;
            }

            AppRemover remover;
            try {
                status(app.uninstallingStatus());
                remover = createRemover(app.contextName, app.deploymentInfo);
                // A failed check of the Web Publishing Engine is logged and skipped. Only a
                // failure in status() or createRemover() fails the app.
                try {
                    remover.uninstallFromWebPublishingEngine(callback);
                } catch (RuntimeException e) {
                    log.log(Level.WARNING, "Could not check the FileMaker Web Publishing Engine for an old copy of " + app
                            + "; carrying on", e);
                }
            } catch (RuntimeException e) {
                log.log(Level.WARNING, "Could not prepare the uninstall of " + app, e);
                failed(report, selected, i, Stop.APP_FAILED, reasonFor(e));
                break;
            }

            // Only the final selected app is undeployed with true.
            boolean isLast = (i == selected.size() - 1);

            // A slow undeploy can take a while, which looks just like a hang without the daemon server's own messages shown to the user.
            Thread statusPoller = startStatusPoller(daemon);
            try {
                noAppsLeft = daemon.undeployApplication(app.contextName, isLast, Collections.emptyMap());
                log.info("Undeployed " + app + "; daemon reports "
                        + (noAppsLeft ? "no 360Works apps left" : "other 360Works apps left"));
            } catch (Exception e) {
                log.log(Level.WARNING, "Could not uninstall " + app, e);
                failed(report, selected, i, stopFor(e), plainReasonFor(e));
                break;
            } finally {
                statusPoller.interrupt();
            }

            // Catches a daemon that reports success but still lists the app. Clearing noAppsLeft
            // keeps the server from being treated as empty.
            if (isStillListed(daemon, app)) {
                log.warning(app + " is still listed by the daemon after undeploying it");
                noAppsLeft = false;
                failed(report, selected, i, Stop.NOT_REMOVED_BY_SERVER,
                        UninstallerText.get("uninstaller.notRemovedByServer"));
                break;
            }

            report.removed.add(app);
            lastRemover = remover;
        }

        // noAppsLeft holds only the answer to the most recent undeploy. The server is removed only
        // when every selected app went and that answer said nothing is left.
        if (report.isComplete() && noAppsLeft && lastRemover != null) {
            removeServer(lastRemover, daemon, report);
        } else if (report.isComplete()) {
            log.info("Other apps are still on the Tomcat 11 daemon, so it and its directories are kept");
        } else {
            log.info("Not every selected app was uninstalled, so the Tomcat 11 daemon and its directories are kept whatever is left on it");
        }
        // Runs on every outcome, but only for apps that were actually removed.
        removeLegacyWindowsFiles(report, discovered);
        return report;
    }

    /// Removes only the daemon server, refusing when it still has any apps on it.
    Report runServerOnly() {
        Report report = new Report(platform);
        report.serverOnly = true;
        String serverName = UninstallerText.get("uninstaller.serverRow");

        RemoteDaemon daemon;
        try {
            daemon = access.connectForUninstall(UninstallerText.get("uninstaller.serverInSentence"), this::status);
        } catch (DaemonUnavailableException e) {
            log.log(Level.WARNING, "No Tomcat 11 daemon could be reached, so it could not be confirmed empty", e);
            report.error = e.getMessage();
            report.stop = stopFor(e.reason);
            return report;
        }

        AppDiscovery.Result onServer;
        try {
            onServer = AppDiscovery.fromDaemon(daemon.getApplications(false));
        } catch (Exception e) {
            log.log(Level.WARNING, "The Tomcat 11 daemon could not list its apps, so it is kept", e);
            report.error = UninstallerText.get("uninstaller.failed", serverName, plainReasonFor(e));
            report.stop = stopFor(e);
            return report;
        }
        // Any webapp blocks removal, not only 360Works apps.
        if (!onServer.apps.isEmpty() || !onServer.otherWebapps.isEmpty()) {
            log.info("The Tomcat 11 daemon still has apps, so it is kept: " + onServer);
            report.error = UninstallerText.get("uninstaller.serverStillInUse");
            report.stop = Stop.SERVER_IN_USE;
            return report;
        }

        // With nothing in report.removed, the directory cleanup gets an empty list of removed
        // names.
        removeServer(createRemover("360Works web application server", null), daemon, report);
        return report;
    }

    /// Removes the daemon's service, the Admin tool and the Tomcat 11 directories, then records what was left behind.
    private void removeServer(AppRemover remover, RemoteDaemon daemon, Report report) {
        log.info("No 360Works app is left on the Tomcat 11 daemon; removing it, the Admin tool and the Tomcat 11 directories");
        DebugTimer dt = new DebugTimer("Remove the 360Works web application server");
        // Stays null when the directory removal throws or is never reached. recordServerLeftovers
        // then checks the known directories itself.
        WebAppInstaller.JakartaCleanup cleanup = null;
        try {
            // A failed service or Admin tool removal still lets the directory removal run.
            try {
                remover.removeDaemonServiceAndAdminTool(daemon, dt);
            } catch (InstallerAbortException e) {
                log.log(Level.WARNING, "The 360Works daemon and Admin tool could not be fully removed: " + e.getMessage(), e);
            }
            List<String> removedNames = new ArrayList<>();
            for (InstalledApp app : report.removed) removedNames.add(app.contextName);
            cleanup = remover.removeJakartaDirectoriesAfterLastApp(callback, removedNames);
        } catch (RuntimeException e) {
            log.log(Level.WARNING, "The 360Works web application server could not be completely removed", e);
        } finally {
            dt.stop();
        }
        // Set even when removal threw part way. The leftovers show what actually remained.
        report.serverRemoved = true;
        recordServerLeftovers(remover, cleanup, report);
    }

    /// Records the server files, directories and service that are still there after the server removal.
    private void recordServerLeftovers(AppRemover remover, @Nullable WebAppInstaller.JakartaCleanup cleanup,
                                       Report report) {
        File dir360Works = access.dir360Works;
        if (cleanup != null) {
            report.serverStillRunning = cleanup.serverStillRunning;
            for (File dir : cleanup.leftovers) report.addLeftover(dir);
            report.keptDirectories.addAll(cleanup.keptDirectories);
            report.otherWebapps.addAll(cleanup.otherWebapps);
        } else {
            // The cleanup did not finish, so check the known server directories directly.
            List<File> dirs = new ArrayList<>();
            dirs.add(new File(dir360Works, "JakartaInternal"));
            dirs.add(new File(dir360Works, "JakartaApplications"));
            dirs.addAll(WebAppInstaller.jakartaTomcatHomes(dir360Works));
            for (File dir : dirs) {
                if (dir.exists()) report.addLeftover(dir);
            }
        }

        for (File file : WebAppInstaller.daemonAndAdminFiles(platform, dir360Works, macApplicationsDir)) {
            if (file.exists()) report.addLeftover(file);
        }

        File registration = access.serviceRegistrationFile();
        report.serviceRegistrationFile = registration;
        // The service counts as left over if its removal failed or its registration file is still
        // on disk.
        report.serviceLeftover = remover.daemonServiceRemovalFailed
                || (registration != null && registration.exists());

        if (report.hasLeftovers()) {
            log.warning("Left behind by the server removal: " + report.leftovers
                    + (report.serviceLeftover ? ", and the daemon's service" : "")
                    + (report.serverStillRunning ? " (the daemon or Tomcat 11 did not stop)" : ""));
        }
    }

    /// On Windows, removes the old uninstaller files of every removed product that has no app left installed.
    private void removeLegacyWindowsFiles(Report report, List<InstalledApp> discovered) {
        List<InstalledApp> removed = report.removed;
        if (platform != Platform.windows || removed.isEmpty()) return;

        // Products that still have an installed app keep their old uninstaller files. For example,
        // with apps A1 and A2 of one product discovered and only A1 removed, that product's files
        // stay.
        Set<ProductDescriptor> remainingProducts = new LinkedHashSet<>();
        for (InstalledApp app : discovered) {
            if (!removed.contains(app)) remainingProducts.add(ProductDescriptor.forShortName(app.shortName()));
        }

        Set<ProductDescriptor> removedProducts = new LinkedHashSet<>();
        for (InstalledApp app : removed) {
            ProductDescriptor product = ProductDescriptor.forShortName(app.shortName());
            // forShortName may return null; such apps are skipped.
            if (product != null && !remainingProducts.contains(product)) removedProducts.add(product);
        }
        for (ProductDescriptor product : removedProducts) {
            List<String> failures = product.removeLegacyWindowsUninstallerFiles(access.dir360Works);
            if (failures.isEmpty()) {
                log.info("Removed the old " + product + " uninstaller files from " + access.dir360Works);
            } else {
                log.warning("Some old " + product + " uninstaller files could not be removed: " + failures);
            }
            // Whatever is still on disk is recorded even when the removal reported no failures.
            for (File file : product.remainingLegacyWindowsUninstallerFiles(access.dir360Works)) {
                report.addLeftover(file);
            }
        }
    }

    /// Records the app at index `i` as failed and every app after it as not attempted.
    private static void failed(Report report, List<InstalledApp> selected, int i, Stop stop, String reason) {
        InstalledApp app = selected.get(i);
        report.failed.add(app);
        report.notAttempted.addAll(selected.subList(i + 1, selected.size()));
        report.error = UninstallerText.get("uninstaller.failed", app.label(), reason);
        report.stop = stop;
    }

    static Stop stopFor(DaemonUnavailableException.Reason reason) {
        switch (reason) {
            case NOT_INSTALLED:
                return Stop.NO_SERVER;
            case TOO_OLD:
                return Stop.SERVER_TOO_OLD;
            // Any other reason is treated as a server that did not start.
            default:
                return Stop.SERVER_NOT_STARTED;
        }
    }

    /// Errors thrown on the server side count as app failures; other remote errors mean the server is not running.
    static Stop stopFor(Exception e) {
        if (e instanceof TomcatStoppedException) return Stop.SERVER_NOT_RUNNING;
        if (e instanceof ServerException || e instanceof ServerError) return Stop.APP_FAILED;
        if (e instanceof RemoteException) return Stop.SERVER_NOT_RUNNING;
        return Stop.APP_FAILED;
    }

    /// As [#reasonFor], but with a plain message when the server is not running or not responding.
    static String plainReasonFor(Exception e) {
        // Checked first so a stopped Tomcat gets the not-running text rather than not-responding.
        if (e instanceof TomcatStoppedException) {
            return UninstallerText.get("uninstaller.reasonServerNotRunning");
        }
        if (stopFor(e) == Stop.SERVER_NOT_RUNNING) {
            return UninstallerText.get("uninstaller.reasonServerNotResponding");
        }
        return reasonFor(e);
    }

    /// Whether the daemon still lists the app; false when the check itself fails.
    private static boolean isStillListed(RemoteDaemon daemon, InstalledApp app) {
        try {
            return daemon.getApplications(false).containsKey(app.contextName);
        } catch (Exception e) {
            log.log(Level.INFO, "Could not check that " + app + " is gone: " + e);
            return false;
        }
    }

    /// The message of the exception, or of the cause a RemoteException carries.
    private static String reasonFor(Exception e) {
        // A RemoteException's own message wraps the remote one, so the cause's message is used
        // when there is a cause. toString() covers a null message.
        Throwable cause = (e instanceof RemoteException && e.getCause() != null) ? e.getCause() : e;
        return cause.getMessage() != null ? cause.getMessage() : cause.toString();
    }

    /// The distinct product names of the apps, as a sentence list.
    static String productList(List<InstalledApp> apps) {
        List<String> names = new ArrayList<>();
        for (InstalledApp app : apps) {
            if (!names.contains(app.productName())) names.add(app.productName());
        }
        return UninstallerText.list(names);
    }

    private void status(String message) {
        log.info(message);
        callback.updateStatus(message);
    }

    /// Starts a daemon thread that passes each new status of the daemon on to the callback until interrupted.
    private Thread startStatusPoller(RemoteDaemon daemon) {
        // Only changed, non-null statuses reach the callback. It polls every 100 ms. A failed read
        // is logged and retried; the interrupt ends the loop either at the check or while
        // sleeping.
        Thread poller = new Thread(() -> {
            String last = null;
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        String current = daemon.getInfo().currentStatus;
                        if (current != null && !current.equals(last)) {
                            callback.updateStatus(current);
                            last = current;
                        }
                    } catch (RemoteException e) {
                        log.log(Level.FINE, "Could not read the daemon's status", e);
                    }
                    Thread.sleep(100);
                }
            } catch (InterruptedException ignored) {
            }
        }, "Uninstall status poller");
        // A daemon thread never keeps the JVM alive, even if an interrupt is missed.
        poller.setDaemon(true);
        poller.start();
        return poller;
    }

    AppRemover createRemover(String contextName, @Nullable DeploymentInfo deploymentInfo) {
        return new AppRemover(contextName, deploymentInfo, access.dir360Works);
    }

    static class AppRemover extends WebAppInstaller {
        AppRemover(String contextName, @Nullable DeploymentInfo deploymentInfo, File dir360Works) {
            super(contextName, deploymentInfo, dir360Works);
        }

        /**
         * The install and uninstall texts are empty because this subclass is used here only to
         * remove.
         */
        @Override public String getInstallInstructions() { return ""; }
        @Override public String getSuccessMessage() { return ""; }
        @Override public String getUninstallMessage() { return ""; }
    }
}
