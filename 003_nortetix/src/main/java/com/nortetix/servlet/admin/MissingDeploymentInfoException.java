package com.nortetix.servlet.admin;

/**
 * Thrown if required deployment info is missing.
 */
public class MissingDeploymentInfoException extends Exception {
}
