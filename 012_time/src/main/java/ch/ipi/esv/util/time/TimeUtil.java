package ch.ipi.esv.util.time;

import ch.ipi.esv.util.bo.base.jpa.Changeable;
import ch.ipi.esv.util.bo.base.jpa.Createable;
import ch.ipi.esv.util.bo.base.jpa.Historized;
import ch.ipi.esv.util.bo.base.jpa.Limited;
import ch.ipi.esv.util.bo.base.jpa.Replaceable;
import ch.ipi.esv.util.time.type.TimeRelationType;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.joda.time.Interval;
import org.joda.time.MutableDateTime;
import org.joda.time.ReadableInstant;
import org.joda.time.ReadableInterval;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * Helpers for timestamps, intervals, durations and their formatting.
 */
public class TimeUtil {

//////////////////////////////////////////// class fields

	/** Local timezone */
	public static final DateTimeZone IPI_TIMEZONE = DateTimeZone.forID("Europe/Zurich");

	// Formats
	public static final String DATE_FORMAT = "yyyy-MM-dd";
	/**
	 * This checks the shape only, so an impossible date like 9999-99-99 still matches.
	 */
	public static final Pattern DATE_PATTERN = Pattern.compile("\\d{4,4}\\-\\d{2,2}\\-\\d{2,2}");
	public static final String TIME_FORMAT = "HH:mm:ss";
	public static final String TIME_WITH_MILLISECONDS_FORMAT = TIME_FORMAT + ".SSS";

	public static final String TIMESTAMP_FORMAT = DATE_FORMAT + " " + TIME_WITH_MILLISECONDS_FORMAT;
	public static final String TIMESTAMP_WITHOUT_MILLISECONDS_FORMAT = DATE_FORMAT + " " + TIME_FORMAT;
	/**
	 * This matches what TIMESTAMP_FORMAT prints, with exactly three millisecond digits.
	 */
	public static final Pattern TIMESTAMP_PATTERN = Pattern.compile(DATE_PATTERN.pattern() + " \\d{2,2}:\\d{2,2}:\\d{2,2}\\.\\d{3,3}");

	public static final String USER_FORMAT = "dd.MM.yyyy HH:mm:ss";

	public static final String MIN_YEAR_STRING = "1900";
	public static final String MAX_YEAR_STRING = "9999";

	/** First useable date */
	public static final String MIN_TIMESTAMP_STRING = MIN_YEAR_STRING + "-01-01" + " 00:00:00.000";
	/**
	 * Timestamp.valueOf reads the string in the JVM default time zone, so the millisecond value
	 * depends on that zone.
	 */
	public static final Timestamp MIN_TIMESTAMP = Timestamp.valueOf(MIN_TIMESTAMP_STRING);

	/** Last useable date */
	public static final String MAX_TIMESTAMP_STRING = MAX_YEAR_STRING + "-12-31" + " 23:59:59.999";
	/**
	 * endsInInfinity compares against these exact milliseconds, so the end must be built in the
	 * same zone.
	 */
	public static final Timestamp MAX_TIMESTAMP = Timestamp.valueOf(MAX_TIMESTAMP_STRING);

	public static final String NOW = "now";
	public static final String YESTERDAY = "yesterday";
	public static final String TODAY = "today";
	public static final String TOMORROW = "tomorrow";
	/**
	 * 1000 * 60 * 5 = 300000 ms, which is five minutes.
	 */
	public static final int TIME_DEVIATION_TOLERANCE = 1000 * 60 * 5;

	public static final int NANOSECONDS_PER_MILLISECOND = 1000 * 1000;

	/**
	 * These are the keywords toDate accepts besides formatted strings. Matching is exact and
	 * case-sensitive.
	 */
	static final String[] DATE_KEYWORDS = { NOW, YESTERDAY, TODAY, TOMORROW };

	// Hide constructor
	private TimeUtil() {
	}

