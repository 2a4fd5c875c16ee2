/*
 * Turns a Date into a short relative label for display. It checks the elapsed time first, then
 * calendar days, then the year.
 */
package com.fenvoto.niurentang.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil
{
	public static final int MINUTE = (60 * 1000);
	public static final int HOUR = 60 * MINUTE;

	/**
	 * Shared static formatters; formatDate(Date) also passes this one as the fallback, so dates
	 * from other years get the same month-day form.
	 */
	public static SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm");
	public static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");//时间
	
	public static String formatDate(Date date)
	{
		// A null date yields an empty string; the two-argument overload has no null check.
		return date == null ? "" : formatDate(date, format);
	}

	public static String formatDate(Date date, SimpleDateFormat myFormat)
	{
		Date now = new Date();
		// A date in the future gives a negative diff, which falls into the first branch below.
		long diff = now.getTime() - date.getTime();

		if (diff < MINUTE)
		{
			return "刚刚";
		} else if (diff < HOUR)
		{
			// Integer division truncates: 150000 ms gives 150000 / 60000 = 2, so "2分钟前".
			return (diff / MINUTE) + "分钟前";
		} else if (isSameDay(now, date)){
			return timeFormat.format(date);
		} else if (isSameDay(new Date(now.getTime() - 24L * HOUR), date)){
			return "昨天  " + timeFormat.format(date);
		} else if (now.getYear() == date.getYear())
		{
			return format.format(date);
		} else
		{
			// Only reached when the year differs, so myFormat is used just for dates from another
			// year.
			return myFormat.format(date);
		}
	}

	// 年、月、日都相同才算同一天
	private static boolean isSameDay(Date a, Date b)
	{
		// Uses Date's deprecated getters, which read fields in the default time zone.
		return a.getYear() == b.getYear() && a.getMonth() == b.getMonth() && a.getDate() == b.getDate();
	}
}
