package com.lantara.android.shared.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.lantara.android.shared.R;
import com.stripe.android.time.Clock;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 *
 *  All date/time utility functions.
 *
 */
public class DateTimeUtils {
	/**
	 * Gets the total time spent on a ride from the pickup and drop off time.
	 * @param context Activity context.
	 * @param pickupTime Time in milliseconds of Ride time
	 * @param completedTime Time in milliseconds of Ride completion.
	 * @return Total time spent on a ride as a string (ex: 20 mins).
	 */
	public static String calculateTime(Context context, long pickupTime, long completedTime) {
		return calculateTime(context, pickupTime, completedTime, false);
	}

	/**
	 * Converts a date to a date object with the local timezone offset applied.
	 * @param date UTC date to convert.
	 * @return Date with the local timezone offset applied.
	 */
	public static Date convertDate(Date date) {
		TimeZone tz = java.util.TimeZone.getDefault();
		// The offset is taken at the given instant, so daylight saving applies; e.g. an offset of
		// -18,000,000 ms moves the time back five hours.
		int offset = tz.getOffset(date.getTime());
		return convertDate(date, offset);
	}

	/**
	 * Get the timezone name for the local user.
	 * @param date UTC date to get the timezone name.
	 * @return Timezone name (ex: EST).
	 */
	public static String getTimeZone(Date date) {
		TimeZone tz = java.util.TimeZone.getDefault();
		// Picks the daylight or standard short name by whether the date falls in daylight time.
		return tz.getDisplayName(tz.inDaylightTime(date), TimeZone.SHORT);
	}

	/**
	 * Normalizes a 2 or 4 digit year into a 4 digit year value. (ex: 2015 or 15 will both result in
	 * 2015.
	 * @param year 2 or 4 digit year value to normalize.
	 * @return Normalized 4 digit year.
	 */
	public static Integer normalizeYear(int year) {
		// If two digits > assume a year in the current century
		if (year < 100 && year >= 0) {
			// Drops the last two digits of the current year to get the century, then pads the
			// input to two digits: prefix "20" and year 7 give 2007. Values outside 0-99 pass
			// through unchanged.
			String stringYear = String.valueOf(Clock.getCalendarInstance().get(Calendar.YEAR));
			String prefix = stringYear.substring(0, stringYear.length() - 2);
			year = Integer.parseInt(String.format(Locale.US, "%s%02d", prefix, year));
		}
		return year;
	}

	public static String calculateTime(Context context, long pickupTime, long completedTime,
		boolean hourOnly) {
		long milliseconds = completedTime - pickupTime;
		long hours = TimeUnit.MILLISECONDS.toHours(milliseconds);
		// Minutes left after whole hours are removed: 5,400,000 ms gives 1 hour and 30 minutes.
		long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds) - TimeUnit.HOURS
			.toMinutes(hours);
		String minutesString = context.getResources().getQuantityString(R.plurals.minutes_abbrv,
			(int)minutes, (int)minutes);
		// Under an hour only minutes are shown; hourOnly drops the minutes part when there are
		// hours.
		if (hours > 0) {
			String hoursString = context.getResources()
				.getQuantityString(R.plurals.hours_abbrv, (int)hours, (int)hours);
			if (hourOnly) {
				return hoursString;
			} else {
				return hoursString + " " + minutesString;
			}
		} else {
			return minutesString;
		}
	}

	public static Date convertDate(Date date, int offset) {
		return new Date(date.getTime() + offset);
	}

	public static String formatDate(Context context, Date date) {
		return DateUtils.formatDateTime(context, date.getTime(),
			DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_NO_YEAR |
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY |
				DateUtils.FORMAT_NUMERIC_DATE);
	}

	public static String formatShortDate(Context context, Date date) {
		return DateUtils.formatDateTime(context, date.getTime(),
			DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
	}

	public static String formatTime(Context context, Date date) {
		return android.text.format.DateFormat.getTimeFormat(context).format(date);
	}

	public static int minutesToMilliseconds(int minutes) {
		// The int result holds at most 35,791 minutes; larger values wrap after the cast.
		return (int)(TimeUnit.MILLISECONDS.convert(minutes, TimeUnit.MINUTES));
	}

	public static int secondsToMilliseconds(int seconds) {
		// The int result holds at most 2,147,483 seconds; larger values wrap after the cast.
		return (int)(TimeUnit.MILLISECONDS.convert(seconds, TimeUnit.SECONDS));
	}
}
