package com.nortetix.aws.exception;

/**
 * Stand-in for the maker's exception of the same name, which cannot be had here: the report
 * service refuses a report because this machine's clock is too far off. The stand-in
 * BugReportSender writes reports to a folder, which needs no clock check, so it never throws it.
 */
public class ServerClockMismatchException extends Exception {
	public ServerClockMismatchException(String message) {
		super(message);
	}
}
