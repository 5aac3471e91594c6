/*
 * Reads and writes single string values by key through the TMSDB singleton. A write counts the
 * matching rows first, then updates the row if one exists or inserts a new one.
 */
package com.tms.sdk.common.util;

import android.content.Context;
import android.database.Cursor;

import com.tms.sdk.bean.Data;
import com.tms.sdk.db.TMSDB;

/**
 * Key/value settings kept in TMSDB's TBL_DATA; a key with no row reads as "".
 */
public class DataKeyUtil {

	public static String getDBKey(Context context, String key) {
		String value = null;
		Cursor c = TMSDB.getInstance(context).selectKey(key);
		if (c != null) {
			try {
				if (c.moveToFirst()) value = new Data(c).value;
			} finally {
				// The cursor is closed even when reading the row throws.
				c.close();
			}
		}
		// A missing row and a null value both come back as "", so callers never receive null.
		return value == null ? "" : value;
	}

	public static void setDBKey(Context context, String key, String value) {
		TMSDB db = TMSDB.getInstance(context);
		if (db.selectKeyData(key) > 0) {
			db.updateDataValue(key, value);
		} else {
			Data data = new Data();
			data.key = key;
			data.value = value;
			db.insertDataValue(data);
		}
	}
}
