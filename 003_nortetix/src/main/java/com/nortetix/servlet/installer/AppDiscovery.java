package com.nortetix.servlet.installer;

import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.servlet.admin.AppInfo;
import com.nortetix.servlet.admin.RemoteDaemon;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jetbrains.annotations.Nullable;

/**
 * Finds out which apps sit in the install directory and what they are. The built-in manager apps are left out.
 * <p>
 * A running daemon is asked for its apps. When no daemon is running but an install is there, or the daemon cannot
 * list its apps, the apps are read from {@code JakartaApplications/webapps} instead.
 */
final class AppDiscovery {

    private static final Logger log = Logger.getLogger(AppDiscovery.class.getName());

    /** Context paths that are Tomcat's own apps, never one of ours - and so never uninstalled. */
    static final List<String> BUILT_IN_APPS = Arrays.asList("manager", "host-manager");

    /** Where the information behind an {@link Result} came from. */
    enum Source {
        DAEMON,
        DISK,
        /** No install at all, no daemon - nothing to show. */
        NONE
    }

    /**
     * What lives in the install directory and what it is.
     *
     * @param apps             the apps that carry a deployment.properties; what the user can tick
     * @param otherWebapps     other web apps that are there, shown but not uninstalled
     * @param source           where the list came from
     * @param daemonInstalled  whether an install of the daemon was found
     */
    static final class Result {
        final List<InstalledApp> apps;
        final List<String> otherWebapps;
        final Source source;
        final boolean daemonInstalled;

        Result(List<InstalledApp> apps, List<String> otherWebapps, Source source,
                boolean daemonInstalled) {
            // These are views over the lists passed in, not copies, so callers must not change
            // those lists afterwards.
            this.apps = Collections.unmodifiableList(apps);
            this.otherWebapps = Collections.unmodifiableList(otherWebapps);
            this.source = source;
            this.daemonInstalled = daemonInstalled;
        }

        @Override
        public String toString() {
            return source + ": " + apps + (otherWebapps.isEmpty() ? "" : ", other webapps " + otherWebapps);
        }
    }

    private AppDiscovery() {
    }

    /**
     * Finds the installed apps: a running daemon is asked, and the webapps directory is the fallback that is used
     * when the daemon cannot answer, or when nothing is running but an install is there.
     */
    static Result discover(JakartaDaemonAccess access) {
        // Any failure of the listing, not only an IOException, falls through to the disk read
        // below, which still reports the daemon as installed.
        RemoteDaemon daemon = access.findRunningDaemon();
        if (daemon != null) {
            try {
                Result result = fromDaemon(daemon.getApplications(false));
                log.info("Apps listed by the running Tomcat 11 daemon: " + result);
                return result;
            } catch (Exception e) {
                log.log(Level.WARNING,
                        "The Tomcat 11 daemon is running but could not list its apps; reading them from disk instead", e);
            }
        } else if (access.installFiles().isEmpty()) {
            // Reached only when no daemon runs and access.installFiles() is empty. Both lists stay
            // empty, source is NONE and daemonInstalled is false.
            File webapps = webappsDir(access.dir360Works);
            // Says why the uninstaller has nothing to uninstall, and what is still left in the webapps directory.
            String[] leftovers = webapps.list();
            log.info("No Tomcat 11 daemon is running or installed in " + access.dir360Works + "; no apps can be "
                    + "uninstalled" + (leftovers == null || leftovers.length == 0 ? ""
                    : " (" + webapps + " still holds " + Arrays.asList(leftovers) + ")"));
            return new Result(new ArrayList<InstalledApp>(), new ArrayList<String>(), Source.NONE, false);
        }
        // Reached after the daemon failed to answer, or when no daemon runs but install files
        // exist. Both cases report daemonInstalled as true.
        Result result = fromDisk(webappsDir(access.dir360Works));
        log.info("Apps read from disk because the Tomcat 11 daemon is not answering: " + result);
        return result;
    }

    static File webappsDir(File dir360Works) {
        return new File(new File(dir360Works, "JakartaApplications"), "webapps");
    }

