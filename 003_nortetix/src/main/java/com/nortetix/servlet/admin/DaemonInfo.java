package com.nortetix.servlet.admin;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.InetAddress;

import org.jetbrains.annotations.Nullable;

/**
 * POJO class for daemon info.
 */
public class DaemonInfo implements Serializable {

  /**
   * Instances are returned over RMI by RemoteDaemon.getInfo, so change this when the fields change
   * incompatibly.
   */
  private static final long serialVersionUID = 3L;

  public BigDecimal version;

  public int tomcatPort;

  /**
   * The top-level directory for this installation; may be null.
   */
  @Nullable
  public File dir360Works;

  /**
   * The current state of the server.
   */
  public String currentStatus;

  /**
   * The address of the daemon; may be null.
   */
  @Nullable
  public InetAddress daemonAddress;

  public Throwable startupError;
}
