package com.nortetix.infrastructure;

/**
 * The database server's folders are missing or not laid out as expected.
 */
public class FileMakerConfigurationException extends Exception {
  public FileMakerConfigurationException(String message) {
    super(message);
  }
}
