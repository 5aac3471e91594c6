/*
 * Writes formatted log lines to standard output; innerInit must run first, because it builds the
 * formatter and the PrintWriter that innerWrite, innerFlush and innerClose use.
 */
package com.ellazo.logging.impl;

import com.ellazo.logging.LogWriter;
import com.ellazo.logging.util.FormatUtils;

import java.io.PrintWriter;
import java.util.Map;

public class ConsoleWriter extends LogWriter{

	private boolean autoFlush = false;
	
	// 출력될 포맷을 지시하는 포맷터
	private FormatUtils formater = null;
	
	private PrintWriter writer = null;

	public ConsoleWriter() {
		this.autoFlush = true;
		this.formater = null;
		this.writer = null;
	}
	
	@Override
	protected void innerClose() {
		// Closing only flushes, so System.out stays open for other code.
		writer.flush();
	}

	@Override
	protected void innerFlush() {
		writer.flush();
	}

	protected void innerInit(Map parameter) {
		
		try {
			// Without an autoflush key the constructor's default of true stays; any value other
			// than "true" (case-insensitive) gives false.
			if (((String) parameter.get("autoflush")) != null) {
				autoFlush = new Boolean((String) parameter.get("autoflush")).booleanValue();
			}
			String messageFormatStr = (String) parameter.get("MessageFormat");
			// The default pattern ends in %n, so each record ends with CRLF.
			formater = new FormatUtils(messageFormatStr != null ? messageFormatStr
					: "[%p][%d{HH:mm:ss}][%t] %m %n");
			
			writer = new PrintWriter(System.out, autoFlush);
		} catch (Exception e) {
			e.printStackTrace();
			throw new java.lang.IllegalArgumentException(e.getMessage());
		}
	}

	protected synchronized void innerWrite(int priority, String message) {
		formater.write(writer, priority, message);
		writer.flush();
	}

}
