package com.dorlero.farfaria.support;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
	private static final f.b.a.a0.b_2 parser = f.b.a.a0.h.d();
	private static final f.b.a.a0.b_2 formatter = f.b.a.a0.h.c();

	public static f.b.a.b_2 parseDate(String date) {
		return parser.a(date);
	}

	public static String formatDate(f.b.a.b_2 date) {
		return formatter.a(date);
	}

	public static String formatCalendar(Calendar date) {
		if (date == null) {
			return null;
		}

		return String.format("%04d-%02d-%02d", date.get(Calendar.YEAR), date.get(Calendar.MONTH)+1, date.get(Calendar.DAY_OF_MONTH));
	}

	public static int timezoneOffsetSeconds() {
		return TimeZone.getDefault().getOffset((new Date()).getTime()) / 1000;
	}

	public static long millisBetween(f.b.a.b_2 start, f.b.a.b_2 end) {
		return (new f.b.a.g(start, end)).c();
	}
}
