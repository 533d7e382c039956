/*
 * Runs an embedded Tomcat on a free loopback port, with a base folder holding conf and webapps and
 * a manager text interface that only a manager-script user may call over Basic authentication. The
 * constructor writes the folder's files before the server starts, because the realm reads the
 * users file only at startup. writeWar builds small wars for the manager to deploy. close stops
 * the server and clears the catalina.home and catalina.base system properties it leaves behind, so
 * a later instance in the same JVM is not affected.
 */
package com.nortetix.tomcat;

import org.apache.catalina.Context;
import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.realm.MemoryRealm;
import org.apache.catalina.startup.HostConfig;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test helper: a real Tomcat 9 (embedded) laid out like a Linux Tomcat folder - conf/server.xml
 * with its HTTP port, conf/tomcat-users.xml with a manager-script user, webapps/ -
 * and the manager's text interface at /manager/text. main() runs one until it is killed:
 * {@code TestTomcat <folder> <user> <password>}.
 */
public class TestTomcat implements AutoCloseable {
    public final File baseDir;
    public final int port;
    private final Tomcat tomcat = new Tomcat();

    public TestTomcat(File baseDir, String user, String password) throws Exception {
        this.baseDir = baseDir;
        // Binding port 0 lets the operating system choose a free port; the socket is closed again
        // so that Tomcat can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File conf = new File(baseDir, "conf");
        new File(baseDir, "webapps").mkdirs();
        conf.mkdirs();
        // Embedded Tomcat is set up by the calls below and does not read this file. It records the
        // same port and loopback address the connector gets, and port -1 leaves no shutdown port.
        write(new File(conf, "server.xml"), "<Server port=\"-1\"><Service name=\"Catalina\">"
                + "<Connector port=\"" + port + "\" protocol=\"HTTP/1.1\" address=\"127.0.0.1\"/></Service></Server>\n");
        writeUsers(user, password);
        tomcat.setBaseDir(baseDir.getAbsolutePath());
        tomcat.setHostname("localhost");
        tomcat.setPort(port);
        // The connector listens on loopback only, matching the address in server.xml.
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        // Embedded Tomcat adds no HostConfig to its host by itself. With this listener the host
        // deploys wars found in webapps, which is where manager deployments land (the API test
        // checks webapps/demo.war).
        tomcat.getHost().addLifecycleListener(new HostConfig());
        MemoryRealm realm = new MemoryRealm();
        realm.setPathname(new File(conf, "tomcat-users.xml").getAbsolutePath());
        tomcat.getEngine().setRealm(realm);

        File managerDir = new File(baseDir, "manager-app");
        managerDir.mkdirs();
        Context manager = tomcat.addContext("/manager", managerDir.getAbsolutePath());
        // ManagerServlet is a container servlet, and Tomcat hands such a servlet its wrapper only
        // in a privileged context; without this the manager cannot start.
        manager.setPrivileged(true);
        Tomcat.addServlet(manager, "manager", "org.apache.catalina.manager.ManagerServlet");
        manager.addServletMappingDecoded("/text/*", "manager");
        // Every request under /text/ must come from a user in the manager-script role.
        SecurityConstraint constraint = new SecurityConstraint();
        constraint.addAuthRole("manager-script");
        SecurityCollection collection = new SecurityCollection();
        collection.addPatternDecoded("/text/*");
        constraint.addCollection(collection);
        manager.addConstraint(constraint);
        manager.addSecurityRole("manager-script");
        LoginConfig login = new LoginConfig();
        login.setAuthMethod("BASIC");
        manager.setLoginConfig(login);
        // A context added with addContext gets no ContextConfig, so nothing turns the BASIC login
        // config into an authenticator; the valve is added by hand.
        manager.getPipeline().addValve(new BasicAuthenticator());
        tomcat.start();
    }

    /** Rewrites tomcat-users.xml; the running Tomcat keeps the users it read at start. */
    public void writeUsers(String user, String password) throws IOException {
        write(new File(baseDir, "conf/tomcat-users.xml"), "<tomcat-users><role rolename=\"manager-script\"/>"
                + "<user username=\"" + user + "\" password=\"" + password + "\" roles=\"manager-script\"/></tomcat-users>\n");
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** A war with WEB-INF/classes/deployment.properties and an index.html naming its version. */
    public static File writeWar(File war, String shortName, String version) throws IOException {
        war.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(war))) {
            Properties properties = new Properties();
            properties.setProperty("shortName", shortName);
            // The name is lower-cased, so "Demo" gives com.example.demo.
            properties.setProperty("fullyQualifiedName", "com.example." + shortName.toLowerCase());
            properties.setProperty("version", version);
            properties.setProperty("summary", shortName + " " + version);
            zip.putNextEntry(new ZipEntry("WEB-INF/classes/deployment.properties"));
            // store writes the properties into the current entry without closing the zip stream,
            // so the later entries can still be added.
            properties.store(zip, null);
            // the default servlet is named here, as a JVM's later Tomcats don't read their conf/web.xml
            zip.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
            zip.write(("<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"4.0\">"
                    + "<servlet><servlet-name>default</servlet-name><servlet-class>org.apache.catalina.servlets.DefaultServlet</servlet-class></servlet>"
                    + "<servlet-mapping><servlet-name>default</servlet-name><url-pattern>/</url-pattern></servlet-mapping>"
                    + "<welcome-file-list><welcome-file>index.html</welcome-file></welcome-file-list></web-app>").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("index.html"));
            // With the welcome file from web.xml, a request for /demo/ returns this page, whose
            // body is for example "demo 1.0".
            zip.write(("<html><body>" + shortName + " " + version + "</body></html>").getBytes(StandardCharsets.UTF_8));
        }
        // The war is returned so that a call can build it and pass it on in one expression, as the
        // API test does.
        return war;
    }

    @Override
    public void close() throws Exception {
        tomcat.stop();
        tomcat.destroy();
        // else the next Tomcat in this JVM makes this folder again as its home
        System.clearProperty("catalina.home");
        System.clearProperty("catalina.base");
    }

    public static void main(String[] args) throws Exception {
        TestTomcat tomcat = new TestTomcat(new File(args[0]), args[1], args[2]);
        System.out.println("Tomcat is running on port " + tomcat.port + " with its folder at " + tomcat.baseDir);
        // The main thread waits on itself and so never returns; the process keeps serving until it
        // is killed.
        Thread.currentThread().join();
    }
}
