/*
 * A process-wide singleton that owns the writer list; every Logger it hands out is the same
 * object, and all loggers read the list that the last init installed.
 */
package com.ellazo.logging;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds the log writers and hands out loggers. init takes one settings map per writer; the map's
 * "class" names the LogWriter class, the rest are the writer's settings.
 */
public class LoggerFactory {
	private static final LoggerFactory instance = new LoggerFactory();

	private final Logger logger = new Logger(this);
	/**
	 * Volatile and always replaced as a whole, never changed in place, so readers that copy the
	 * reference see either the old list or the complete new one.
	 */
	private volatile List writers = new ArrayList();

	public static LoggerFactory getInstance() {
		return instance;
	}

	/** The logger of the class; every class logs to the same writers. */
	public Logger getLogger(Class clazz) {
		return logger;
	}

	/**
	 * Replaces the writers by those of the settings (a list of maps).
	 */
	public synchronized void init(List writerConfigs) {
		List created = new ArrayList();
		for (int i = 0; i < writerConfigs.size(); i++) {
			Map config = (Map) writerConfigs.get(i);
			try {
				// The named class needs a public no-argument constructor; any failure, including
				// an unknown class name, aborts init with that name in the message.
				LogWriter writer = (LogWriter) Class.forName((String) config.get("class")).newInstance();
				writer.init(config);
				created.add(writer);
			} catch (Exception e) {
				throw new IllegalArgumentException("cannot create log writer " + config.get("class") + ": " + e, e);
			}
		}
		// Swapped in only after every writer was built, so a failing entry leaves the previous
		// writers in place.
		writers = created;
	}

	boolean isEnabled(int priority) {
		List ws = writers;
		for (int i = 0; i < ws.size(); i++)
			if (((LogWriter) ws.get(i)).isEnabled(priority))
				return true;
		return false;
	}

	void write(int priority, String message) {
		List ws = writers;
		for (int i = 0; i < ws.size(); i++)
			((LogWriter) ws.get(i)).write(priority, message);
	}
}
