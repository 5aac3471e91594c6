/*
 * Maps one row of a two-column key/value table: the constants give its table and column names and
 * CREATE statement, and the Cursor constructor copies the current row.
 */
package com.tms.sdk.bean;

import android.database.Cursor;

public class Data {

	public static final String TABLE_NAME = "TBL_DATA";
	public static final String KEY = "KEY";
	public static final String VALUE = "VALUE";

	public static final String CREATE_DATA = "CREATE TABLE "
			+ TABLE_NAME + "( "
			+ KEY + " TEXT, "
			+ VALUE + " TEXT" + " );";
	
	public String key = "";
	public String value = "";

	public Data() {

	}

	public Data(Cursor curMsg) {
		this.key = curMsg.getString(curMsg.getColumnIndexOrThrow(KEY));
		this.value = curMsg.getString(curMsg.getColumnIndexOrThrow(VALUE));
	}
}
