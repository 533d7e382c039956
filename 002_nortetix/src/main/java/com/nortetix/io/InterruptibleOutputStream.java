/*
 * Wraps an output stream so writes can be stopped from another thread: interrupt() sets a volatile
 * flag, and each write first checks it and the thread's interrupt status, throwing
 * InterruptedIOException with the bytes written so far.
 */
package com.nortetix.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InterruptibleOutputStream extends FilterOutputStream {
	private static final Logger log = Logger.getLogger(InterruptibleOutputStream.class.getName());
	private volatile boolean interrupted;
	protected volatile int bytesTransferred;

	public InterruptibleOutputStream(OutputStream out) {
		super(out);

	}

	public void interrupt() {
		interrupted = true;
	}

	private void checkInterruptStatus() throws InterruptedIOException {
		// Thread.interrupted() clears the flag, so it is restored after making the stop sticky.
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
	public void write(byte[] b, int off, int len) throws IOException {
		// FilterOutputStream's array write hands each byte to write(int), so counting and a
		// per-byte check happen there.
		checkInterruptStatus();
		super.write(b, off, len);
	}

	@Override
	public void write(int b) throws IOException {
		checkInterruptStatus();
		super.write(b);
		bytesTransferred++;
	}

	public synchronized int getBytesTransferred() {
		return bytesTransferred;
	}
}
