package com.nortetix.license.client;

/**
 * Stand-in for the maker's licence library exception of the same name, which cannot be had here:
 * thrown when a licence key is refused.
 */
public class InvalidLicenseException extends Exception {
	public InvalidLicenseException(String message) {
		super(message);
	}
}
