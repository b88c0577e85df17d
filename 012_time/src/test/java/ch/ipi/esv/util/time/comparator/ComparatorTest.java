/*
 * Checks that ChronologicalComparator orders mixed temporal values, and beans by a named time
 * field, either ascending or reversed. It also checks that DateOnlyComparator compares calendar
 * days only. The sorted helper applies a comparator to a copy and reports the resulting order
 * through each item's toString.
 */
package ch.ipi.esv.util.time.comparator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.ipi.esv.util.type.enums.FieldEnum;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.junit.jupiter.api.Test;

class ComparatorTest {

	/**
	 * Test bean whose getCreated getter is what a field-based comparator reads for "created"; name
	 * has no getter.
	 */
	public static class Event {
		private final String name;
		private final Timestamp created;

		Event(final String name, final String created) {
			this.name = name;
			this.created = Timestamp.valueOf(created);
		}

		public Timestamp getCreated() {
			return this.created;
		}

		@Override
		public String toString() {
			return this.name;
		}
	}

	/**
	 * Names the created field through FieldEnum, for the comparator constructor that takes an
	 * enum.
	 */
	enum EventFields implements FieldEnum {
		CREATED;

		@Override
		public String getFieldName() {
			return "created";
		}

		@Override
		public String getI18NKey() {
			return null;
		}
	}

	/**
	 * Sorts a copy, so the given list keeps its order and several assertions can share it.
	 */
	private static List<String> sorted(final List<?> items, final ChronologicalComparator comparator) {
		final List<Object> copy = new ArrayList<>(items);
		copy.sort(comparator);
		final List<String> names = new ArrayList<>();
		copy.forEach(o -> names.add(o.toString()));
		return names;
	}

	@Test
	void chronologicalOrderOfMixedTemporalObjects() {
		// Times in milliseconds: dateTime 1000, interval from 2000, date 3000, the Long 4000.
		final Date date = new Date(3000);
		final DateTime dateTime = new DateTime(1000);
		final Interval interval = new Interval(2000, 9000);
		final List<Object> items = Arrays.asList(date, 4000L, dateTime, interval);
		final List<Object> copy = new ArrayList<>(items);
		copy.sort(new ChronologicalComparator());
		// The interval lands second, so it is placed by its start at 2000, not by its end at 9000.
		assertEquals(Arrays.asList(dateTime, interval, date, 4000L), copy);
		// The true flag gives exactly the reverse of the ascending order.
		copy.sort(new ChronologicalComparator(true));
		assertEquals(Arrays.asList(4000L, date, interval, dateTime), copy);

		// A String carries no time, so comparing one is rejected.
		assertThrows(IllegalArgumentException.class, () -> new ChronologicalComparator().compare(date, "yesterday"));
	}

	@Test
	void chronologicalOrderByField() {
		final List<Event> events = Arrays.asList(new Event("b", "2024-01-02 00:00:00"),
				new Event("c", "2024-03-01 00:00:00"), new Event("a", "2023-12-31 23:59:59"));
		assertEquals(Arrays.asList("a", "b", "c"), sorted(events, new ChronologicalComparator("created")));
		assertEquals(Arrays.asList("c", "b", "a"), sorted(events, new ChronologicalComparator(EventFields.CREATED, true)));
		// a field without a getter has no time
		assertThrows(IllegalArgumentException.class, () -> sorted(events, new ChronologicalComparator("name")));
	}

	@Test
	void dateOnlyIgnoresTheTimeOfDay() {
		final Date morning = Timestamp.valueOf("2024-05-01 06:00:00");
		final Date evening = Timestamp.valueOf("2024-05-01 22:30:00");
		final Date nextDay = Timestamp.valueOf("2024-05-02 01:00:00");
		assertEquals(0, new DateOnlyComparator().compare(evening, morning));
		// Evening at 22:30 sorts before 01:00 on the next day, only 2.5 hours later, because only
		// days count; signum keeps the test from relying on the magnitude.
		assertEquals(-1, Integer.signum(new DateOnlyComparator().compare(evening, nextDay)));
		assertEquals(1, Integer.signum(new DateOnlyComparator(true).compare(evening, nextDay)));
	}
}
