package com.nortetix.servlet;

/**
 * Thrown when a request authenticates with a scheme that is not supported.
 */
public class UnsupportedAuthenticationException extends Exception {
	public UnsupportedAuthenticationException(String message) {
		super(message);
	}
}
