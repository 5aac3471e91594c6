/*
 * Compiles a layout pattern once into an ordered array of formatters, then renders them in order
 * to a PrintWriter on each log call. Plain text, quoted text and each %x or %x{param} token each
 * become one entry. At write time each entry gets the message, the priority, the caller's stack
 * entry or a parameter, according to which formatter interface it implements. The caller is found
 * by scanning a freshly captured stack trace for the first class outside the logging package.
 */
package com.ellazo.logging.util;

import com.ellazo.logging.format.FormatFactory;
import com.ellazo.logging.format.Formater;
import com.ellazo.logging.format.InstanceFormater;
import com.ellazo.logging.format.ParameterFormater;
import com.ellazo.logging.format.StringFormater;
import com.ellazo.logging.format.TypeFormater;

import java.io.PrintWriter;
import java.util.ArrayList;

public class FormatUtils {
	
	private Formater[] formaters;

	public FormatUtils(String messageFormatter) {
		formaters = parseFormater(messageFormatter);
	}

	private Formater[] parseFormater(String format) {
		boolean inStaticStringPattern = false;
		boolean inDynamicStringPattern = false;
		ArrayList result = new ArrayList();
		// 파서 초기화
		FormatFactory factory = new FormatFactory();
		StringBuffer bs = new StringBuffer();
		char type = '\0';
		for(int i = 0 ; i< format.length() ; i++) {
			char ch = format.charAt(i);
			// Inside single quotes every character is literal, including % and {; the closing
			// quote flushes the collected text.
			if ( inStaticStringPattern ) {
				if ( format.charAt(i) == '\'') {
					if ( bs.length() > 0 )
						result.add(factory.getStringFormater(bs.toString()));
					bs = new StringBuffer();
					inStaticStringPattern = false;					
				} else {
					bs.append(format.charAt(i));
				}
			} else if ( format.charAt(i) == '\'') {
				if ( bs.length() > 0 )
					result.add(factory.getStringFormater(bs.toString()));
				bs = new StringBuffer();
				inStaticStringPattern = true;	
			} else if ( inDynamicStringPattern ) {
				if ( format.charAt(i) == '}') {
					Formater f = factory.getFormater( type , bs.toString());
					bs = new StringBuffer();
					result.add(f);
					inDynamicStringPattern = false;	
				} else {
					bs.append(format.charAt(i));
				}
			} else if ( format.charAt(i) == '%') {
				// Skips the %; a % as the last character has no letter and is rejected.
				i++;
				if ( i == format.length() )
					throw new IllegalArgumentException("Invalid Message Format String [" + format + "]");				
				if ( bs.length() > 0 )
					result.add(factory.getStringFormater(bs.toString()));
				bs = new StringBuffer();
				type = format.charAt(i);
				// A '{' right after the letter starts parameter collection, which '}' ends above;
				// for example "%d{HH:mm}" yields getFormater('d', "HH:mm").
				if ( i+1 < format.length() && format.charAt(i+1) == '{') {
					i++;
					inDynamicStringPattern = true;
				} else {
					Formater f = factory.getFormater( type, null);
					result.add(f);
				}
			} else {
				bs.append(format.charAt(i));
			}			
		}
		// Flushes trailing text; an unclosed quote or brace also ends here, and its collected
		// characters become literal text.
		if ( bs.length() > 0 )
			result.add(factory.getStringFormater(bs.toString()));
		
		Formater[] formaters = new Formater[result.size()];
		result.toArray(formaters);
		return formaters;
	}
	
	// 로깅 패키지 밖의 첫 호출 위치를 찾는다
	StackTraceEntry getStackTraceEntry() {
		TraceException e = new TraceException();
		StackTraceEntry[] entries = e.getStackTraceEntry();
		for ( int i = 0 ; i  < entries.length; i++ ) {
			// The first entry whose class name does not start with the logging package counts as
			// the caller; null is returned if every frame is inside it.
			if ( entries[i].getClassName() != null && !entries[i].getClassName().trim().startsWith("com.ellazo.logging")) {
				return entries[i];
			}
		}
		return null;
	}
	
	public void write(PrintWriter out, int level, String message) {
		write(out,null,level,message);
	}
	
	public void write(PrintWriter out, String param,int level, String message) {
		StackTraceEntry caller = getStackTraceEntry();
		for ( int i = 0 ; i < formaters.length; i++) {
			String data = null;
			if ( formaters[i] instanceof StringFormater) {
				data = ((StringFormater)formaters[i]).format(message);
			} else if ( formaters[i] instanceof TypeFormater) {
				data = ((TypeFormater)formaters[i]).format(level);
			} else if ( caller != null && formaters[i] instanceof InstanceFormater) {
				data = ((InstanceFormater)formaters[i]).format(caller);
			} else if ( param != null && formaters[i] instanceof ParameterFormater) {
				data = ((ParameterFormater)formaters[i]).format(param);
			} else {
				// Null entries from unknown letters match no instanceof test and are skipped here,
				// as are caller and parameter entries when those values are null.
				continue;
			}
			out.write(data);
		}
	}
}
