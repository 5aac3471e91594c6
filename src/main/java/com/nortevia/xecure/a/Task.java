/*
 * Has no state or helpers; subclasses supply only the body of run.
 */
package com.nortevia.xecure.a;

/** A piece of work the caller defines in run() and runs at once (the certificate screens use it). */
public abstract class Task {
	public abstract void run();
}
