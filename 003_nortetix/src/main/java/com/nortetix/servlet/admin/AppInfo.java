package com.nortetix.servlet.admin;

import com.nortetix.deployment.DeploymentInfo;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.net.URL;

/**
 * One web application in the admin daemon's Tomcat, as returned over RMI by {@link RemoteDaemon}.
 */
public class AppInfo implements Serializable {
  private static final long serialVersionUID = 1L;

  /** The states Tomcat's manager reports for an application. */
  public enum Status {running, stopped, error}

  /** The context name, without the leading slash. */
  public String name;

  public Status status;

  public int sessionCount;

  /** The folder or war name under Tomcat's webapps. */
  public String applicationPath;

  /** Read from the application's WEB-INF/classes/deployment.properties; null if it has none. */
  @Nullable
  public DeploymentInfo deploymentInfo;

  /** The port the application answers on, once installed; null if the normal web server port works. */
  @Nullable
  public Integer accessiblePort;

  /** Where the application can be reached, once installed. */
  @Nullable
  public URL url;

  /** Shown to the user after an install that worked only in part. */
  @Nullable
  public String warningMessage;

  /** Non-null if the web server could not be set up to forward to Tomcat. */
  @Nullable
  public TomcatForwardingException forwardingException;

  @Override
  public String toString() {
    return "AppInfo[" + name + ", " + status + ", sessions=" + sessionCount + ", path=" + applicationPath + "]";
  }
}
