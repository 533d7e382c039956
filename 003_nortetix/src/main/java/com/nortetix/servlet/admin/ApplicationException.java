package com.nortetix.servlet.admin;

/**
 * The admin daemon could not do what was asked of an application or of its Tomcat; the message
 * says why, for the user.
 */
public class ApplicationException extends Exception {
  private static final long serialVersionUID = 1L;

  public ApplicationException(String message) {
    super(message);
  }

  public ApplicationException(String message, Throwable cause) {
    super(message, cause);
  }
}
