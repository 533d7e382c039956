package com.nortetix.servlet.admin;

import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.URL;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * STAND-IN for the newer ("Jakarta", Tomcat 11) admin daemon that the 360Works Uninstaller talks
 * to, which is not part of this project. It answers {@link RemoteDaemon} over RMI on
 * 127.0.0.1:43734 under {@link RemoteDaemon#RMI_NAME}, reports version 3.0, and works on a webapps
 * folder instead of a Tomcat: the applications are the folders and .war files in it (with their
 * WEB-INF/classes/deployment.properties), and undeploying one deletes it. Only the members the
 * uninstaller calls do anything; the others throw {@link UnsupportedOperationException}.
 * <p>
 * Start: {@code java -cp CP com.nortetix.servlet.admin.JakartaDaemonStandIn WEBAPPS_FOLDER}
 */
public class JakartaDaemonStandIn implements RemoteDaemon {
    private static final Logger log = Logger.getLogger(JakartaDaemonStandIn.class.getName());

    /** Where the uninstaller looks for this daemon. */
    public static final int PORT = 43734;

    private final File webapps;
    private final CountDownLatch stopped = new CountDownLatch(1);
    private volatile File dir360Works;
    /** What the daemon is doing, shown by the uninstaller while it waits; null when idle. */
    private volatile String currentStatus;
    private Registry registry;

    public JakartaDaemonStandIn(File webapps) {
        this.webapps = webapps;
        // <dir360Works>/JakartaApplications/webapps
        File parent = webapps.getAbsoluteFile().getParentFile();
        this.dir360Works = parent == null ? null : parent.getParentFile();
    }

    /** Exports the daemon and binds it on 127.0.0.1:43734. */
    public static JakartaDaemonStandIn start(File webapps) throws RemoteException {
        if (System.getProperty("java.rmi.server.hostname") == null) {
            System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        }
        JakartaDaemonStandIn daemon = new JakartaDaemonStandIn(webapps);
        daemon.registry = LocateRegistry.createRegistry(PORT, null, Daemon.LOOPBACK);
        RemoteDaemon stub = (RemoteDaemon) UnicastRemoteObject.exportObject(daemon, 0, null, Daemon.LOOPBACK);
        daemon.registry.rebind(RMI_NAME, stub);
        log.info("Jakarta daemon stand-in on 127.0.0.1:" + PORT + " over " + webapps.getAbsolutePath());
        return daemon;
    }

    /** Unbinds and unexports the daemon, so lookups on the port fail from now on. */
    public void stop() {
        try {
            registry.unbind(RMI_NAME);
        } catch (Exception ignored) {
            // already unbound
        }
        try {
            UnicastRemoteObject.unexportObject(this, true);
            UnicastRemoteObject.unexportObject(registry, true);
        } catch (NoSuchObjectException ignored) {
            // already stopped
        }
        stopped.countDown();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: JakartaDaemonStandIn WEBAPPS_FOLDER");
            System.exit(2);
        }
        JakartaDaemonStandIn daemon = start(new File(args[0]));
        System.out.println("Jakarta daemon stand-in 3.0 listening on 127.0.0.1:" + PORT + " for " + daemon.webapps.getAbsolutePath());
        daemon.stopped.await();
        System.out.println("Jakarta daemon stand-in shut down");
        System.exit(0);
    }

    @Override
    public DaemonInfo getInfo() {
        DaemonInfo info = new DaemonInfo();
        info.version = new BigDecimal("3.0");
        info.dir360Works = dir360Works;
        info.currentStatus = currentStatus;
        info.daemonAddress = InetAddress.getLoopbackAddress();
        return info;
    }

    @Override
    public void setDir360Works(File pDir360Works) {
        dir360Works = pDir360Works;
    }

    /** The folders and .war files in the webapps folder, keyed by context name ("" for ROOT). */
    @Override
    public synchronized Map<String, AppInfo> getApplications(boolean getStatus) {
        Map<String, AppInfo> apps = new LinkedHashMap<>();
        String[] names = webapps.list();
        if (names == null) return apps;
        Arrays.sort(names);
        for (String name : names) {
            File file = new File(webapps, name);
            String context = file.isDirectory() ? name : name.endsWith(".war") ? name.substring(0, name.length() - 4) : null;
            if (context == null || name.startsWith(".") || (apps.containsKey(contextKey(context)) && !file.isDirectory())) continue;
            AppInfo info = new AppInfo();
            info.name = contextKey(context);
            info.status = AppInfo.Status.running;
            info.applicationPath = name;
            info.deploymentInfo = deploymentInfo(file);
            apps.put(info.name, info);
        }
        return apps;
    }

    /**
     * Deletes the application's folder and .war file. Returns, when {@code pMustHaveTag} is set,
     * whether no application with a deployment.properties is left; otherwise false.
     * {@code pPropsToWrite} (web server redirects) has nothing to act on here.
     */
    @Override
    public synchronized boolean undeployApplication(String pContextRoot, boolean pMustHaveTag, Map<String, String> pPropsToWrite) throws RemoteException {
        String folder = pContextRoot.isEmpty() ? "ROOT" : pContextRoot;
        currentStatus = "Undeploying " + folder;
        try {
            if (!IOUtils.deleteRecursive(new File(webapps, folder)) || !IOUtils.deleteRecursive(new File(webapps, folder + ".war"))) {
                throw new IOException("something is left in " + webapps);
            }
        } catch (IOException e) {
            throw new RemoteException("Could not undeploy " + pContextRoot + ": " + e.getMessage(), e);
        } finally {
            currentStatus = null;
        }
        log.info("Undeployed " + pContextRoot);
        return pMustHaveTag && getApplications(false).values().stream().noneMatch(app -> app.deploymentInfo != null);
    }

    /** Shuts the daemon down, as the uninstaller asks before removing the server. */
    @Override
    public void shutdown() {
        log.info("Shutting down");
        // Answers the call first, then stops.
        new Thread(this::stop, "stand-in shutdown").start();
    }

    @Override
    public AppInfo installWar(String pContextRoot, URL pWarArchive, int pTimeoutMillis, Map<String, String> pPropsToWrite) {
        throw new UnsupportedOperationException("not in the Jakarta daemon stand-in");
    }

    @Override
    public AppInfo startApplication(String pContextRoot) {
        throw new UnsupportedOperationException("not in the Jakarta daemon stand-in");
    }

    @Override
    public AppInfo stopApplication(String pContextRoot) {
        throw new UnsupportedOperationException("not in the Jakarta daemon stand-in");
    }

    @Override
    public void stopTomcat() {
        throw new UnsupportedOperationException("not in the Jakarta daemon stand-in");
    }

    @Override
    public void startTomcat() {
        throw new UnsupportedOperationException("not in the Jakarta daemon stand-in");
    }

    private static String contextKey(String folder) {
        return folder.equals("ROOT") ? "" : folder;
    }

    private static DeploymentInfo deploymentInfo(File app) {
        String entry = "WEB-INF/classes/deployment.properties";
        try {
            if (app.isDirectory()) {
                File props = new File(app, entry);
                return props.isFile() ? new DeploymentInfo(new FileInputStream(props)) : null;
            }
            try (ZipFile war = new ZipFile(app)) {
                ZipEntry zipEntry = war.getEntry(entry);
                if (zipEntry == null) return null;
                try (InputStream in = war.getInputStream(zipEntry)) {
                    return new DeploymentInfo(in);
                }
            }
        } catch (IOException e) {
            return null;
        }
    }
}
