package com.ellazo.logging.util;

import java.io.Serializable;

/**
 * <p>
 * This Class is described for StackTrace Entry.
 * </p>
 * 
 */
public final class StackTraceEntry implements Serializable {

  /**
   * Declaring class of the method from which this stack trace
   * entry was created.
   */
  private String declaringClass;

  /**
   * The file from which the execution point corresponding to
   * this stack trace entry was emitted.
   */
  private String fileName;

  /**
   * The method name of the method in which the point of
   * execution (corresponding to this stack trace entry) was
   * taking place.
   */
  private String methodName;

  /**
   * The line of the file (corresponding to <code>fileName</code>)
   * which contains the call to the method (corresponding to
   * <code>methodName</code>). If the line is not given, 0 is used.
   */
  private int lineNumber;

  /**
   * Derives a stack trace entry from a parsable string that was
   * obtained by "ex printStackTrace()". The string is usually
   * of the form
   * "	at pkg.Class.method(File.java:line)".
   * @param entry line from "ex printStackTrace()"
   */
  public StackTraceEntry(String entry) {
    // The class name starts at the first space, so the result keeps a leading space, which is why
    // FormatUtils trims it before comparing.
    int at = entry.indexOf(" ");
    int lbr = entry.lastIndexOf("(");
    int sepMethod = entry.lastIndexOf(".", lbr);
    int rbr = entry.lastIndexOf(")");
    // Lines without a dot before '(' leave every field null and lineNumber 0.
    if(sepMethod < 0) {
      return;
    }
    declaringClass = entry.substring(at, sepMethod);
    methodName = entry.substring(sepMethod + 1, lbr);

    String mid = entry.substring(lbr + 1, rbr);
    int sepLine = mid.lastIndexOf(":");
    // For "Foo.java:42" the file is "Foo.java" and the line is 42; "Native Method" or "Unknown
    // Source" have no colon and become the file name with line 0.
    if(sepLine > 0) {
      fileName = mid.substring(0, sepLine);
      // A non-numeric text after the colon throws NumberFormatException.
      lineNumber = Integer.parseInt(mid.substring(sepLine + 1));
    } else {
      fileName = mid;
      lineNumber = 0;
    }
  }

  private static boolean eq(Object a, Object b) {
    return a == b || (a!=null && a.equals(b));
  }

  /**
   * Tests whether two stack trace entries are logically
   * identical.
   * @param obj the object to compare with
   */
  @Override public boolean equals(Object obj) {
    if(obj == this) {
      return true;
    }
    if(!(obj instanceof StackTraceEntry)) {
      return false;
    }
    StackTraceEntry st = (StackTraceEntry) obj;

    // equals and hashCode throw NullPointerException on entries whose parse ended early, because
    // declaringClass and methodName are then null.
    return st.declaringClass.equals(declaringClass)
        && st.lineNumber == lineNumber
        && eq(methodName, st.methodName)
        && eq(fileName, st.fileName);
  }

  /**
   * The methods which contain the execution point
   * corresponding to this stack trace entry is declared
   * inside the class whose fully qualified name is
   * returned by this method.
   */
  public String getClassName() {
    return declaringClass;
  }

  /**
   * Provides the name of the file from which the code corresponding
   * to this stack trace entry has been emitted. If the entry could
   * not be parsed, a <code>null</code> value is returned.
   * @return the file name or <code>null</code>
   */
  public String getFileName() {
    return fileName;
  }

  /**
   * Provides the number of the line from which the code corresponding
   * to this stack trace entry has been emitted. If the line number
   * is unknown, 0 is returned.
   * @return the line number or 0 if the line number is unknown
   */
  public int getLineNumber() {
    return lineNumber;
  }

  /**
   * Provides the name of the method from which the code corresponding
   * to this stack trace entry is emitted. If the method name is
   * unknown, a <code>null</code> value is returned.
   * @return the method name or <code>null</code>
   */
  public String getMethodName() {
    return methodName;
  }

  /**
   * Returns the same value for all equivalent stack trace entries.
   */
  @Override public int hashCode() {
    int ret = declaringClass.hashCode();
    ret = ret * 31 + methodName.hashCode();
    ret = ret * 31 + (fileName == null ? 0 : fileName.hashCode());
    ret = ret * 31 + lineNumber;
    return ret;
  }

  /**
   * Returns whether or not this stack trace entry represents
   * a native method call.
   * @return <code>true</code> if this entry represents a native
   *         method call, <code>false</code> otherwise
   */
  public boolean isNativeMethod() {
    // -2 is never set by the parser, so this is true only for an entry built some other way.
    return lineNumber == -2;
  }

  /**
   * Produce a printable representation of this stack trace entry.
   * The format of 	this entry corresponds to that of the format
   * which is used by the <code>printStackTrace()</code> method of
   * <code>Throwable</code>.
   * @return a printable representation of this stack trace entry
   */
  @Override public String toString() {
    StringBuilder ret = new
        StringBuilder(String.valueOf(getClassName())).append(".").append(methodName);
    // Output is Class.method(File:line), (File) for a negative line, (Unknown Source) with no
    // file, or (Native Method).
    ret.append(isNativeMethod() ? "(Native Method)" :
                   (fileName != null && lineNumber >= 0 ?
                        ("("+fileName+":"+lineNumber+")") :
                            (fileName == null ? "(Unknown Source)" : ("("+fileName+")"))));
    return ret.toString();
  }
}
