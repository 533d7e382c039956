package com.nortetix.servlet.admin;

import com.nortetix.tomcat.TomcatStoppedException;

import java.io.File;
import java.net.URL;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * Interface-based API for the RMI service.
 */
public interface RemoteDaemon extends Remote {

  /**
   * The name under which the daemon is bound in the RMI registry, listening on RMI_PORT. Client
   * and daemon must use the same values. Every method declares RemoteException as RMI requires,
   * and arguments and results cross the wire by serialization.
   */
  String RMI_NAME = "com.nortetix.servlet.admin.RemoteDaemon";
  @SuppressWarnings("SpellCheckingInspection")
  int RMI_PORT = 43434;

  /**
   * Returns the daemon info.
   *
   * @throws RemoteException if communication fails
   */
  DaemonInfo getInfo() throws RemoteException;

  /**
   * The File is serialized, so its path is interpreted on the daemon's side, not the caller's.
   */
  void setDir360Works(final File pDir360Works) throws RemoteException;

  /**
   * Returns a map of context path to information on the application. If getStatus is false then not all detail will be returned.
   *
   * @throws RemoteException if communication fails
   */
  Map<String, AppInfo> getApplications(final boolean getStatus) throws RemoteException, ApplicationException, TomcatStoppedException;

  /**
   * Installs the war found at pWarArchive under pContextRoot. pTimeoutMillis bounds the wait and
   * pPropsToWrite supplies properties to write.
   */
  @SuppressWarnings("SameParameterValue")
  AppInfo installWar(final String pContextRoot, final URL pWarArchive, final int pTimeoutMillis, final Map<String, String> pPropsToWrite) throws RemoteException, ApplicationException, TomcatStoppedException;

  /**
   * Does a normal start of an application.
   *
   * @throws RemoteException if communication fails
   * @throws ApplicationException thrown if the application could not be started.
   */
  AppInfo startApplication(final String pContextRoot) throws RemoteException, ApplicationException, TomcatStoppedException;

  /**
   * Does a normal stop of an application.
   *
   * @throws RemoteException        if communication fails
   * @throws ApplicationException   thrown if the application could not be stopped.
   */
  AppInfo stopApplication(final String pContextRoot) throws RemoteException, ApplicationException;

  /**
   * Does a normal undeploy of an application.
   *
   * @param pPropsToWrite    the properties to write during undeploy, or null if none
   * @return true if the undeploy was actually executed, or false if not.
   * @throws RemoteException if communication fails
   */
  boolean undeployApplication(final String pContextRoot, final boolean pMustHaveTag, final Map<String, String> pPropsToWrite) throws RemoteException, TomcatStoppedException;

  /**
   * Stops Tomcat.
   *
   * @throws RemoteException if communication fails
   */
  void stopTomcat() throws RemoteException;

  /**
   * Starts Tomcat.
   *
   * @throws RemoteException      if communication fails
   * @throws ApplicationException if Tomcat could not be started.
   */
  void startTomcat() throws RemoteException, ApplicationException;

  /**
   * Shuts down the daemon.
   *
   * @throws RemoteException if communication fails
   */
  @SuppressWarnings("unused")
  void shutdown() throws RemoteException;
}
