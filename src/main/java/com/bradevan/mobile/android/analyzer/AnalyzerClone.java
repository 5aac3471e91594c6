package com.bradevan.mobile.android.analyzer;

import android.util.Log;

/**
 * Debug output of a device-info exchange: each "&"-separated field of the text on its own line.
 */
public class AnalyzerClone {
	public void AnalyzingParsingString(String text) {
		if (text == null) {
			Log.d("AnalyzerClone", "(none)");
			return;
		}
		for (String field : text.split("&")) {
			Log.d("AnalyzerClone", field);
		}
	}
}
