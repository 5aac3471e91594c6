/*
 * Keeps one process-wide result code and data Intent in a single eagerly created instance, so one
 * component can store a result through the setters and another can read it later. reset puts both
 * back to 0 and null.
 */
package com.quarira.transkey.crypto2;

import android.content.Intent;

/**
 * <p> Singleton holder for a result code and its data Intent.
 * 
 */
public class ResultHolder {

	private static ResultHolder INSTANCE = new ResultHolder();
	
	private int resultCode;
	private Intent data;

	private ResultHolder() {
		this.resultCode = 0;
		this.data = null;
	}

	public static ResultHolder getInstance() {
		return INSTANCE;
	}

	public int getResultCode() {
		return resultCode;
	}

	public Intent getData() {
		return data;
	}

	public void reset() {
		this.resultCode = 0;
		this.data = null;
	}

	public void setResultCode(int resCode) {
		this.resultCode = resCode;
	}

	public void setData(Intent dt) {
		this.data = dt;
	}

}
