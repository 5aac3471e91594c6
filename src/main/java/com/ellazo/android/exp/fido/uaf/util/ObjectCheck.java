/*
 * Validates a single field value on behalf of a named class. The caller sets the value with
 * setObject, then calls whichever checks apply, and each failing check throws InvalidException
 * carrying a numeric code and className. String-specific checks pass silently when the value is
 * not a String, so nullCheck must run first when absence matters.
 */
package com.ellazo.android.exp.fido.uaf.util;

import com.ellazo.android.exp.fido.uaf.exception.InvalidException;

public class ObjectCheck {

	private Object obj;
	private String className;

	public ObjectCheck(String className) {
		this.className = className;
	}

	/**
	 * Requires exactly two '#'-separated parts of four bytes each in the default charset, as in
	 * "ABCD#1234"; split drops trailing empty parts, so "ABCD#" gives one part and fails, and
	 * extra '#' signs fail too.
	 */
	public void aaidCheck(String aaid) throws InvalidException {
		String[] aaidArray = aaid.split("#");
		if ((aaidArray == null) || (aaidArray.length != 2)) {
			throw new InvalidException(-12, className);
		}
		if (aaidArray.length == 2) {
			if ((aaidArray[0].getBytes()).length!=4) {
				throw new InvalidException(-12, className);
			}
			if ((aaidArray[1].getBytes()).length!=4) {
				throw new InvalidException(-12, className);
			}
		}
	}

	/**
	 * Length is measured in default-charset bytes, not characters, so a multi-byte character
	 * counts more than once toward maxLength.
	 */
	public void bufferMaxCheck(int maxLength) throws InvalidException {
		if (obj instanceof String) {
			if (((String)obj).getBytes().length > maxLength) {
				throw new InvalidException(-11, className);
			}
		}
	}

	public void bufferMinCheck(int minLength) throws InvalidException {
		if (obj instanceof String) {
			if (((String)obj).getBytes().length < minLength) {
				throw new InvalidException(-11, className);
			}
		}
	}

	/**
	 * Casts without a type test, so a non-String value throws ClassCastException; a null value
	 * fails the character check and is reported with code -12.
	 */
	public void checkBase64URL() throws InvalidException {
		if (Base64URLHelper.isBase64URLCharacters((String)obj) == false) {
			throw new InvalidException(-12, className);
		}
	}

	/**
	 * A Short equal to zero counts as empty, like an empty String; values of other types always
	 * pass.
	 */
	public void emptyCheck() throws InvalidException {
		if (obj instanceof String) {
			if (((String)obj).isEmpty()) {
				throw new InvalidException(-8, className);
			}
		} else if (obj instanceof Short) {
			if (((Short)obj).shortValue() == 0) {
				throw new InvalidException(-8, className);
			}
		}
	}

	public String getClassName() {
		return className;
	}

	public Object getObject() {
		return obj;
	}

	public void httpUriCheck() throws InvalidException {
		if (obj instanceof String) {
			if (!((String)obj).startsWith("https")) {
				throw new InvalidException(-12, className);
			}
		}
	}

	public void nullCheck() throws InvalidException {
		if (obj == null) {
			throw new InvalidException(-9, className);
		}
	}

	public void setObject(Object obj) {
		this.obj = obj;
	}

	public void strMatchCheck(String str) throws InvalidException {
		if (obj instanceof String) {
			if (obj.equals(str) == false) {
				throw new InvalidException(-12, className);
			}
		}
	}

}
