package ch.ipi.esv.util.time;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.Interval;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Conversion and formatting of dates for users and SQL.
 */
public class DateUtil {

	/** The date part of {@link TimeUtil#USER_FORMAT} */
	private static final String SHORT_FORMAT = StringUtils.substringBefore(TimeUtil.USER_FORMAT, " ");

	/**
	 * Joda formatters are immutable and thread-safe, so one shared instance serves all calls.
	 */
	private static final DateTimeFormatter LONG_FORMATTER = DateTimeFormat.forPattern(TimeUtil.USER_FORMAT);

	// Hide constructor
	private DateUtil() {
	}

	/**
	 * Parses a date in the format of {@link java.sql.Date#toString()} (yyyy-mm-dd).
	 * @param dateString the date string
	 * @return the SQL date
	 * @throws IllegalArgumentException if the string is not in that format
	 */
	@Nonnull
	public static java.sql.Date toSQLDate(String dateString) {
		// Accepts only yyyy-[m]m-[d]d; any other text throws IllegalArgumentException.
		return java.sql.Date.valueOf(dateString);
	}

	/**
	 * Formats the date only, without the time, in the user format.
	 * @param date
	 * @return dd.MM.yyyy
	 */
	@Nonnull
	public static String toShortFormat(Date date) {
		// A new SimpleDateFormat for every call, because its instances are not thread-safe.
		return new SimpleDateFormat(SHORT_FORMAT).format(date);
	}

	/**
	 * Formats start and end of the interval in the user format.
	 * @param interval
	 * @return dd.MM.yyyy HH:mm:ss - dd.MM.yyyy HH:mm:ss
	 */
	@Nonnull
	public static String toLongFormat(Interval interval) {
		// Both ends use the same pattern, joined by " - ".
		return LONG_FORMATTER.print(interval.getStart()) + " - " + LONG_FORMATTER.print(interval.getEnd());
	}
}
