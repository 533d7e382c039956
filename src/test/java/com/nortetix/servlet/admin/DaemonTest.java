/*
 * Starts the daemon in a child JVM whose PATH holds a reg script that answers the install-location
 * query with a scratch folder, then talks to it over RMI on its fixed port. The first test checks
 * the daemon's state after a failed Tomcat download. It then lays out a Tomcat folder with empty
 * scripts, so the daemon writes its configuration and reports Tomcat stopped, and finally shuts
 * the daemon down, expecting exit code 0. The second test runs the service entry points through
 * ServiceWrapper and expects startService to return once stopService is called.
 */
package com.nortetix.servlet.admin;

import com.nortetix.tomcat.TomcatStoppedException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.math.BigDecimal;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs the daemon in its own JVM on its fixed RMI port. Its folder comes from the install location
 * that a stand-in reg program answers, so that it is a scratch folder.
 */
class DaemonTest {

    /**
     * Polls every 300 ms because the child binds some time after it starts. It stops early if the
     * child has exited, gives up after a minute, and attaches the child's output to the failure.
     */
    static RemoteDaemon lookUp(ChildJvm child) throws Exception {
        long until = System.currentTimeMillis() + 60_000;
        while (true) {
            try {
                return (RemoteDaemon) LocateRegistry.getRegistry("127.0.0.1", RemoteDaemon.RMI_PORT).lookup(RemoteDaemon.RMI_NAME);
            } catch (Exception e) {
                if (!child.process.isAlive() || System.currentTimeMillis() > until) {
                    throw new AssertionError("daemon not bound; its output:\n" + child.output(), e);
                }
                Thread.sleep(300);
            }
        }
    }

    @Test
    void mainAnswersOverRmiUntilShutdown(@TempDir File dir) throws Exception {
        // The folder the reg script reports as install location; the daemon's info is expected to
        // name it back.
        File dir360Works = new File(dir, "360Works");
        ChildJvm child = new ChildJvm(dir, dir360Works, Daemon.class.getName());
        try {
            RemoteDaemon daemon = lookUp(child);
            // The registry listens on the loopback address alone: another address of this machine is refused.
            assertThrows(ConnectException.class, () -> new Socket("127.0.0.2", RemoteDaemon.RMI_PORT).close());

            // No Tomcat here, and its download host is a placeholder: the start failed, the daemon answers.
            ApplicationException listError = assertThrows(ApplicationException.class, () -> daemon.getApplications(false));
            // The daemon keeps answering after its Tomcat could not be downloaded, and gives that
            // failure as the cause of the listing error.
            assertInstanceOf(CouldNotDownloadTomcatException.class, listError.getCause());
            DaemonInfo info = daemon.getInfo();
            assertEquals(new BigDecimal("2.624"), info.version);
            assertEquals(42424, info.tomcatPort);
            assertEquals(dir360Works, info.dir360Works);
            // The status still shows the download step where start-up stopped.
            assertEquals("Downloading Apache Tomcat 9.0.2...", info.currentStatus);
            assertInstanceOf(CouldNotDownloadTomcatException.class, info.startupError);

            // A Tomcat folder that cannot run here: the daemon sets up its Tomcat base, then finds Tomcat stopped.
            File home = new File(dir360Works, "apache-tomcat-9.0.2");
            // Only an empty catalina.properties and empty sh and bat scripts are created.
            new File(home, "conf").mkdirs();
            new File(home, "bin").mkdirs();
            Files.writeString(new File(home, "conf/catalina.properties").toPath(), "\n");
            for (String script : new String[] {"catalina", "startup", "shutdown", "setclasspath"}) {
                new File(home, "bin/" + script + ".sh").createNewFile();
                new File(home, "bin/" + script + ".bat").createNewFile();
            }
            // This call is what makes the daemon write the base files checked below, before it
            // reports the stopped Tomcat.
            assertThrows(TomcatStoppedException.class, () -> daemon.getApplications(false));
            File base = new File(dir360Works, "Applications");
            String serverXml = Files.readString(new File(base, "conf/server.xml").toPath());
            assertTrue(serverXml.contains("<Server port=\"44005\"") && serverXml.contains("port=\"42424\"") && serverXml.contains("port=\"42423\""), serverXml);
            // The password is matched as 36 characters of hex digits and dashes, the length and
            // alphabet of a UUID string.
            assertTrue(Files.readString(new File(base, "conf/tomcat-users.xml").toPath())
                    .matches("(?s).*username=\"360works\" password=\"[0-9a-f-]{36}\" roles=\"manager-script\".*"));
            assertTrue(Files.readString(new File(base, "conf/Catalina/localhost/manager.xml").toPath())
                    .contains("docBase=\"" + new File(home, "webapps/manager") + "\""));
            assertTrue(Files.readString(new File(base, "bin/setenv.sh").toPath()).contains("nortetix daemon version 10"));

            // shutdown is expected to end the child JVM by itself with status 0; the finally block
            // kills the child only if it is still alive.
            daemon.shutdown();
            assertTrue(child.process.waitFor(60, TimeUnit.SECONDS), child.output());
            assertEquals(0, child.process.exitValue());
        } finally {
            child.stop();
        }
    }

    @Test
    void serviceWrapperStopsWhatItStarted(@TempDir File dir) throws Exception {
        // ServiceWrapper exits with 1 if startService has not returned within a minute after
        // stopService, so exit code 0 shows it returned.
        ChildJvm child = new ChildJvm(dir, new File(dir, "360Works"), ServiceWrapper.class.getName());
        try {
            assertTrue(child.process.waitFor(90, TimeUnit.SECONDS), child.output());
            assertEquals(0, child.process.exitValue(), child.output());
            assertTrue(child.output().contains("startService returned"), child.output());
        } finally {
            child.stop();
        }
    }
}
