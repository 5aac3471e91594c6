package com.ellazo.logging.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;

public class TraceException extends Exception {
	
	private StackTraceEntry[] stackTrace;
	private Throwable cause;

  public TraceException() {
	super();
  }

  public TraceException(String msg) {
    super(msg);
    this.cause = null;
  }

  public TraceException(String message, Throwable cause) {
	super(message);
	this.cause = cause;
  }

  public TraceException(Throwable ex) {
	super(ex.getMessage());
	this.cause = ex;
  }

  /**
   * Derives the stack trace by parsing the printed stack trace of
   * this exception. The result is cached so that following calls
   * to <code>getStackTraceEntry()</code> return immediately.
   */
  private void makeStackTrace() {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // The trace is printed into memory and then parsed back line by line. The default charset is
    // used both ways, so the text survives the round trip.
    printStackTrace(new PrintStream(baos));

    ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
    BufferedReader rdr = new BufferedReader(new InputStreamReader(bais));

    ArrayList l = new ArrayList();
    try {
      for(;;) {
        String ln = rdr.readLine();
        if(ln == null) {
          break;
        }
        // Any line containing "at " is parsed, including a message that happens to contain it.
        if(ln.indexOf("at ") >= 0) {
          l.add(new StackTraceEntry(ln));
        }
      }
      stackTrace = new StackTraceEntry[l.size()];
      l.toArray(stackTrace);
    } catch(Throwable th) {
      th.printStackTrace();
    }
  }

  /**
   * Provides the wrapped exception. This value
   * may be <code>null</code> if no such exception is set.
   * @return an exception or <code>null</code> if no exception
   *         is set
   */
  public Throwable getCause() {
    return cause;
  }

  /**
   * Provides a stack trace of this exception, unless one was set
   * with <code>setStackTrace</code>.
   * @return the stack trace entries of this exception
   */
  public StackTraceEntry[] getStackTraceEntry() {
    // The trace is parsed only once; a later setStackTrace replaces the cached value.
    if(stackTrace == null) {
      makeStackTrace();
    }
    return stackTrace;
  }

  /**
   * Prints the stack trace of this throwable, followed by the
   * stack trace of the wrapped exception.
   * @see java.lang.Throwable#printStackTrace()
   */
  public void printStackTrace() {
    super.printStackTrace();

    if (cause != null) {
      // The cause is printed to standard output, while the main trace goes to the default error
      // stream.
      System.out.println("Caused By ");
      cause.printStackTrace();
    }
  }

  /**
   * Sets the stack trace for this exception.
   * @param st a stack trace
   */
  public void setStackTrace(StackTraceEntry[] st) {
    stackTrace = st;
  }	
}
