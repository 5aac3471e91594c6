/*
 * Shifts and reformats date strings between compact digit forms (yyyyMMdd, yyyyMM, yyyyMMddHHmmss)
 * and delimited forms, and converts them to and from epoch milliseconds. Every method is static
 * and builds its own formatter or calendar on each call, so no state is shared between calls. The
 * "yyyy-MM-dd@HH:mm:ss:SSS" layout written by getDateFromDb and xmlDateFormat is the layout
 * getMillisFromDate2 parses. getDateFromMillis and getMillisFromDate pair up the same way around
 * "yyyy-MM-dd HH:mm:ss.SSS".
 */
package com.sg.welleza.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateUtils {

	/**
	 * 하루 더하기(8자리 형태 yyyymmdd).
	 * @param day 일자.
	 * @param chaDay 더하거나 빼야하는 일수.
	 * @return 변경 된 일자.
	 */
	public static String addDay(String day, int chaDay) {

		try {
			// Only the length is checked here; non-digit input makes parseInt throw, and the catch
			// turns that into null, so callers get "" for a wrong length and null for bad digits.
			if (day.length() != 8) return "";

			StringBuffer dt = new StringBuffer();

			int year  = Integer.parseInt(day.substring(0, 4));
			// Calendar months are zero-based, so "03" becomes 2; the +1 at the read-back restores
			// it.
			int month = Integer.parseInt(day.substring(4, 6)) - 1;
			int date  = Integer.parseInt(day.substring(6, 8));

			// GregorianCalendar is lenient by default, so an impossible date such as "20240230"
			// rolls forward to 1 March instead of failing.
			Calendar regdate = new GregorianCalendar(year, month, date);

			// Adding to DAY_OF_MONTH carries into month and year, so "20231231" with chaDay 1
			// gives "20240101", and negative values move backwards.
			regdate.add(Calendar.DAY_OF_MONTH, chaDay);

			int year2  = regdate.get(Calendar.YEAR);
			int month2 = regdate.get(Calendar.MONTH) + 1;
			int date2  = regdate.get(Calendar.DAY_OF_MONTH);

			dt.append(year2);

			// Month and day are zero-padded to keep eight digits, but the year is not padded, so
			// years below 1000 give a shorter string.
			if (month2 <= 9) dt.append('0');
			dt.append(month2);

			if (date2 <= 9) dt.append('0');
			dt.append(date2);

			return dt.toString();


		}catch(Exception e) {
			e.printStackTrace(System.err);
			return null;
		}

	}


	/**
	 * 월 더하기 (6자리 형태 yyyymm).
	 * @param day 일자.
	 * @param chaMonth 더하거나 빼야하는 월.
	 * @return 변경 된 일자.
	 */
	public static String addMonth(String day, int chaMonth) {

		try {
			if (day.length() != 6) return "";

			StringBuffer dt = new StringBuffer();

			int year  = Integer.parseInt(day.substring(0, 4));
			int month = Integer.parseInt(day.substring(4, 6)) - 1;
		
			// The day is pinned to 1 so that adding months never overflows a short month: "202311"
			// plus 3 gives "202402".
			Calendar regdate = new GregorianCalendar(year, month, 1);

			regdate.add(Calendar.MONTH, chaMonth);

			int year2  = regdate.get(Calendar.YEAR);
			int month2 = regdate.get(Calendar.MONTH) + 1;

			dt.append(year2);

			if (month2 <= 9) dt.append('0');
			dt.append(month2);

			return dt.toString();


		}catch(Exception e) {
			e.printStackTrace(System.err);
			return null;
		}

	}


	/**
	 * Reformats yyyyMMddHHmmss, so "20240105140507" becomes "2024-01-05@14:05:07:000"; input that
	 * fails to parse returns null.
	 */
	public static String getDateFromDb(String str) {
		
	    SimpleDateFormat inFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	    // "HH" is the 24-hour clock and "SSS" is milliseconds, so 14:05:07 prints as
	    // "14:05:07:000".
	    SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd@HH:mm:ss:SSS");
		
		Date ptime = null;
		try {
			ptime = inFormat.parse(str);
		}catch (Exception e) {
			return null;
		}
		return outFormat.format(ptime);
		
	}
	

	/**
	 * Formats in the JVM default time zone; getMillisFromDate parses this layout back to the same
	 * instant.
	 */
	public static String getDateFromMillis(long time) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		return f.format(new Date(time));
	}


	/**
	 * Builds the current time as yyyyMMddHHmmss by hand, reading all fields from one calendar so
	 * that they describe a single instant.
	 */
	public static String getDateTimeSec() {
		GregorianCalendar calendar = new GregorianCalendar();
		StringBuffer yyyyMMddhhmmss = new StringBuffer() ;
		
		yyyyMMddhhmmss.append(calendar.get(Calendar.YEAR));
		// MONTH is zero-based, so a value below 9 means January to September, which print as one
		// digit after the +1 and need a leading zero.
		if (calendar.get(Calendar.MONTH) < 9) yyyyMMddhhmmss.append("0");
		yyyyMMddhhmmss.append(calendar.get(Calendar.MONTH) + 1);
		if (calendar.get(Calendar.DAY_OF_MONTH) < 10) yyyyMMddhhmmss.append("0");
		yyyyMMddhhmmss.append(calendar.get(Calendar.DAY_OF_MONTH));
		if (calendar.get(Calendar.HOUR_OF_DAY) < 10) yyyyMMddhhmmss.append("0");
		yyyyMMddhhmmss.append(calendar.get(Calendar.HOUR_OF_DAY));
		if (calendar.get(Calendar.MINUTE) < 10) yyyyMMddhhmmss.append("0");
		yyyyMMddhhmmss.append(calendar.get(Calendar.MINUTE));
		if (calendar.get(Calendar.SECOND) < 10) yyyyMMddhhmmss.append("0");

		yyyyMMddhhmmss.append(calendar.get(Calendar.SECOND));
		
		return yyyyMMddhhmmss.toString();
	}


	/**
	 * Returns the current time plus expire minutes as yyyyMMddHHmmss. A null or empty value counts
	 * as 0, negatives move backwards, and a non-numeric value throws NumberFormatException to the
	 * caller.
	 */
	public static String getExpiredTime(String expire) {

		Calendar calDate = Calendar.getInstance();
		calDate.add(Calendar.MINUTE,  Integer.parseInt(expire == null || expire.equals("") ? "0" : expire));

		int yy = calDate.get(Calendar.YEAR);
		int mm = calDate.get(Calendar.MONTH) + 1;
		int dd = calDate.get(Calendar.DAY_OF_MONTH);
		// HOUR_OF_DAY is the 24-hour field, so a 15:30 expiry yields "15" here.
		int hh = calDate.get(Calendar.HOUR_OF_DAY);
		int mi = calDate.get(Calendar.MINUTE);
		int ss = calDate.get(Calendar.SECOND);

		return
			new StringBuilder(String.valueOf(yy)).
			append(StringUtils.d00(mm)).
			append(StringUtils.d00(dd)).
			append(StringUtils.d00(hh)).
			append(StringUtils.d00(mi)).
			append(StringUtils.d00(ss)).
			toString();
	}


	/**
	 * Inserts sep into yyyyMM or yyyyMMdd: "20240105" with "-" gives "2024-01-05", and "202401"
	 * gives "2024-01". Longer input is cut to 8 characters, and input shorter than 6 is returned
	 * unchanged.
	 */
	public static String getFormattedDate(String dateString, String sep) {

		if (dateString == null || dateString.equals(""))  return "";
		if (dateString.length() < 6) return dateString;
		if (dateString.length() > 8) dateString = dateString.substring(0, 8);

		StringBuffer strDate = new StringBuffer(dateString);
		// The later position is inserted first so that index 4 still points at the original
		// character; the reverse order would shift the second insert.
		if (dateString.length() == 8)  strDate.insert(6, sep);  // yyyyMMdd - 8...
		strDate.insert(4, sep);

		return strDate.toString();

	}


	/**
	 * Splits at character 8: "20240105140507" with "." gives "2024.01.05 14:05:07". Any characters
	 * past 14 stay in the time part.
	 */
	public static String getFormattedDateTime(String dateTimeString, String sep) {

		if (dateTimeString == null || dateTimeString.equals(""))  return "";
		if (dateTimeString.length() < 14) return dateTimeString;

		StringBuffer strDate = new StringBuffer(dateTimeString.substring(0, 8));

		strDate.insert(6, sep);  // yyyyMMdd - 8...
		strDate.insert(4, sep);

		StringBuffer strTime = new StringBuffer(dateTimeString.substring(8));
		// As with the date, the colon at 4 goes in before the one at 2 so that neither insert
		// moves the other.
		strTime.insert(4, ":");
		strTime.insert(2, ":");

		return new StringBuilder(String.valueOf(strDate.toString())).append(" ").append(strTime.toString()).toString();
	}


	public static String getFormattedDateTime(Date date) {

		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		return formatter.format(date);
	}


	/**
	 * Returns 0 when parsing fails, which is also the value for the epoch instant itself.
	 */
	public static long getMillisFromDate(String date) {

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

		Date ptime = null;
		try {
			ptime = formatter.parse(date);

		}catch (Exception e) {
			return 0;
		}

		Calendar c = Calendar.getInstance();
		c.setTime(ptime);

		Date currTime = c.getTime();
		
		return currTime.getTime();
	}


	public static long getMillisFromDate2(String date) {

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd@HH:mm:ss:SSS");

		Date ptime = null;
		try {
			ptime = formatter.parse(date);

		}catch (Exception e) {
			return 0;
		}

		Calendar c = Calendar.getInstance();
		c.setTime(ptime);

		Date currTime = c.getTime();
		
		return currTime.getTime();
	}

	public static String getNowSessionKey()
	{
		long now1 = System.currentTimeMillis();
		System.out.println(String.valueOf(now1));
		
		System.out.println(new Date(System.currentTimeMillis()));		
		return "";
	}
	
	public static String getSystemDate() {

		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		return formatter.format(new Date());
	}


	/**
	 * Takes m as 1 to 12. Every other value, including 0 or 13, falls to the default of 30.
	 * Gregorian leap rule: 2000 gives 29 and 1900 gives 28.
	 */
	public static int lastDay(int y, int m) {

		int ld = 0;

		switch(m) {
			case 1:   case 3:   case 5:   case 7:
			case 8:   case 10:  case 12:
				ld = 31;
				break;
			case 2:
				if(y % 4 == 0 && (y % 100 != 0 || y % 400 == 0)) ld = 29;
				else ld = 28;
				break;
			default:
				ld = 30;
		}

		return ld;
	}


	/**
	 * Picks digits at fixed positions, so "2024-01-05 14:05:07" becomes "20240105140507" whatever
	 * the separators are. Null or short input returns "".
	 */
	public static String strDataFormat(String src) {

		String dest = "";

		if (src != null) {
		
			if (src.length() > 13) {
				dest =	src.substring(0, 4);  //년
				dest = dest + src.substring(5, 7); //월
				dest = dest + src.substring(8,10); //일
				dest = dest + src.substring(11, 13); //시
				dest = dest + src.substring(14, 16); //분
				dest = dest + src.substring(17, 19); //초
			
			}
		}
		
		return dest;
		
	}

	
	/**
	 * Inverse layout of strDataFormat with "@" and a trailing "Z": "20240105140507" becomes
	 * "2024-01-05@14:05:07Z", without milliseconds.
	 */
	public static String stringToXmlDate(String src)
	{
		String dest = "";
		
		if (src != null) {
		
			if (src.length() > 13) {
				dest =	src.substring(0, 4) + "-"; //년-
				dest = dest + src.substring(4, 6) + "-"; //월
				dest = dest + src.substring(6,8) + "@"; //일
				dest = dest + src.substring(8, 10) + ":"; //시
				dest = dest + src.substring(10, 12) + ":"; //분:
				dest = dest + src.substring(12, 14) + "Z"; //초Z
			}
		}
		
		return dest;
	}
	
	/**
	 * The current time in the layout that getMillisFromDate2 reads.
	 */
	public static String xmlDateFormat() {

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd@HH:mm:ss:SSS");
		return formatter.format(new Date());
	}
}
