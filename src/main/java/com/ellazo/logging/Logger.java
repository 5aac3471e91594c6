/*
 * A thin front for the shared LoggerFactory: each call forwards to the factory with a fixed
 * priority, and the factory passes the line on to its writers.
 */
package com.ellazo.logging;

/**
 * Logger of a class; its lines go to the writers of the LoggerFactory (none until it is initialised).
 */
public class Logger {
	public static final int TRACE = 1;
	public static final int DEBUG = 2;
	public static final int INFO = 3;
	public static final int WARN = 4;
	public static final int ERROR = 5;
	public static final int FATAL = 6;

	private static final String[] NAMES = { "TRACE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL" };

	private final LoggerFactory factory;

	Logger(LoggerFactory factory) {
		this.factory = factory;
	}

	public static Logger getLogger(Class clazz) {
		return LoggerFactory.getInstance().getLogger(clazz);
	}

	/** The priority of a level name, INFO for an unknown one. */
	static int toPriority(String level) {
		// Matches the trimmed name case-insensitively against NAMES, whose order gives the
		// priority: " warn" matches index 3 and returns 4.
		for (int i = 0; i < NAMES.length; i++)
			if (NAMES[i].equalsIgnoreCase(level.trim()))
				return i + 1;
		return INFO;
	}

	public boolean isDebugEnabled() {
		return factory.isEnabled(DEBUG);
	}

	public void debug(Object message) {
		// String.valueOf turns a null message into the text null.
		factory.write(DEBUG, String.valueOf(message));
	}

	public void info(Object message) {
		factory.write(INFO, String.valueOf(message));
	}
}
