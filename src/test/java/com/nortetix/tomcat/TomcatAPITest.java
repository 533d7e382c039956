/*
 * Integration tests that run TestTomcat, deploy a war with DeployWar and drive the manager through
 * TomcatAPI. The first test follows one application through deploy, list, stop, start and
 * undeploy, checking its page's HTTP status after each step. The second checks the IOException
 * messages for a wrong password and for a failed command, and checks TomcatStoppedException once
 * the server is closed.
 */
package com.nortetix.tomcat;

import com.nortetix.data.Credentials;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.jupiter.api.Assertions.*;

class TomcatAPITest {
    /**
     * JUnit gives each test its own empty folder, so both tests can use the same "tomcat"
     * subfolder and port lookup.
     */
    @TempDir
    File dir;

    private static int status(URL url) throws IOException {
        // getResponseCode returns 404 as a number rather than throwing, so the test can assert on
        // a missing page.
        return ((HttpURLConnection) url.openConnection()).getResponseCode();
    }

    @Test
    void deployListStopStartAndUndeployThroughTheManager() throws Exception {
        try (TestTomcat tomcat = new TestTomcat(new File(dir, "tomcat"), "deployer", "pw")) {
            URL root = new URL("http://127.0.0.1:" + tomcat.port);
            URL page = new URL(root, "/demo/");
            new DeployWar().deploy(root, TestTomcat.writeWar(new File(dir, "wars/demo.war"), "demo", "1.0"), "deployer", "pw");
            assertEquals(200, status(page));

            TomcatAPI api = new TomcatAPI(root, new Credentials("deployer", "pw"));
            // The map is keyed by the name without its slash, while the AppInfo's path keeps it,
            // as "/demo".
            AppInfo demo = api.getApplications().get("demo");
            assertEquals("/demo", demo.path);
            assertEquals(AppInfo.Status.running, demo.status);

            api.stopApplication("/demo");
            assertEquals(AppInfo.Status.stopped, api.getApplications().get("demo").status);
            // A stopped application's page returns 404, and it returns 200 again after the
            // restart.
            assertEquals(404, status(page));
            api.startApplication("/demo");
            assertEquals(200, status(page));

            api.undeployApplication("/demo");
            assertFalse(api.getApplications().containsKey("demo"));
            assertFalse(new File(tomcat.baseDir, "webapps/demo.war").exists());
            api.undeployApplication("/demo"); // an app that is not there counts as removed
        }
    }

    @Test
    void wrongLoginAndStoppedTomcatAreTold() throws Exception {
        URL root;
        try (TestTomcat tomcat = new TestTomcat(new File(dir, "tomcat"), "deployer", "pw")) {
            root = new URL("http://127.0.0.1:" + tomcat.port);
            IOException refused = assertThrows(IOException.class, () -> new TomcatAPI(root, new Credentials("deployer", "wrong")).getApplications());
            assertTrue(refused.getMessage().startsWith("HTTP 401"), refused.getMessage());
            IOException failed = assertThrows(IOException.class, () -> new TomcatAPI(root, new Credentials("deployer", "pw")).startApplication("/missing"));
            assertTrue(failed.getMessage().startsWith("Failed to start application '/missing': FAIL"), failed.getMessage());
        }
        // The try block has closed Tomcat by now, so nothing listens on the port any more.
        assertThrows(TomcatStoppedException.class, () -> new TomcatAPI(root, new Credentials("deployer", "pw")).getApplications());
    }
}
