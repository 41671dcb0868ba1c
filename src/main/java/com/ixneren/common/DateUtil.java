package com.ixneren.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	/**
	 * Parses a "yyyy-MM-dd" date in the default time zone. Returns null when it can't be parsed.
	 */
	public static Date parseDate(String date, Locale locale) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd", locale).parse(date);
		} catch (ParseException e) {
			return null;
		}
	}
}
