/*
 * Splits text into records separated by a tab followed by a newline, making one CertRecord of the
 * given type per nonempty record.
 */
package com.nortevia.xecure.util;

import java.util.ArrayList;

public class RecordParser {
	public static ArrayList<CertRecord> parseRecords(String data, int type) {
		ArrayList<CertRecord> recordList = new ArrayList<CertRecord>();
		
		String[] records = data.split("\t\n");
		
		for (int i = 0, max = records.length; i < max; i++) {
			if (!"".equals(records[i])) {
				recordList.add(new CertRecord(records[i], type));
			}
		}
		
		return recordList;
	}
}
