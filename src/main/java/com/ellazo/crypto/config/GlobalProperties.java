/*
 * Process-wide variable table used while reading configuration values. Variables set here take
 * priority over system properties of the same name. Substituted text is not scanned again, so a
 * value containing ${ is inserted as is.
 */
package com.ellazo.crypto.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Variables of the configuration: getGlobalValue replaces each ${name} in a value by the variable
 * set under that name (then by the system property of that name); unknown names stay as written.
 */
public class GlobalProperties {
	private static final GlobalProperties instance = new GlobalProperties();

	private final Map variables = new HashMap();

	public static GlobalProperties getInstance() {
		return instance;
	}

	public synchronized void setVariable(String name, String value) {
		variables.put(name, value);
	}

	public synchronized String getGlobalValue(String value) {
		if (value == null)
			return null;
		StringBuffer sb = new StringBuffer();
		int pos = 0;
		int start;
		while ((start = value.indexOf("${", pos)) >= 0) {
			int end = value.indexOf('}', start);
			// An unclosed ${ stops the scan, and the rest of the value is copied unchanged.
			if (end < 0)
				break;
			String name = value.substring(start + 2, end);
			String v = (String) variables.get(name);
			if (v == null)
				v = System.getProperty(name);
			// Example: with variable home set to /opt and no x variable or property, a${home}b${x}
			// gives a/optb${x}.
			sb.append(value, pos, start).append(v != null ? v : value.substring(start, end + 1));
			pos = end + 1;
		}
		sb.append(value.substring(pos));
		return sb.toString();
	}
}
