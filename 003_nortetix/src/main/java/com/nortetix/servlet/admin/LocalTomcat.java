package com.nortetix.servlet.admin;

import com.nortetix.data.Credentials;
import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.servlet.installer.InstallerAbortException;
import com.nortetix.tomcat.TomcatAPI;
import com.nortetix.tomcat.TomcatStoppedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The Tomcat that Linux runs as a system service (its folder is e.g. /var/lib/tomcat9), used on
 * Linux in place of the admin daemon. It is driven through the manager's text interface: the HTTP
 * port comes from its conf/server.xml, the manager login from a user with the manager-script role
 * in its conf/tomcat-users.xml, and the applications lie in its webapps folder. The service itself
 * belongs to the system, so this class neither starts nor stops it.
 */
public class LocalTomcat implements RemoteDaemon {
  private static final Logger log = Logger.getLogger(LocalTomcat.class.getName());

  private final File tomcatDir;
  private final String host;
  private final int tomcatPort;
  private final TomcatAPI tomcatAPI;
  private volatile String currentStatus;
  private File dir360Works;

  private LocalTomcat(File tomcatDir, String host, int tomcatPort, Credentials manager) throws MalformedURLException {
    this.tomcatDir = tomcatDir;
    this.host = host;
    this.tomcatPort = tomcatPort;
    this.tomcatAPI = new TomcatAPI(new URL("http", "127.0.0.1", tomcatPort, ""), manager);
  }

  /**
   * Reads the Tomcat folder's configuration.
   *
   * @param host the name under which other machines reach this one, used in application URLs
   * @throws InstallerAbortException if the port or a manager-script user cannot be read from it
   */
  public static LocalTomcat fromTomcatConfigDir(File tomcatDir, String host) throws InstallerAbortException {
    File serverXml = new File(tomcatDir, "conf/server.xml");
    File usersXml = new File(tomcatDir, "conf/tomcat-users.xml");
    try {
      Integer port = null;
      NodeList connectors = parse(serverXml).getElementsByTagName("Connector");
      for (int n = 0; n < connectors.getLength() && port == null; n++) {
        Element connector = (Element) connectors.item(n);
        String protocol = connector.getAttribute("protocol");
        boolean http = protocol.isEmpty() || protocol.startsWith("HTTP/") || protocol.contains("Http11");
        if (http && !"true".equalsIgnoreCase(connector.getAttribute("SSLEnabled"))) {
          port = Integer.valueOf(connector.getAttribute("port"));
        }
      }
      if (port == null) throw new InstallerAbortException("There is no plain HTTP connector in " + serverXml);

      Credentials manager = null;
      NodeList users = parse(usersXml).getElementsByTagName("user");
      for (int n = 0; n < users.getLength() && manager == null; n++) {
        Element user = (Element) users.item(n);
        for (String role : user.getAttribute("roles").split(",")) {
          if ("manager-script".equals(role.trim())) {
            manager = new Credentials(user.getAttribute("username"), user.getAttribute("password"));
          }
        }
      }
      if (manager == null) throw new InstallerAbortException("There is no user with the manager-script role in " + usersXml + "; add one and restart Tomcat.");

      log.info("Tomcat at " + tomcatDir + " listens on port " + port + "; manager user is " + manager.getUsername());
      return new LocalTomcat(tomcatDir, host, port, manager);
    }
    catch (InstallerAbortException e) {
      throw e;
    }
    catch (Exception e) {
      throw new InstallerAbortException("Tomcat is not installed or its configuration in " + tomcatDir + " cannot be read: " + e.getMessage(), e);
    }
  }

