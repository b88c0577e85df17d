package ch.ipi.esv.util.time;

import javax.annotation.Nonnull;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Converts timestamps from Windows files.
 * <p>Windows returns the number of 100-nanosecond intervals (Ticks)
 * since January 1, 1601 (UTC).</p>
 */
public class WindowsFileTimestamp {

	/** Start of the Windows file time epoch */
	private static final Instant ZERO = new Instant("1601-01-01T00:00:00Z");
	/**
	 * Ticks are 100 ns, so there are 10,000 per millisecond.
	 */
	private static final long NUM_TICKS_PER_MILLI = 10000;
	private static final DateTimeFormatter UTC_FORMATTER = ISODateTimeFormat.dateTime();
	/**
	 * This is the same ISO layout, but printed with the Zurich offset.
	 */
	private static final DateTimeFormatter LOCAL_FORMATTER = UTC_FORMATTER.withZone(TimeUtil.IPI_TIMEZONE);

	private  WindowsFileTimestamp() {

	}

	/**
	 * Converts Windows file timestamp to Joda {@code Instant}.
	 * @param timestamp
	 * @return an {@code Instant}, not {@code null}
	 */
	@Nonnull
	public static Instant toInstant(long timestamp) {
		// Integer division drops sub-millisecond ticks: 15,000 ticks gives 1 ms.
		final Duration delta = new Duration(timestamp / NUM_TICKS_PER_MILLI);
		return ZERO.plus(delta);
	}

	/**
	 * Converts Windows file timestamp to string in UTC.
	 * @param timestamp
	 * @return always a string
	 */
	@Nonnull
	public static String toStringUTC(long timestamp) {
		// Instant carries UTC and the formatter has no zone of its own, so the output is UTC.
		return UTC_FORMATTER.print(toInstant(timestamp));
	}

	/**
	 * Converts Windows file timestamp to string in the local timezone.
	 * @param timestamp
	 * @return always a string
	 */
	@Nonnull
	public static String toStringLocal(long timestamp) {
		return LOCAL_FORMATTER.print(toInstant(timestamp));
	}
}
