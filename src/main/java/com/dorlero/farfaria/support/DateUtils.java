/*
 * Static helpers that parse and print ISO-8601 timestamps with Joda-Time, format a Calendar as a
 * year-month-day string, and measure the span between two instants.
 */
package com.dorlero.farfaria.support;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class DateUtils {
	private static final DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser();
	private static final DateTimeFormatter formatter = ISODateTimeFormat.dateTime();

	/**
	 * Returns null for null or unparsable input.
	 */
	public static DateTime parseDate(String date) {
		if (date == null) {
			return null;
		}
		try {
			return parser.parseDateTime(date);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static String formatDate(DateTime date) {
		return formatter.print(date);
	}

	public static String formatCalendar(Calendar date) {
		if (date == null) {
			return null;
		}

		// Calendar months are zero-based, hence the +1, so month 0 prints as "01". The year is
		// padded to four digits and the day to two.
		return String.format("%04d-%02d-%02d", date.get(Calendar.YEAR), date.get(Calendar.MONTH)+1, date.get(Calendar.DAY_OF_MONTH));
	}

	public static int timezoneOffsetSeconds() {
		// Uses the default zone's offset at the current instant, so daylight saving is included.
		// An offset of -18000000 ms returns -18000.
		return TimeZone.getDefault().getOffset((new Date()).getTime()) / 1000;
	}

	public static long millisBetween(DateTime start, DateTime end) {
		return (new Duration(start, end)).getMillis();
	}

	public static long daysBetween(DateTime start, DateTime end) {
		return Days.daysBetween(start, end).getDays();
	}
}
