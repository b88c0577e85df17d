/*
 * Checks the conversion of Windows file times, counted in 100 ns ticks from 1601, to Joda instants
 * and to UTC and local ISO strings.
 */
package ch.ipi.esv.util.time;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.joda.time.Instant;
import org.junit.jupiter.api.Test;

class WindowsFileTimestampTest {

	/** 100 ns ticks from 1601-01-01 to 1970-01-01 */
	private static final long UNIX_EPOCH = 116444736000000000L;

	@Test
	void ticksSince1601() {
		assertEquals(new Instant(0), WindowsFileTimestamp.toInstant(UNIX_EPOCH));
		// 9999 ticks are 0.9999 ms and are cut to 0; 10000 ticks make the first whole millisecond.
		assertEquals(new Instant(0), WindowsFileTimestamp.toInstant(UNIX_EPOCH + 9999)); // below a millisecond
		assertEquals(new Instant(1), WindowsFileTimestamp.toInstant(UNIX_EPOCH + 10000));
		assertEquals("1601-01-01T00:00:00.000Z", WindowsFileTimestamp.toStringUTC(0));
		assertEquals("2020-01-01T00:00:00.000Z", WindowsFileTimestamp.toStringUTC(132223104000000000L));
		// The expected offsets, +01:00 in January and +02:00 in July, hold only in a local zone
		// with those offsets.
		assertEquals("2020-01-01T01:00:00.000+01:00", WindowsFileTimestamp.toStringLocal(132223104000000000L));
		assertEquals("2020-07-01T02:00:00.000+02:00", WindowsFileTimestamp.toStringLocal(132380352000000000L));
	}
}
