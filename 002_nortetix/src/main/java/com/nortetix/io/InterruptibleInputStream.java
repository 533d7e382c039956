/*
 * Wraps an input stream so a read can be stopped from another thread: interrupt() sets a volatile
 * flag, and each array read checks that flag and the thread's interrupt status first, throwing
 * InterruptedIOException carrying the running byte count.
 */
package com.nortetix.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InterruptibleInputStream extends FilterInputStream {
	private static final Logger log = Logger.getLogger(InterruptibleInputStream.class.getName());
	private int bytesTransferred;
	private volatile boolean interrupted;

	public InterruptibleInputStream(InputStream in) {
		super(in);
	}

	public void interrupt() {
		interrupted = true;
	}

	private void checkInterruptStatus() throws InterruptedIOException {
		// Thread.interrupted() clears the thread's flag, so the stop is made sticky here and the
		// flag set again for callers.
		if (Thread.interrupted()) {
			interrupt();
			Thread.currentThread().interrupt();
		}
		if (interrupted) {
			log.log(Level.INFO, toString() + " interrupted!");
			InterruptedIOException interruptedIOException = new InterruptedIOException("Interrupted");
			interruptedIOException.bytesTransferred = bytesTransferred;
			throw interruptedIOException;

		}
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		checkInterruptStatus();
		int result = super.read(b, off, len);
		// A -1 at end of stream is not added to the count.
		if (result > 0) {
			bytesTransferred += result;
		}
		return result;
	}


	public int getBytesTransferred() {
		return bytesTransferred;
	}
}
