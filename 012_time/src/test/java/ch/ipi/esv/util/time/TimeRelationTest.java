/*
 * Checks how TimeUtil classifies the relation between two intervals, which inputs it rejects, and
 * how TimeRelation and TimeUtil.format render times for users. The two helpers build every
 * interval on one fixed day, so the cases differ only in their hours, and each relation case is
 * one assertEquals against the expected TimeRelationType.
 */
package ch.ipi.esv.util.time;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.ipi.esv.util.time.type.TimeRelationType;

import java.sql.Timestamp;

import org.joda.time.Interval;
import org.junit.jupiter.api.Test;

class TimeRelationTest {

	/**
	 * Builds an interval from the millisecond values of two local timestamps. Joda rejects an end
	 * before its start here, before TimeUtil is ever called.
	 */
	private static Interval hours(final int from, final int to) {
		return new Interval(ts(from).getTime(), ts(to).getTime());
	}

	/**
	 * Zero-pads the hour, so 8 becomes "2024-01-10 08:00:00", the form Timestamp.valueOf parses.
	 */
	private static Timestamp ts(final int hour) {
		return Timestamp.valueOf(String.format("2024-01-10 %02d:00:00", hour));
	}

	@Test
	void relationsOfTwoIntervals() {
		assertEquals(TimeRelationType.EQUALS, TimeUtil.getRelationType(hours(8, 12), hours(8, 12)));
		assertEquals(TimeRelationType.OVERLAPS_END, TimeUtil.getRelationType(hours(8, 12), hours(10, 14)));
		assertEquals(TimeRelationType.OVERLAPS_START, TimeUtil.getRelationType(hours(10, 14), hours(8, 12)));
		// Both intervals end at 12, and the second starts two hours later.
		assertEquals(TimeRelationType.FINISHES, TimeUtil.getRelationType(hours(8, 12), hours(10, 12)));
		assertEquals(TimeRelationType.MEETS_END, TimeUtil.getRelationType(hours(8, 10), hours(10, 12)));
		assertEquals(TimeRelationType.MEETS_START, TimeUtil.getRelationType(hours(10, 12), hours(8, 10)));
		assertEquals(TimeRelationType.STARTS, TimeUtil.getRelationType(hours(8, 10), hours(8, 12)));
		assertEquals(TimeRelationType.DURING, TimeUtil.getRelationType(hours(8, 14), hours(10, 12)));
		// DURING is expected in both argument orders, whichever interval contains the other.
		assertEquals(TimeRelationType.DURING, TimeUtil.getRelationType(hours(10, 12), hours(8, 14)));
		// The four-timestamp overload takes the start and end of each interval; 8 to 10 ends
		// before 13 to 14 starts.
		assertEquals(TimeRelationType.BEFORE, TimeUtil.getRelationType(ts(13), ts(14), ts(8), ts(10)));
		assertEquals(TimeRelationType.AFTER, TimeUtil.getRelationType(ts(8), ts(10), ts(13), ts(14)));
	}

	@Test
	void emptyOrMissingIntervalsAreRejected() {
		// Joda accepts the zero-length interval 8 to 8, so the expected exception comes from
		// TimeUtil.
		assertThrows(IllegalArgumentException.class, () -> TimeUtil.getRelationType(hours(8, 8), hours(8, 12)));
		// The timestamps are passed one by one because hours(12, 8) would already fail inside
		// Joda.
		assertThrows(IllegalArgumentException.class, () -> TimeUtil.getRelationType(ts(12), ts(8), ts(8), ts(12)));
		assertThrows(IllegalArgumentException.class, () -> TimeUtil.checkInterval(ts(8), null));
	}

	@Test
	void formattedForUsers() {
		final TimeRelation overlap = new TimeRelation(hours(8, 12), hours(10, 14), TimeRelationType.OVERLAPS_END);
		// The relation interval is the shared part: 8 to 12 and 10 to 14 share 10 to 12.
		assertEquals(hours(10, 12), overlap.getRelationInterval());
		assertEquals("Intervals: 10.01.2024 08:00:00 - 10.01.2024 12:00:00 / 10.01.2024 10:00:00 - 10.01.2024 14:00:00"
				+ ", time relation 'OVERLAPS_END', relation interval: 10.01.2024 10:00:00 - 10.01.2024 12:00:00",
				overlap.toFormattedString());
		assertEquals("Intervals: 10.01.2024 08:00:00 - 10.01.2024 12:00:00 / 10.01.2024 08:00:00 - 10.01.2024 12:00:00"
				+ ", time relation 'EQUALS', relation interval: none",
				new TimeRelation(hours(8, 12), hours(8, 12), TimeRelationType.EQUALS).toFormattedString());

		assertEquals("29.02.2024", TimeUtil.format("2024-02-29"));
		assertEquals("29.02.2024 13:45:00", TimeUtil.format("2024-02-29 13:45:00"));
		// An unparseable date gives an empty string rather than an exception.
		assertEquals("", TimeUtil.format("29/02/2024"));
	}
}
