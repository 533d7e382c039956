package com.nortetix.supercontainer.model;

/**
 * Exception class thrown when the SuperContainer log file cannot be created or written
 */
public class LogFileException extends Exception {
	
	LogFileException ( ) {
		
		super();
		
	}
	
	LogFileException ( String msg ) {
		
		super(msg);
	 	
	}

}
