package com.nortetix.supercontainer.server;

/**
 * Thrown when the user chooses not to start another server because one is already running.
 */
public class SuperContainerRunningException extends Exception {
	public SuperContainerRunningException(String message) {
		super(message);
	}
}
