/*
 * Maps one pattern letter and its optional brace parameter to a new formatter object; FormatUtils
 * calls it once for each %x token and for each run of literal text.
 */
package com.ellazo.logging.format;

import java.util.Map;

public class FormatFactory {
	
	int priority = 0;

	public FormatFactory() {
	}

	// 패턴 문자(%x 또는 %x{param})에 맞는 formater 생성, 알 수 없는 문자는 null
	public Formater getFormater(char format , String param) {
		// The letter's case picks the variant: C gives the full class name and c the short one, P
		// the full priority name and p one letter.
		switch(format) {
			case 'C' : return new ClassNameFormat(false);
			case 'c' : return new ClassNameFormat(true);
			case 'P' : return new PriorityFormat(true);
			case 'p' : return new PriorityFormat(false);
			case 'F' : return new SourceNameFormat();
			case 'M' : return new MethodNameFormat();
			case 'L' : return new LineNumberFormat();
			case 'A' : return new ArgumentFormat(param);
			case 't' : return new ThreadFormat();
			case 'm' : return new MessageFormat();
			case 'd' : return new TimeFormat(param);
			case 's' : return new SimpleFormat(param);
			case 'n' : return new SimpleFormat("\r\n");
		}
		// Unknown letters return null.
		return null;
	}

	//기본 formater 생성
	public Formater getStringFormater(String name) {
		return getFormater('s',name);
	}
	
	public void initParameter(Map param) {
		
	}
}
