/*
 * Renders a numeric priority from 1 to 6 as a level name, either full ("WARN") or as one letter
 * ("W").
 */
package com.ellazo.logging.format;

class PriorityFormat implements TypeFormater{
	boolean isFullName = true; 

	PriorityFormat(boolean isFullName) {
		this.isFullName = isFullName;
	}
	
	public String format(int priority) {
		switch(priority) {
			case 1 :
				return isFullName ? "TRACE" : "T";
			case 2 :
				return isFullName ? "DEBUG" : "D";
			case 3 :
				return isFullName ? "INFO" : "I";
			case 4 :
				return isFullName ? "WARN" : "W";
			case 5 :
				return isFullName ? "ERROR" : "E";
			case 6 :
				return isFullName ? "FATAL" : "F";
		}
		// Any other number, such as 0 or 7, falls back to INFO.
		return isFullName ? "INFO" : "I";
	}
}