    /**
     * Turns the daemon's application listing into an {@link Result}. Apps without deployment information are listed
     * as other web apps; the root context is named "ROOT".
     */
    static Result fromDaemon(Map<String, AppInfo> applications) {
        List<InstalledApp> apps = new ArrayList<>();
        List<String> others = new ArrayList<>();
        for (Map.Entry<String, AppInfo> entry : applications.entrySet()) {
            String name = entry.getKey();
            // Built-in apps are skipped before the null check, so they never show up among the
            // other web apps either.
            if (BUILT_IN_APPS.contains(name)) {
                continue;   // Tomcat's own
            }
            AppInfo info = entry.getValue();
            if (info == null || info.deploymentInfo == null) {
                // The root context is listed under the empty name. It is shown as "ROOT", the name
                // Tomcat gives the root directory in webapps.
                others.add(name.isEmpty() ? "ROOT" : name);
                continue;
            }
            apps.add(new InstalledApp(name, info.deploymentInfo));
        }
        return new Result(sorted(apps), sortedNames(others), Source.DAEMON, true);
    }

    /**
     * Turns a webapps directory into an {@link Result}. Both unpacked directories and war files count as web apps.
     */
    static Result fromDisk(File webappsDir) {
        String[] names = webappsDir.list();
        // context name to the directory or war file it is in
        Map<String, File> contexts = new LinkedHashMap<>();
        // list() gives null when the directory is missing or unreadable. The result is then empty
        // but still has source DISK.
        if (names != null) {
            // By name, because the order the file system returns is not fixed.
            Arrays.sort(names);
            for (String name : names) {
                if (name.startsWith(".")) {
                    continue;   // hidden files and directories
                }
                File file = new File(webappsDir, name);
                if (file.isDirectory()) {
                    // put replaces a war entry seen earlier under the same name, so an unpacked
                    // directory wins whatever the order. A directory named "x.war" keeps that
                    // whole name.
                    contexts.put(name, file);
                } else if (name.endsWith(".war")) {
                    // A war and its unpacked directory are the same context; the directory, sorted first, is kept.
                    contexts.putIfAbsent(name.substring(0, name.length() - ".war".length()), file);
                }
            }
        }
        List<InstalledApp> apps = new ArrayList<>();
        List<String> others = new ArrayList<>();
        for (Map.Entry<String, File> entry : contexts.entrySet()) {
            // This runs after ".war" is stripped, so manager.war is left out too.
            if (BUILT_IN_APPS.contains(entry.getKey())) {
                continue;
            }
            DeploymentInfo deploymentInfo = readDeploymentInfo(entry.getValue());
            if (deploymentInfo != null) {
                apps.add(new InstalledApp(entry.getKey(), deploymentInfo));
            } else {
                // Somebody else's web app alongside ours: shown, but not uninstalled.
                others.add(entry.getKey());
            }
        }
        return new Result(sorted(apps), sortedNames(others), Source.DISK, true);
    }

    /** returns null when the web app has no deployment.properties or it cannot be read. */
    static @Nullable DeploymentInfo readDeploymentInfo(File webapp) {
        final String entryName = "WEB-INF/classes/deployment.properties";
        try {
            if (webapp.isDirectory()) {
                File properties = new File(webapp, entryName);
                if (!properties.isFile()) {
                    return null;
                }
                try (InputStream in = new FileInputStream(properties)) {
                    return new DeploymentInfo(in);
                }
            }
            // A war that has not been unpacked is looked inside instead.
            try (ZipFile war = new ZipFile(webapp)) {
                ZipEntry entry = war.getEntry(entryName);
                if (entry == null) {
                    return null;
                }
                try (InputStream in = war.getInputStream(entry)) {
                    return new DeploymentInfo(in);
                }
            }
        } catch (IOException e) {
            // A web app that cannot be read is shown but not uninstalled, rather than aborting the uninstaller.
            log.log(Level.WARNING, "Could not read " + entryName + " from " + webapp, e);
            return null;
        }
    }

    private static List<InstalledApp> sorted(List<InstalledApp> apps) {
        // Product by product, without upper and lower case, and the plain install before its named instances.
        apps.sort(Comparator.comparing((InstalledApp app) -> app.productName().toLowerCase())
                .thenComparing(app -> app.isNamedInstance())
                .thenComparing(app -> app.contextName.toLowerCase()));
        return apps;
    }

    private static List<String> sortedNames(List<String> names) {
        // Natural String order is case-sensitive, so "Zeta" comes before "alpha".
        Collections.sort(names);
        return names;
    }
}
