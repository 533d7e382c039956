package com.nortetix.servlet.admin;

/**
 * The admin daemon could not download the Apache Tomcat it runs its applications in.
 */
public class CouldNotDownloadTomcatException extends ApplicationException {
  private static final long serialVersionUID = 1L;

  public CouldNotDownloadTomcatException(String message, Throwable cause) {
    super(message, cause);
  }
}
