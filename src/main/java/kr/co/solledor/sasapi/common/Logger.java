/*
 * Writes messages with the prefix "[SAS] ": log goes to standard output and err to standard error.
 */
package kr.co.solledor.sasapi.common;

/**
 * Log output of the SAS API.
 */
public final class Logger {
	private Logger() {
	}

	public static void log(String message) {
		System.out.println("[SAS] " + message);
	}

	public static void err(String message) {
		System.err.println("[SAS] " + message);
	}
}
