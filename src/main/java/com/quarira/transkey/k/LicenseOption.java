/*
 * Lists license options, each with a bit code and the text label that LicenseChecker matches in
 * the schema options and adds into its flags.
 */
package com.quarira.transkey.k;

/**
 * 주요 옵션 플래그 열거형.
 * <ul>
 * 	<li>PATTERN	=> 0x01</li>
 * 	
 * </ul>
 */
public enum LicenseOption {
	PATTERN(1, "PATTERN")
	;
	LicenseOption(final int code, final String label) {
		this.code = code;
		this.label = label;
	}
	public int getCode() {
		final int result = this.code;
		return result;
	}
	public java.lang.String getLabel() {
		return this.label;
	}
	final int code;
	private final java.lang.String label;
}
