/*
 * Static helpers that format, parse, shift and compare date-time strings built from
 * SimpleDateFormat patterns, mostly the 14-digit year-to-second form in DEFAULT_FORMAT. The
 * getNow* and getYesterdayDate methods fix the Asia/Seoul zone, while every parse and the
 * remaining formatters use the device's default zone, so digits produced for Seoul are read back
 * as local wall-clock fields. Each call builds its own formatter, so no state is shared between
 * calls. Most failures are caught and become null, 0, false or an empty string; only isDateAfter
 * and isTimeAfter rethrow.
 */
package com.tms.sdk.common.util;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil{
    public static final String DATE_FORMAT = "yyyyMMdd";
    /**
     * kk is the 1–24 hour field, so the midnight hour prints as 24 rather than 00; getNowTime and
     * diffOfTime remap that leading pair.
     */
    public static final String TIME_FORMAT = "kkmmss";

    @SuppressLint("SimpleDateFormat")
	public static String convertDate(String date_str, String fromFormatStr, String toFormatStr){

        // Both formatters use the default zone, so fields are reparsed and reprinted without a
        // zone shift; input the source pattern cannot parse yields null. Example: "093000" from
        // "kkmmss" to "kk:mm" gives "09:30".
        SimpleDateFormat fromFormat = new SimpleDateFormat(fromFormatStr);
        SimpleDateFormat toFormat = new SimpleDateFormat(toFormatStr);
        String toReturnDate=null;
        try {
            toReturnDate=  toFormat.format(fromFormat.parse(date_str));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return toReturnDate;
    }

    @SuppressLint("SimpleDateFormat")
	public static String convertDate(Calendar cal, String formatStr) {
        // Any failure, such as an invalid pattern or a null calendar, is caught and leaves null.
        String result = null;

        try {
            SimpleDateFormat df = new SimpleDateFormat(formatStr);
            result = df.format(cal.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @SuppressLint("SimpleDateFormat")
	public static String getNowDate() {
        SimpleDateFormat formatter = new SimpleDateFormat();
        formatter.applyPattern("yyyyMMddkkmmss");
        // Fixing the zone makes the digits the same on every device; the midnight hour appears as
        // 24 because of kk.
        formatter.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        Date date = new Date();
        long current_date = date.getTime();
        return formatter.format(current_date);
    }

    @SuppressLint("SimpleDateFormat")
    public static String getNowDate(Long long_date) {
    	SimpleDateFormat formatter = new SimpleDateFormat();
    	formatter.applyPattern("yyyyMMddkkmmss");
    	formatter.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
    	// Same 14-digit Seoul form as getNowDate(), but for the given epoch milliseconds instead
    	// of the current instant.
    	Date date = new Date(long_date);
    	
    	return formatter.format(date);
    }

    
    @SuppressLint("SimpleDateFormat")
	public static String getNowDateMo() {
        SimpleDateFormat formatter = new SimpleDateFormat();
        formatter.applyPattern("yyyyMMdd");
        formatter.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        Date date = new Date();
        long current_date = date.getTime();
        return formatter.format(current_date);
    }

    @SuppressLint("SimpleDateFormat")
	public static String getNowTime() {
        SimpleDateFormat formatter = new SimpleDateFormat();
        formatter.applyPattern("kkmmss");
        formatter.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        Date date = new Date();
        long current_date = date.getTime();

        String returnTime = formatter.format(current_date);

        // Example: at half past midnight kk prints "243000", which becomes "003000".
        return getTimeChange(returnTime,"24","00");
    }

    private static String getTimeChange(String str, String prev, String current) {

        // Replaces prev only when str starts with it; a match further in, or none, returns str
        // unchanged. Example: ("241530", "24", "00") gives "001530", while "152400" stays as is.
        int index = str.indexOf(prev);

        if(index != -1 && index == 0){
            String changeTime = current+str.substring(prev.length(),str.length());
            return changeTime;
        }

        return str;
    }

    @SuppressLint("SimpleDateFormat")
	public static String getYesterdayDate() {
        SimpleDateFormat formatter = new SimpleDateFormat();
        formatter.applyPattern("yyyyMMdd");
        formatter.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        Date date = new Date();
        //1000 * 60 * 60 * 24 1days
        long current_date = date.getTime() + (1000 * 60 * 60 * 24 * -1);

        return formatter.format(current_date);
    }

    @SuppressLint("SimpleDateFormat")
	public static Boolean getCompareDate(String startTime, String endTime) {
        // One default-zone formatter parses all three values, so now, start and end are compared
        // on the same footing even though the digits come from Seoul; startTime and endTime must
        // be six-digit kkmmss values.
        DateFormat formatter = new SimpleDateFormat(DEFAULT_FORMAT);
        try {
            Date now = formatter.parse(getNowDate());
            Date start = formatter.parse(getNowDateMo() + startTime);
            Date end = formatter.parse(getNowDateMo() + endTime);

            // The window is open at the start and closed at the end. Example: "090000" to "180000"
            // at noon gives true. An end earlier than the start never matches, since being after
            // the start then implies being after the end.
            boolean isAfterStart = now.after(start);
            boolean isAfterEnd = now.after(end);

            // 현재 시각이 오늘의 시작 시각 이후이고 종료 시각 이전인지 확인
            if (isAfterStart && !isAfterEnd) {
                return true;
            }
            return false;
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
    }

    @SuppressLint("SimpleDateFormat")
	public static boolean isDateAfter(String startDate, String endDate) throws Exception {
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
        SimpleDateFormat endformatter = new SimpleDateFormat(DATE_FORMAT);

        boolean isTrue = false;
        try {
            // Only the date parts count: equal dates give false, and any parse failure is rethrown
            // wrapped in a plain Exception.
            Date start = formatter.parse(startDate);
            Date end = endformatter.parse(endDate);

            isTrue = end.after(start);
        } catch (Exception e) {
            throw new Exception("error " + e);
        }

        if (isTrue) {
            return true;
        } else {
            return false;
        }
    }

    @SuppressLint("SimpleDateFormat")
	public static boolean isTimeAfter(String startDate, String endDate) throws Exception {
        SimpleDateFormat formatter = new SimpleDateFormat(DEFAULT_FORMAT);
        SimpleDateFormat endformatter = new SimpleDateFormat(DEFAULT_FORMAT);

        boolean isTrue = false;
        try {
            // Same test as isDateAfter but on full 14-digit values, so both arguments need date
            // and time.
            Date start = formatter.parse(startDate);
            Date end = endformatter.parse(endDate);

            isTrue = end.after(start);
        } catch (Exception e) {
            throw new Exception("error " + e);
        }

        if (isTrue) {
            return true;
        } else {
            return false;
        }
    }

    @SuppressLint("SimpleDateFormat")
	public static long diffOfDate(String begin, String end) {

        long diff = 0;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
            Date beginDate = formatter.parse(begin);
            Date endDate = formatter.parse(end);


            // Whole days, truncated toward zero; an end before begin gives a negative count, and a
            // parse failure leaves 0, indistinguishable from equal dates.
            diff = (endDate.getTime() - beginDate.getTime()) / (24 * 60 * 60 * 1000);

        } catch (Exception e) {
            e.printStackTrace();
        }


        return diff;
    }

    @SuppressLint("SimpleDateFormat")
	public static long diffOfTime(String begin, String end, String dateStr) {
        long diff = 0;

        try {
            SimpleDateFormat formatter = new SimpleDateFormat(DEFAULT_FORMAT);

            // Both times go onto the yyyyMMdd prefix dateStr after a leading "00" hour is
            // rewritten as "24" for the kk pattern.
            Date beginTime = formatter.parse(dateStr + getTimeChange(begin, "00", "24"));
            Date endTime = formatter.parse(dateStr + getTimeChange(end, "00", "24"));

            diff = (endTime.getTime() - beginTime.getTime());

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Result is in seconds; any failure gives 0. Example: begin "090000", end "093030" gives
        // 1830.
        return diff / (1000);
    }

    /**
     * 날짜를 넣으면 해당 날짜로부터 하루 더 한 날짜를 반환하는 메소드
     */
    @SuppressLint("SimpleDateFormat")
	public static String getAfterOnMonth(String dateStr){

        Date date= null;
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);

        try {
            date = sdf.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        calendar.setTime(date); // add 이전에 기준 날짜로 설정을 해놔야 함.
        calendar.add(Calendar.DATE, 1); //하루 더하기


        // Calendar.add carries over month and year ends before the result is printed back as
        // yyyyMMdd.
        return sdf.format(calendar.getTime());
    }

    @SuppressLint("SimpleDateFormat") 
    public static String getMillisecondsToDate (long millisecond){ 
    	// long milisecond -> string date 변환 메서드
        SimpleDateFormat simpDate = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        // hh is the 12-hour field with no am/pm marker, and the instant is shown in the default
        // zone.
        return simpDate.format(new Date(millisecond)); 
    } 
    
    @SuppressLint("SimpleDateFormat") 
    public static String getTomorrowDate(String dateStr){ 
    	// string date -> +1일 date 변환 메서드
        
 		DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd"); 
 		Date format = null;		
		try {
			format = dateFormat.parse(dateStr);
		} catch (ParseException e) {

			e.printStackTrace();
		}
   	 
		// Adds a fixed 86,400,000 ms to midnight of the parsed day in the default zone.
		String tommorow_month = dateFormat.format(format.getTime() + 86400000);
		  
    return tommorow_month; 
    } 


    @SuppressLint("SimpleDateFormat")
	public static long changeDateToMilliSecond(String dateStr) { // string -> long 변환 메서드
        long millisecond = 0;
        // Anything but a 14-character string returns 0 without parsing, as does a failed parse.
        if(dateStr == null || dateStr.trim().equals("") || dateStr.length() != 14)
        	return millisecond;
    	String formatStr = "yyyyMMddkkmmss";
        SimpleDateFormat simpleDate = new SimpleDateFormat(formatStr); 
               
        try {
			// Parsed in the default zone, so the epoch value depends on the device's zone.
			millisecond = simpleDate.parse(dateStr).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
        
        return millisecond;
    }
    
    public static String convertChatDate(String date_str){

        try {
            // Compares the yyyyMMdd prefix of date_str with today's Seoul date; input shorter than
            // eight characters returns an empty string.
            String today = DateUtil.getNowDate().substring(0,8);
            String chatDay = date_str.substring(0,8);
            if(chatDay.equals(today)){
                // Same day shows an am/pm marker and 12-hour time; other days show year, month and
                // day with Korean labels.
                return DateUtil.convertDate(date_str,"yyyyMMddkkmmss","aa hh:mm");
            }else {
                return DateUtil.convertDate(date_str,"yyyyMMddkkmmss","yyyy년 MM월 dd일");
            }
        }catch (StringIndexOutOfBoundsException e){
            return "";
        }

    }
    
    /**
     * A compile-time constant, so the methods above can use it although it is declared last.
     */
    public static final String DEFAULT_FORMAT = DATE_FORMAT + TIME_FORMAT;
}
