package com.nortetix.thread;

import java.util.concurrent.TimeoutException;

/**
 * Runs a task on a thread of its own and waits a limited time for it.
 */
public class TimeoutTask {
	/**
	 * Waits up to timeoutMillis for the runnable, run on a new thread named name. After a timeout
	 * the thread is left to finish on its own.
	 */
	public void doWithTimeout(Runnable runnable, int timeoutMillis, String name) throws InterruptedException, TimeoutException {
		Thread thread = new Thread(runnable, name);
		thread.setDaemon(true);
		thread.start();
		thread.join(timeoutMillis);
		if (thread.isAlive()) {
			throw new TimeoutException(name + " did not finish within " + timeoutMillis + " ms");
		}
	}
}
