/*
 * Stand-in for the archive library's transaction timer, which no registry serves: a named timer
 * that starts when created and is fixed by stopTimer().
 */
package com.tmed.archive.log.transaction;

public class TransactionTimer {
	private final String name;
	private final long start = System.currentTimeMillis();
	private long stop = -1;

	public TransactionTimer(String name) {
		this.name = name;
	}

	public void stopTimer() {
		stop = System.currentTimeMillis();
	}

	public String getName() {
		return name;
	}

	/**
	 * Milliseconds from creation to stopTimer(), or to now while it runs.
	 */
	public long getElapsed() {
		return (stop < 0 ? System.currentTimeMillis() : stop) - start;
	}
}
