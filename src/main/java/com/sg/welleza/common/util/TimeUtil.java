/*
 * Formats timestamps as strings and measures elapsed wall-clock time. The static getTime overloads
 * all end in SimpleDateFormat formatting, with yyyyMMddHHmmss as the default pattern. An instance
 * notes its start time when built; check prints the lap since the previous check or since start,
 * and stop prints the total since start and moves the lap mark.
 */
package com.sg.welleza.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtil {
	protected long   startTime;
	protected long   stopTime;
	protected long   midTime;
	
	public TimeUtil(){
		start();
	}
	
	public static String getTime(){
		return getTime("yyyyMMddHHmmss");
	}
	
	public static String getTime(String format){
		return getTime(new Date(),format);
	}
	
	// Reformats a "yyyyMMddHHmmss" string; returns null if the input is not 14 characters long
	public static String getTime(String lunarTime,String format){
		String time=null;
		if(lunarTime.length()==14){
			int yyyy=Integer.parseInt(lunarTime.substring(0,4));
			int MM=Integer.parseInt(lunarTime.substring(4,6));
			// Calendar months are zero-based, so "03" (March) becomes 2.
			MM=MM-1;
			int dd=Integer.parseInt(lunarTime.substring(6,8));
			int HH=Integer.parseInt(lunarTime.substring(8,10));
			int mm=Integer.parseInt(lunarTime.substring(10,12));
			int ss=Integer.parseInt(lunarTime.substring(12));
			Calendar calendar=Calendar.getInstance();
			calendar.set(yyyy,MM,dd,HH,mm,ss);
			time=new SimpleDateFormat(format).format(calendar.getTime());
		}
		return time;
	}
	
	public static String getTime(Date date){
		return getTime(date,"yyyyMMddHHmmss");
	}
	
	public static String getTime(Date date,String format){
		return new SimpleDateFormat(format).format(date);
	}
	
	public void check(){
		stopTime = System.currentTimeMillis();
		// Zero means no lap has been taken yet, so the first lap is measured from startTime.
		if(midTime == 0) {
			midTime = startTime;
		}
		print(midTime, stopTime, "   Elapsed Time");
		
		// The next check measures its lap from this point.
		midTime = stopTime;
	}
	
	protected void print(long stime, long etime, String title){
		long totalTime  = etime - stime;
		// For example, 3,725,042 ms gives 1 hour, then 2 min from the remaining 125,042, then 5
		// sec and 42 msec.
		long hour   	= totalTime / (3600 * 1000);
		totalTime   	= totalTime % (3600 * 1000);
		long min    	= totalTime / (60   * 1000);
		totalTime   	= totalTime % (60   * 1000);
		long sec    	= totalTime / (1    * 1000);
		totalTime   	= totalTime % (1    * 1000);
		long msec   	= totalTime % (1    * 1000);
		
		StringBuffer buff = new StringBuffer();
		buff.append(title);
		buff.append("  :  ");
		buff.append(hour).append("hour ");
		buff.append(min) .append("min ");
		buff.append(sec) .append("sec ");
		buff.append(msec).append("msec ");
		
		System.out.println(buff.toString());
	}
	
	public void start(){
		// midTime is not cleared, so after earlier checks the next lap still counts from the last
		// mark.
		startTime = System.currentTimeMillis();
	}
	
	public void stop(){
		stopTime = System.currentTimeMillis();

		// A later check measures from this stop rather than from the last lap.
		midTime  = stopTime;
		print(startTime, stopTime, "Total Elapsed Time");
		System.out.println(">>>>>>>>>>>  TimeUtil Finished !  >>>>>>>>>>>>>>>");
	}
	
	public void stop(String proc){
		stopTime = System.currentTimeMillis();
		
		midTime  = stopTime;
		print(startTime, stopTime, proc);
	}
}
