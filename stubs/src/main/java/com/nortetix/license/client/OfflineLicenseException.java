package com.nortetix.license.client;

/**
 * Stand-in for the maker's licence library exception of the same name, which cannot be had here:
 * a licence refused because it could not be checked with the licence server.
 */
public class OfflineLicenseException extends InvalidLicenseException {
	public OfflineLicenseException(String message, License license) {
		super(message, license);
	}
}
