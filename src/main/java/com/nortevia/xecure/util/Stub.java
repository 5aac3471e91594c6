/*
 * Exposes a release method whose body does nothing.
 */
package com.nortevia.xecure.util;

public class Stub {
	public void release() {
	}
}
