package com.nortetix.servlet.admin;

/**
 * The web server could not be set up to forward an application's addresses to Tomcat, so the
 * application can only be reached on Tomcat's own port.
 */
public class TomcatForwardingException extends Exception {
  private static final long serialVersionUID = 1L;

  public TomcatForwardingException(String message) {
    super(message);
  }

  public TomcatForwardingException(String message, Throwable cause) {
    super(message, cause);
  }
}
