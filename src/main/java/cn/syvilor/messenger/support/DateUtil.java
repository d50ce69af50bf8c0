/*
 * Formats dates with a new SimpleDateFormat on every call, in the default locale, so no formatter
 * is shared between threads. format and getTimestamp use the stored pattern; the other methods
 * give display forms.
 */
package cn.syvilor.messenger.support;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts. format gives the stored form, which ChatDatabase parses back with the same pattern.
 */
public final class DateUtil {
	/** The pattern of the chat table's time column. */
	public static final String STORE_PATTERN = "yyyy-M-dd HH:mm:ss";

	public static String format(Date date) {
		// The stored pattern pads the day but not the month, so, for example, the 5th of March at
		// 09:07:03 is written with month "3" and day "05".
		return new SimpleDateFormat(STORE_PATTERN, Locale.getDefault()).format(date);
	}

	/** The prefix of a log line. */
	public static String getTimestamp() {
		return "[" + format(new Date()) + "] ";
	}

	/** Hours and minutes for today, else month and day. */
	public static String formatTime(Date date) {
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		// A date counts as today only when both the year and the day of the year match. The same
		// day one year earlier fails the year test and is shown as month-day.
		boolean today = now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
				&& now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
		return new SimpleDateFormat(today ? "HH:mm" : "MM-dd", Locale.getDefault()).format(date);
	}

	public static String formatShortTime(Date date) {
		return new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(date);
	}

	public static String formatFullTime(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date);
	}
}