	/**
	 * Returns the {@link TimeRelationType}, representing the relation
	 * between two Intervals.
	 * @param firststart
	 *            Start of first Interval
	 * @param firstend
	 *            End of first Interval
	 * @param secondstart
	 *            Start of second Interval
	 * @param secondend
	 *            End of second Interval
	 * @return {@link TimeRelationType}
	 */
	@Nonnull
	public static TimeRelationType getRelationType(Timestamp firststart, Timestamp firstend, Timestamp secondstart, Timestamp secondend) {
		final Interval firstvalidity = new Interval(firststart.getTime(), firstend.getTime());
		final Interval secondvalidity = new Interval(secondstart.getTime(), secondend.getTime());

		// Both intervals must have non-zero length. The Interval constructor already rejects an
		// end before its start.
		checkInterval(firstvalidity);
		checkInterval(secondvalidity);

		// Branches are tested in order, and later ones rely on earlier ones having excluded cases.
		// A later start with the same end is reported as OVERLAPS_START. FINISHES covers only an
		// earlier start with the same end.
		if (firstvalidity.equals(secondvalidity)) {
			// A--------B
			// A--------B
			return TimeRelationType.EQUALS;
		} else if (firststart.before(secondstart) && firstend.after(secondstart) && firstend.before(secondend)) {
			// A--------B
			// C----------
			return TimeRelationType.OVERLAPS_END;
		} else if (firststart.after(secondstart) && (firstend.after(secondend) || firstend.equals(secondend)) && firststart.before(secondend)) {
			// C----------
			// A--------B
			return TimeRelationType.OVERLAPS_START;
		} else if (firststart.before(secondstart) && firstend.equals(secondend) && firstend.after(secondstart)) {
			// A----------
			// C--------D
			return TimeRelationType.FINISHES;
		} else if (firstend.equals(secondstart) && firstend.before(secondend)) {
			// A----------B
			// B----------C
			return TimeRelationType.MEETS_END;
		} else if (firststart.equals(secondend) && firststart.after(secondstart)) {
			// C----------D
			// A----------C
			return TimeRelationType.MEETS_START;
		} else if (firststart.equals(secondstart) && firstend.compareTo(secondend) != 0) {
			// A----------B
			// A--------C
			return TimeRelationType.STARTS;
		} else if ((firststart.before(secondstart) && firstend.after(secondend)) || (firststart.after(secondstart) && firstend.before(secondend))) {
			// A----------B
			// ---------C
			// -- or --
			// ---------B
			// C----------D
			return TimeRelationType.DURING;
		} else if (firststart.after(secondstart) && firstend.after(secondend)) {
			// A----------B
			// -------C
			return TimeRelationType.BEFORE;
		} else if (firststart.before(secondstart) && firstend.before(secondend) && firstend.before(secondstart)) {
			// A----B
			// ---C
			return TimeRelationType.AFTER;
		} else {
			// This should never happen!
			throw new IllegalArgumentException("could not determine interval relation");
		}
	}

	/**
	 * Returns the {@link TimeRelationType}, representing the relation
	 * between two Intervals.
	 * @param first
	 *            first Interval
	 * @param second
	 *            second Interval
	 * @return {@link TimeRelationType}
	 */
	@Nonnull
	public static TimeRelationType getRelationType(Interval first, Interval second) {
		// Only milliseconds are kept, so intervals that differ only in chronology or zone come out
		// as EQUALS.
		return getRelationType(new Timestamp(first.getStartMillis()), new Timestamp(first.getEndMillis()), new Timestamp(second.getStartMillis()), new Timestamp(second.getEndMillis()));
	}

	/**
	 * Throws an exceptions if the supplied parameters are no valid non
	 * zero-length interval.
	 * @param start
	 *            Start of the interval to validate.
	 * @param end
	 *            End of the interval to validate.
	 * @throws IllegalArgumentException
	 *             If the supplied parameters are no valid non
	 *             zero-length interval.
	 */
	public static void checkInterval(@Nullable Timestamp start, @Nullable Timestamp end) throws IllegalArgumentException {
		// Null gives IllegalArgumentException here, whereas toInterval returns null.
		if ((start == null) || (end == null)) {
			throw new IllegalArgumentException("Invalid interval: " + start + " - " + end);
		}
		checkInterval(new Interval(start.getTime(), end.getTime()));
	}

	/**
	 * Throws an exceptions if the supplied parameters are no valid non
	 * zero-length interval.
	 * @param interval
	 *            Interval to check
	 * @throws IllegalArgumentException
	 *             If the supplied parameter is no valid non zero-length
	 *             interval
	 */
	public static void checkInterval(@Nullable Interval interval) throws IllegalArgumentException {
		if (interval == null) {
			throw new IllegalArgumentException("Interval must not be null");
		}

		if (interval.toDurationMillis() == 0) {
			throw new IllegalArgumentException("Zero duration not allowed");
		}
	}

