/*
 * Base for log destinations: init reads the level setting and then hands the whole map to the
 * subclass, and write drops lines below that level before innerWrite is ever called.
 */
package com.ellazo.logging;

import java.util.Map;

/**
 * Destination of log lines. init takes the writer's settings ("level": TRACE, DEBUG, INFO, WARN,
 * ERROR or FATAL, default INFO, plus the writer's own); lines below the level are dropped.
 */
public abstract class LogWriter {
	private int level = Logger.INFO;

	public final void init(Map parameter) {
		Object lv = parameter.get("level");
		if (lv != null)
			level = Logger.toPriority((String) lv);
		innerInit(parameter);
	}

	public final boolean isEnabled(int priority) {
		// Priorities run from 1 (TRACE) to 6 (FATAL), so a writer set to WARN (4) passes WARN,
		// ERROR and FATAL lines.
		return priority >= level;
	}

	public final void write(int priority, String message) {
		if (isEnabled(priority))
			innerWrite(priority, message);
	}

	protected abstract void innerInit(Map parameter);

	protected abstract void innerWrite(int priority, String message);

	protected abstract void innerFlush();

	protected abstract void innerClose();
}