  private static Document parse(File xmlFile) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    return factory.newDocumentBuilder().parse(xmlFile);
  }

  public int getTomcatPort() { return tomcatPort; }

  @Override
  public DaemonInfo getInfo() {
    DaemonInfo info = new DaemonInfo();
    info.tomcatPort = tomcatPort;
    info.dir360Works = dir360Works;
    info.currentStatus = currentStatus;
    return info;
  }

  @Override
  public void setDir360Works(File dir360Works) { this.dir360Works = dir360Works; }

  @Override
  public Map<String, AppInfo> getApplications(boolean getStatus) throws ApplicationException, TomcatStoppedException {
    Map<String, AppInfo> result = new HashMap<>();
    try {
      for (com.nortetix.tomcat.AppInfo tomcatApp : tomcatAPI.getApplications().values()) {
        AppInfo app = new AppInfo();
        app.name = tomcatApp.path.substring(1);
        app.status = AppInfo.Status.valueOf(tomcatApp.status.name());
        app.sessionCount = tomcatApp.sessionCount;
        app.applicationPath = tomcatApp.name;
        app.deploymentInfo = readDeploymentInfo(tomcatApp.name);
        app.url = new URL("http", host, tomcatPort, tomcatApp.path + "/");
        result.put(app.name, app);
      }
    }
    catch (IOException e) {
      throw new ApplicationException("Could not list the applications in Tomcat: " + e.getMessage(), e);
    }
    return result;
  }

  /** From the unpacked application folder under webapps, else from its war; null if neither has one. */
  private DeploymentInfo readDeploymentInfo(String applicationPath) {
    File webapps = new File(tomcatDir, "webapps");
    File properties = new File(webapps, applicationPath + "/WEB-INF/classes/deployment.properties");
    File war = new File(webapps, applicationPath + ".war");
    try {
      if (properties.exists()) return new DeploymentInfo(new FileInputStream(properties));
      if (war.exists()) {
        try (ZipFile zip = new ZipFile(war)) {
          ZipEntry entry = zip.getEntry("WEB-INF/classes/deployment.properties");
          if (entry != null) {
            try (InputStream in = zip.getInputStream(entry)) {
              return new DeploymentInfo(in);
            }
          }
        }
      }
    }
    catch (IOException e) {
      log.log(Level.WARNING, "Could not read the deployment info of " + applicationPath, e);
    }
    return null;
  }

  /**
   * Deploys the war through the manager. The application answers on Tomcat's own port, as nothing
   * forwards the web server to it, so redirects are not written.
   */
  @Override
  public AppInfo installWar(String contextRoot, URL warArchive, int byteLength, Map<String, String> redirects) throws ApplicationException, TomcatStoppedException {
    currentStatus = "Installing application " + contextRoot;
    try {
      tomcatAPI.deploy("/" + contextRoot, new File(warArchive.toURI()));
      AppInfo app = getApplications(false).get(contextRoot);
      if (app == null) throw new ApplicationException(contextRoot + " was deployed, but Tomcat does not list it");
      app.accessiblePort = tomcatPort;
      return app;
    }
    catch (IOException | URISyntaxException e) {
      throw new ApplicationException("Could not install " + contextRoot + ": " + e.getMessage(), e);
    }
    finally {
      currentStatus = null;
    }
  }

  @Override
  public AppInfo startApplication(String contextRoot) throws ApplicationException, TomcatStoppedException {
    try {
      tomcatAPI.startApplication("/" + contextRoot);
    }
    catch (IOException e) {
      throw new ApplicationException(e.getMessage(), e);
    }
    return getApplications(false).get(contextRoot);
  }

  @Override
  public AppInfo stopApplication(String contextRoot) throws ApplicationException {
    try {
      tomcatAPI.stopApplication("/" + contextRoot);
      return getApplications(false).get(contextRoot);
    }
    catch (IOException | TomcatStoppedException e) {
      throw new ApplicationException(e.getMessage(), e);
    }
  }

  /**
   * Undeploys the application. With mustHaveTag, only an application that carries deployment info
   * is removed; false means nothing was undeployed.
   */
  @Override
  public boolean undeployApplication(String contextRoot, boolean mustHaveTag, Map<String, String> propsToWrite) throws RemoteException, TomcatStoppedException {
    currentStatus = "Uninstalling application " + contextRoot;
    try {
      if (mustHaveTag) {
        AppInfo app = getApplications(false).get(contextRoot);
        if (app == null || app.deploymentInfo == null) {
          log.info(contextRoot + " is not an installed application; nothing to undeploy");
          return false;
        }
      }
      tomcatAPI.undeployApplication("/" + contextRoot);
      return true;
    }
    catch (ApplicationException e) {
      throw new RemoteException(e.getMessage(), e);
    }
    catch (IOException e) {
      throw new RemoteException("Could not undeploy " + contextRoot + ": " + e.getMessage(), e);
    }
    finally {
      currentStatus = null;
    }
  }

  /** The service is the system's: it is only checked to be answering. */
  @Override
  public void startTomcat() throws ApplicationException {
    try {
      tomcatAPI.getApplications();
    }
    catch (TomcatStoppedException e) {
      throw new ApplicationException("Tomcat is not running on port " + tomcatPort + "; start its service and run the installer again", e);
    }
    catch (IOException e) {
      // It answers, even if the manager refuses this request.
      log.log(Level.INFO, "Tomcat answers on port " + tomcatPort + ", but its manager said: " + e.getMessage());
    }
  }

  /** The service is the system's, so it is not stopped from here. */
  @Override
  public void stopTomcat() throws RemoteException {
    throw new RemoteException("Tomcat at " + tomcatDir + " is a system service; stop it with the system's service manager");
  }

  /** There is no daemon process to end: Tomcat keeps running as the system's service. */
  @Override
  public void shutdown() {
    log.info("Nothing to shut down for the local Tomcat at " + tomcatDir);
  }
}