	/**
	 * Get current time as {@link Timestamp}.
	 *
	 * @return Timestamp object represents the current time value.
	 */
	@Nonnull
	public static Timestamp getCurrentTime() {
		// Going through DateTimeUtils lets tests fix or offset the clock.
		return new Timestamp(DateTimeUtils.currentTimeMillis());
	}

	/**
	 * Returns the start of the supplied object or the object itself if
	 * no interval is usefull as milliseconds.
	 * <p>The supplied object can either be things like Intervals etc...
	 * or Longs for the number of milliseconds and millisecond based
	 * Dates. An IllegalArgumentException is thrown for unknown types.</p>
	 * @param temporalObject
	 *            One of the know types or a Long for the number of
	 *            milliseconds.
	 * @return Milliseconds as long.
	 */
	public static long getMilliseconds(@Nullable Object temporalObject) {
		return getMilliseconds(temporalObject, true);
	}

	/**
	 * Returns the start or the end of the supplied object or the object
	 * itself if no interval is usefull as milliseconds.
	 * <p>The supplied object can either be things like Intervals etc...
	 * or Longs for the number of milliseconds and millisecond based
	 * Dates. An IllegalArgumentException is thrown for unknown types.</p>
	 * @param temporalObject
	 *            One of the know types or a Long for the number of
	 *            milliseconds.
	 * @param useStart
	 *            If true, the start of an interval is used, if false
	 *            the end.
	 * @return Milliseconds as long.
	 */
	public static long getMilliseconds(@Nullable Object temporalObject, boolean useStart) {
		// The first matching type wins, so order matters. Timestamp and java.sql.Date are handled
		// by the Date branch. An object implementing several interfaces is read through the
		// earliest one listed. A null value returned by a getter throws through the recursion.
		if (temporalObject == null) {
			throw new IllegalArgumentException("No temporal object given");
		}

		// Only Long counts; an Integer falls through to the exception.
		if (temporalObject instanceof Long) {
			return (Long) temporalObject;
		}

		if (temporalObject instanceof Date) {
			return ((Date) temporalObject).getTime();
		}

		if (temporalObject instanceof Calendar) {
			return ((Calendar) temporalObject).getTimeInMillis();
		}

		if (temporalObject instanceof ReadableInstant) {
			return ((ReadableInstant) temporalObject).getMillis();
		}

		if (temporalObject instanceof ReadableInterval) {
			if (useStart) {
				return ((ReadableInterval) temporalObject).getStartMillis();
			} else {
				return ((ReadableInterval) temporalObject).getEndMillis();
			}
		}

		if (temporalObject instanceof Historized) {
			if (useStart) {
				return getMilliseconds(((Historized) temporalObject).getValidFrom());
			} else {
				return getMilliseconds(((Historized) temporalObject).getValidTo());
			}
		}
		if (temporalObject instanceof Limited) {
			if (useStart) {
				return getMilliseconds(((Limited) temporalObject).getUseableFrom());
			} else {
				return getMilliseconds(((Limited) temporalObject).getUseableTo());
			}
		}
		// For these single-instant types, useStart is ignored.
		if (temporalObject instanceof Createable) {
			return getMilliseconds(((Createable) temporalObject).getCreateTime());
		}
		if (temporalObject instanceof Changeable) {
			return getMilliseconds(((Changeable) temporalObject).getChangeTime());
		}
		if (temporalObject instanceof Replaceable) {
			return getMilliseconds(((Replaceable) temporalObject).getReplaceTime());
		}
		throw new IllegalArgumentException("Unknown temporal type " + temporalObject.getClass());
	}

	/**
	 * Convenience method:
	 * Returns a period from now (as current timestamp) to infinity (as
	 * timestamp, starting with 9999 a.D.).
	 * @return Interval
	 */
	@CheckForNull
	public static Interval fromNowToInfinity() {
		return toInterval(getCurrentTime(), toTimestamp(MAX_TIMESTAMP_STRING));
	}

