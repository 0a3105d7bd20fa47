/*
 * Formats the current date and shifts a date given as text, both with a SimpleDateFormat pattern.
 */
package egovframework.baseframework.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Dates as text in a given pattern.
 */
public class BaseDateHelper {

	public static String getCurrentDay(String pattern) {
		// A new SimpleDateFormat on each call, since that class keeps state and these methods are
		// static.
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/**
	 * The date, read with the pattern, moved by amount in the Calendar field (Calendar.DATE,
	 * Calendar.SECOND, ...).
	 */
	public static String getAddDate(String date, String pattern, int amount, int calendarField) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		Calendar calendar = Calendar.getInstance();
		// Throws ParseException when the text does not fit the pattern. Calendar.add carries over,
		// so the 31st of a month plus one DATE gives the 1st of the next.
		calendar.setTime(format.parse(date));
		calendar.add(calendarField, amount);
		return format.format(calendar.getTime());
	}
}
