/*
 * Validates a license at construction and keeps the outcome as a status code. checkLicense returns
 * -1 if isHooked finds a listed name in the call stack. Otherwise it asks RSLicenseChecker to
 * check a file under licensePath and, if that fails, a fixed fallback file, then runs a double
 * check. On success it sums the codes of the LicenseOption values whose labels appear in the
 * schema options, and checkOption later tests one option's bits against that sum.
 */
package com.quarira.transkey.k;

import android.content.Context;

import com.dalleria.license.RSLicenseChecker;
import com.quarira.transkey.crypto.KeyedCipherBase;
import com.quarira.transkey.pattern.zhanghai.StringTable;

@SuppressWarnings("boxing")
public class LicenseChecker {
	/**
	 * isHooked matches these entries as substrings of each stack frame's text. The entries come
	 * from decode helpers when the class is loaded.
	 */
	public static final String[] HOOK_CLASS_NAMES = { KeyedCipherBase.xorDecode(""),
			StringTable.decode(""),
			KeyedCipherBase.xorDecode(""),
			StringTable.decode("") };
	private static final String EMPTY = "";
	
	/**
	 * checkOption stores this status when the license lacks a requested option. Like the other
	 * failure values it is negative, so later checks see a failure too.
	 */
	private static final int INVALID_SCHEMA_CODE = -1000;
	
	private final String TAG = this.getClass().getSimpleName();
	private int licenseStatus;
	private Context context;
	private String licensePath;
	private int schemaFlags;

	public LicenseChecker(Context context, String licensePath) {
		this.licensePath = licensePath;
		this.context = context;

		licenseStatus = 0;
		
		this.schemaFlags = 0;

		// The check runs during construction, so getLicenseStatus is valid as soon as the object
		// exists and no separate call is needed.
		this.checkLicense();
	}

	private void checkLicense() {
		DebugLog.logDebug(this.TAG,
				KeyedCipherBase.xorDecode("") + this.licensePath);
		DebugLog.logDebug(this.TAG, StringTable.decode("")
		+ this.isHooked());
		// If a listed name is found, RSLicenseChecker is never contacted and the status stays -1.
		if (this.isHooked()) {
			this.licenseStatus = -1;
			return;
		}
		final RSLicenseChecker checker = RSLicenseChecker
				.getInstance(this.context);

		this.licenseStatus = checker.checkLicenseFile(this.licensePath
				+ KeyedCipherBase.xorDecode(""));
		DebugLog.logDebug(this.TAG, StringTable.decode("")
		+ this.licenseStatus);
		// The fallback file is tried only when the first result is negative. If it is also
		// negative, that status is kept and no options are read, so schemaFlags stays 0.
		if (this.licenseStatus < 0) {
			this.licenseStatus = checker
					.checkLicenseFile(KeyedCipherBase.xorDecode(""));
			if (this.licenseStatus < 0)
				return;
		}

		// Reached only with a non-negative status. A false double check overrides that status with
		// -1.
		final boolean ret = checker.doubleCheckLicense();
		DebugLog.logDebug(this.TAG, StringTable.decode("")
		+ ret);
		if (ret) {
			final String optionDebug = checker.getSchema_Options();
			DebugLog.logDebug(this.TAG, KeyedCipherBase.xorDecode("")
			+ optionDebug);
			
			// A null options string leaves schemaFlags at 0, so any later checkOption call for a
			// real option fails.
			if (optionDebug != null) {
				final String[] options = optionDebug.split(StringTable.decode(""));
				for (final String option : options) {
					for (LicenseOption target : LicenseOption.values()) {
						if (option.equals(target.getLabel())) {
							// Codes are added with +, not combined with |, so a label listed twice
							// adds its code twice. PATTERN listed twice gives 2, and 2 & 1 is 0,
							// so checkOption(PATTERN) then fails.
							schemaFlags += target.getCode();
						}
					}
				}
			}
			DebugLog.logDebug(this.TAG, KeyedCipherBase.xorDecode("") + schemaFlags);
			return;
		} else {
			this.licenseStatus = -1;
		}
	}

	public int getLicenseStatus() {

		return this.licenseStatus;
	}

	/**
	 * With a non-null target and a non-negative status, checks that every bit of the target's code
	 * is set in schemaFlags. For example, PATTERN (1) passes with flags 1 and fails with flags 0.
	 * A failure is written into licenseStatus, so it persists for all later calls.
	 */
	public int checkOption(final LicenseOption target) {
		
		if(target != null && licenseStatus >= 0) {
			
			if(target.getCode() != (target.getCode() & schemaFlags)) {
				this.licenseStatus = INVALID_SCHEMA_CODE;
			}
			
			DebugLog.logDebug(TAG, StringTable.decode("")
					+ this.licenseStatus);
			return this.licenseStatus;
		} else {
			
			return this.licenseStatus;
		}
	}

	/**
	 * Passing null skips the option test and just returns the current status.
	 */
	public int checkDefaultOption() {

		return checkOption(null);
	}

	/**
	 * Creates an Exception only to read the current thread's stack. Returns true at the first
	 * frame whose text contains any HOOK_CLASS_NAMES entry, and false otherwise.
	 */
	public boolean isHooked() {
		final Exception exception = new Exception();
		final StackTraceElement[] stackArray = exception.getStackTrace();
		for (int i = 0; i < stackArray.length; i++) {
			for (int j = 0; j < LicenseChecker.HOOK_CLASS_NAMES.length; j++) {
				if (stackArray[i].toString().contains(
						LicenseChecker.HOOK_CLASS_NAMES[j])) {

					return true;
				}

			}

		}

		return false;
	}
}
