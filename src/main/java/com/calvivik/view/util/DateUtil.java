package com.calvivik.view.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Short display form of a message time: the time of day for today, month and day within this
 * year, else the full date.
 */
public class DateUtil {

	/** time is "yyyy-MM-dd HH:mm[:ss]" or milliseconds; text that is neither comes back as is. */
	public static String dateFormat(String time) {
		if (time == null || time.trim().length() == 0) {
			return "";
		}
		Date date;
		try {
			if (time.matches("\\d+")) {
				date = new Date(Long.parseLong(time));
			} else {
				String pattern = time.length() > 16 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm";
				date = new SimpleDateFormat(pattern, Locale.getDefault()).parse(time);
			}
		} catch (Exception e) {
			return time;
		}
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		Calendar now = Calendar.getInstance();
		String pattern;
		if (then.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
			pattern = "yyyy-MM-dd";
		} else if (then.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
			pattern = "MM-dd";
		} else {
			pattern = "HH:mm";
		}
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}
}