	/**
	 * Checks time interval end
	 * @param temporalObject
	 * @return true, if interval ends in year 9999
	 */
	public static boolean endsInInfinity(@Nullable Object temporalObject) {
		// This needs an exact match: an end one millisecond before MAX_TIMESTAMP is not infinity.
		return getMilliseconds(temporalObject, false) == MAX_TIMESTAMP.getTime();
	}

	/**
	 * Checks timestamps and creates interval.
	 * @param start interval start
	 * @param end interval end
	 * @return interval in millis, or null, if params are empty
	 * @throws IllegalArgumentException if one of the timestamps is invalid
	 */
	@CheckForNull
	public static Interval toInterval(@Nullable Timestamp start, @Nullable Timestamp end) {
		if ((start == null) || (end == null)) {
			return null;
		}
		final Interval interval = new Interval(start.getTime(), end.getTime());
		checkInterval(interval);
		return interval;
	}

	/**
	 * Checks timestamps and creates interval.
	 * @param start interval start
	 * @param end interval end
	 * @return interval in millis, or null, if params are empty
	 * @throws IllegalArgumentException if one of the timestamps is invalid
	 */
	@CheckForNull
	public static Interval toInterval(@Nullable String start, @Nullable String end) {
		if ((start == null) || (end == null)) {
			return null;
		}
		// Only TIMESTAMP_FORMAT with milliseconds is accepted here, not the keywords or the
		// shorter formats that toDate takes.
		return toInterval(toTimestamp(start), toTimestamp(end));
	}

	/**
	 * Creates duration from timestamps
	 * @param start duration start
	 * @param end duration end
	 * @return duration in millis, or null, if params are empty
	 */
	@CheckForNull
	public static Duration toDuration(@Nullable Timestamp start, @Nullable Timestamp end) {
		if ((start == null) || (end == null)) {
			return null;
		}
		// Unlike toInterval, this makes no ordering or zero-length check.
		return new Duration(new DateTime(start), new DateTime(end));
	}

	/**
	 * Creates duration from timestamps
	 * @param start duration start
	 * @param end duration end
	 * @return duration in millis, or null, if params are empty
	 * @throws IllegalArgumentException if one of the timestamps is invalid
	 */
	@CheckForNull
	public static Duration toDuration(@Nullable String start, @Nullable String end) {
		if ((start == null) || (end == null)) {
			return null;
		}
		return new Duration(new DateTime(toTimestamp(start)), new DateTime(toTimestamp(end)));
	}

	/**
	 * Creates a timestamp from a formatted string.
	 * @param timestampString
	 *            the formatted string
	 * @return a timestamp, or null, if timestampString is null
	 * @throws IllegalArgumentException
	 *             if the string can't be parsed
	 */
	@CheckForNull
	public static Timestamp toTimestamp(@Nullable String timestampString) {
		if (timestampString == null) {
			return null;
		}
		final SimpleDateFormat simpleDateFormat;
		try {
			simpleDateFormat = new SimpleDateFormat(TIMESTAMP_FORMAT);
			// Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
			// over. A new format is made per call because SimpleDateFormat is not thread-safe.
			simpleDateFormat.setLenient(false);
			// parse reads from the start and ignores trailing text after a valid timestamp.
			return new Timestamp(simpleDateFormat.parse(timestampString).getTime());
		} catch (ParseException e) {
			throw new IllegalArgumentException("Can't parse " + timestampString, e);
		}
	}

