package com.nortetix.license.client;

/**
 * Stand-in for the maker's licence library exception of the same name, which cannot be had here:
 * thrown when a licence key is refused.
 */
public class InvalidLicenseException extends Exception {
	private boolean possibleToRetry;

	public InvalidLicenseException(String message) {
		this(message, null);
	}

	/** license: the (unverified) licence that was refused, or null. */
	public InvalidLicenseException(String message, License license) {
		super(message);
	}

	/** True when the same key may pass later, for example once the licence server is reachable again. */
	public void setPossibleToRetry(boolean possibleToRetry) {
		this.possibleToRetry = possibleToRetry;
	}
}
