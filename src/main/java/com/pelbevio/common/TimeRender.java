/*
 * Formats the current time, parses and shifts date strings, and turns a yyyy-MM-dd HH:mm:ss
 * timestamp into a relative label. Parsing falls back to the current time, so relative labels
 * treat unparseable input as just now.
 */
package com.pelbevio.common;

import android.content.Context;

import com.pelbevio.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimeRender {
	/**
	 * Shared by both getDate overloads and replaced on every call.
	 */
	private static SimpleDateFormat formatBuilder;
	
	/** 
	 * 获取日期函数 
	 * @param format
	 */  
	public static String getDate(String format) { 
		formatBuilder = new SimpleDateFormat(format);
	    return formatBuilder.format(new Date()); 
	} 
	
	/** 
	 * 获取日期函数，格式为 yyyy-MM-dd HH:mm:ss
	 */  
	public static String getDate() { 
		// Second resolution; FLFile builds message ids from this string.
		formatBuilder = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    return formatBuilder.format(new Date()); 
	} 
	
	/**
	 * 字符串转为日期
	 * @param str
	 * @param formatStr
	 * @return
	 */
	
	public static Date stringToDate(String str,String formatStr){  
	    SimpleDateFormat curFormater = new SimpleDateFormat(formatStr);  
	    Date dateObj = new Date();  
	    try {  
	    	// On a parse failure the current time is returned instead of null.
	    	dateObj = curFormater.parse(str);  
	    } catch (ParseException e) {  
	        e.printStackTrace();  
	    }  
	    return dateObj;
	}
	
	/** 
	 * 字符串增加天数
	 * @param formatStr
	 * @param str
	 * @return
	 */  
	public static String dayPlus(String str,String formatStr,int plus) {
		SimpleDateFormat curFormater = new SimpleDateFormat(formatStr);   
		Date date = stringToDate(str,formatStr); 
		Calendar calendar = new GregorianCalendar(); 
		calendar.setTime(date); 
		// Calendar carries over month and year ends, so adding 1 to the last day of a month gives
		// the first day of the next.
		calendar.add(Calendar.DATE, plus);//把日期增加 plus 天.正数往后推,负数往前移动 
		date=calendar.getTime(); //这个时间就是日期增加 plus 天的结果 
		return curFormater.format(date);  
	} 
	
	/**
	 * 计算时间差
	 * @param context
	 * @param datetime
	 * @return
	 */
	public static String hourDiff(Context context,String datetime){
		Date nowTime = new Date();
		Date upTime=stringToDate(datetime,"yyyy-MM-dd HH:mm:ss");
		String timeString = datetime;
		// Differences under one minute, including future times, give the just label. Under one
		// hour they give whole minutes by integer division, so 150 seconds shows 2. Otherwise the
		// input string is returned unchanged.
		if(nowTime.getTime() - upTime.getTime()<60*1000){
	    	timeString=context.getString(R.string.just);
	    }else if(nowTime.getTime() - upTime.getTime()<60*60*1000){
	    	timeString= String.format(context.getString(R.string.minitus_left,(nowTime.getTime() - upTime.getTime())/(60*1000)));
	    	
	    }else {
	    	timeString=datetime;
	    }
		return timeString;
	}
	
	/**
	 * 计算时间差
	 * @param context
	 * @param datetime
	 * @return
	 */
	public static String secondDiff(Context context,String datetime){
		// Same thresholds and output as hourDiff.
		Date nowTime = new Date();
		Date upTime=stringToDate(datetime,"yyyy-MM-dd HH:mm:ss");
		String timeString = datetime;
		if(nowTime.getTime() - upTime.getTime()<60*1000){
	    	timeString=context.getString(R.string.just);
	    }else if(nowTime.getTime() - upTime.getTime()<60*60*1000){
	    	timeString=String.format(context.getString(R.string.minitus_left,(nowTime.getTime() - upTime.getTime())/(60*1000)));
	    }else {
	    	timeString=datetime;
	    }
		return timeString;
	}
}
