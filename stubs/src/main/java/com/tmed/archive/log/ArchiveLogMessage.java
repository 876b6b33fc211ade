/*
 * Stand-in for the archive library's log message, which no registry serves: collects entries and
 * sends them through the java.util.logging logger named by the source.
 */
package com.tmed.archive.log;

import com.tmed.archive.log.transaction.TransactionTimer;
import com.tmed.log.base.Action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ArchiveLogMessage {
	private record Entry(Level level, String text, Throwable thrown, TransactionTimer timer) {
	}

	private final Action action;
	private final String message;
	private final Logger logger;
	private final Map<String, TransactionTimer> timers = new HashMap<String, TransactionTimer>();
	private final List<Entry> entries = new ArrayList<Entry>();
	private TransactionTimer timer = null;

	public ArchiveLogMessage(Action action, String message, String source) {
		this.action = action;
		this.message = message;
		this.logger = Logger.getLogger(source);
	}

	/**
	 * Returns the timer of that name, creating and starting it when new.
	 */
	public TransactionTimer addOrCreateTransactionTimer(String name) {
		return timers.computeIfAbsent(name, TransactionTimer::new);
	}

	/**
	 * Entries added from now on are timed under this timer.
	 */
	public void setTransactionTimer(TransactionTimer timer) {
		this.timer = timer;
	}

	public boolean shouldLog(Level level) {
		return logger.isLoggable(level);
	}

	public void addInfo(String text) {
		entries.add(new Entry(Level.INFO, text, null, timer));
	}

	public void addFine(String text) {
		entries.add(new Entry(Level.FINE, text, null, timer));
	}

	public void addError(String text) {
		addError(text, null);
	}

	public void addError(String text, Throwable thrown) {
		entries.add(new Entry(Level.SEVERE, text, thrown, timer));
	}

	/**
	 * Sends the action, the message and each entry at its level with its timer's name and elapsed
	 * milliseconds.
	 */
	public void log() {
		logger.info("[" + action + "] " + message);
		for (Entry e : entries) {
			String time = e.timer() == null ? "" : e.timer().getName() + " " + e.timer().getElapsed() + " ms: ";
			logger.log(e.level(), time + e.text(), e.thrown());
		}
	}
}