	/**
	 * Creates a Date from all available date types also the default values:
	 * now, yesterday, today and tomorrow (@see NOW, YESTERDAY, TODAY, TOMORROW)
	 * Note: if this method is used to create an date, which should be used later to compare
	 * to an Date from the DB, please make sure, that a Timestamp is created, because DATE
	 * along doesn't have the max precision
	 * @param dateString from all available date types also the default values: now, yesterday, today and tomorrow
	 * @return Date, or null, if dateString is empty or can't be parsed
	 */
	@CheckForNull
	public static Date toDate(@Nullable String dateString) {
		if (StringUtils.isEmpty(dateString)) {
			return null;
		}
		assert dateString != null;
		final Timestamp now = getCurrentTime();
		// Midnight is taken in the JVM default zone.
		final DateMidnight today = new DateMidnight(now.getTime());
		if (dateString.equals(NOW)) {
			return now;
		}
		if (dateString.equals(YESTERDAY)) {
			final DateMidnight yesterday = today.minusDays(1);
			// Keyword days return java.sql.Date, while NOW and the time formats return Timestamp.
			// format(String) relies on that difference.
			return new java.sql.Date(yesterday.getMillis());
		}
		if (dateString.equals(TODAY)) {
			return new java.sql.Date(today.getMillis());
		}
		if (dateString.equals(TOMORROW)) {
			final DateMidnight tomorrow = today.plusDays(1);
			return new java.sql.Date(tomorrow.getMillis());
		}
		// try milliseconds, printed milliseconds and simple date format
		try {
			// Longest format first: parse accepts a prefix, so trying a shorter format first would
			// drop milliseconds or the time. These parsers stay lenient.
			final SimpleDateFormat dateFormat = new SimpleDateFormat(TIMESTAMP_FORMAT);
			return new Timestamp(dateFormat.parse(dateString).getTime());
		} catch (ParseException e) {
			// try the next format
		}
		try {
			final SimpleDateFormat dateFormat = new SimpleDateFormat(TIMESTAMP_WITHOUT_MILLISECONDS_FORMAT);
			return new Timestamp(dateFormat.parse(dateString).getTime());
		} catch (ParseException e) {
			// try the next format
		}
		// try only date parsing
		try {
			final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
			return new java.sql.Date(dateFormat.parse(dateString).getTime());
		} catch (ParseException e) {
			// no known format matched
		}

		// Unparseable text gives null here, whereas toTimestamp throws.
		return null;
	}

	/**
	 * @param time
	 * @return instant interface
	 */
	@CheckForNull
	public static ReadableInstant toReadableInstant(@Nullable Date time) {
		return (time != null ? new Instant(time.getTime()) : null);
	}

	/**
	 * Timestamp with 59sec, 59min, 23 hours from the date object
	 * @param date
	 * @return maximum timestamp on this day.
	 * @throws IllegalArgumentException if maximum time could not be create, should never happen
	 */
	@CheckForNull
	public static Timestamp getMaximumTime(@Nullable Date date) {
		if (date == null) {
			return null;
		}

		// The day is taken in the JVM default zone, and the result is its last millisecond,
		// 23:59:59.999.
		MutableDateTime maximum = new MutableDateTime(date.getTime());
		maximum.setHourOfDay(maximum.hourOfDay().getMaximumValue());
		maximum.setMinuteOfHour(maximum.minuteOfHour().getMaximumValue());
		maximum.setSecondOfMinute(maximum.secondOfMinute().getMaximumValue());
		maximum.setMillisOfSecond(maximum.millisOfSecond().getMaximumValue());
		return new Timestamp(maximum.getMillis());
	}

	/**
	 * Format duration to a readable format
	 * @param duration
	 * @return hh:mm:ss.SSS
	 */
	@Nonnull
	public static String format(@Nullable Duration duration) {
		if (duration == null) {
			return "";
		}
		// Duration.toPeriod yields only hours and smaller fields, so hours go past 24. For
		// example, 90061001 ms prints as 25:01:01.001, and zero prints as 00:00:00.000.
		PeriodFormatter formatter = new PeriodFormatterBuilder().printZeroAlways().minimumPrintedDigits(2).appendHours().appendLiteral(":").appendMinutes().appendLiteral(":").appendSeconds().appendLiteral(".").appendMillis3Digit().toFormatter();

		return formatter.print(duration.toPeriod());
	}

	/**
	 * Format date using user formatting (German readble format).
	 *
	 * @param date
	 * @return readble string of the date, or an empty string, if date is null
	 */
	@Nonnull
	public static String format(@Nullable Date date) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat(USER_FORMAT).format(date);
	}

	/**
	 * Format date using user formatting (German readble format). A date is automatically generated using the human available notations
	 * @param dateString
	 * @return a gernab readble string or an empty string, if dateString is null
	 */
	@Nonnull
	public static String format(@Nullable String dateString) {
		Date date = toDate(dateString);
		if (date == null) {
			return "";
		} else if (date instanceof Timestamp) {
			// The declared type is Date, so this calls the Date overload and does not recurse.
			// Timestamps get the full user format, and plain dates get the short one.
			return format(date);
		} else {
			// format the date for humans
			return DateUtil.toShortFormat(date);
		}
	}
}
