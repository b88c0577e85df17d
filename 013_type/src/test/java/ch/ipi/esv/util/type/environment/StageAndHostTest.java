/*
 * Checks Stage name parsing and how Host.uuidTimeSequence places a shifted time value in a UUID's
 * low word.
 */
package ch.ipi.esv.util.type.environment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class StageAndHostTest {

  @Test void stagesReadGermanOrEnglishNames() {
    // Names are trimmed and both German and English are accepted, while an unknown abbreviation
    // gives null, not an exception.
    assertEquals(Stage.STAGING, Stage.LOCAL.valueToEnum(" Abnahme "));
    assertEquals(Stage.PRODUCTION, Stage.LOCAL.valueToEnum("production"));
    assertNull(Stage.LOCAL.valueToEnum("prod"));
  }

  @Test void timeSequenceKeepsHostBitsAboveTheShiftedTime() {
    UUID id = new UUID(0, Long.MAX_VALUE);
    // With shift 0, the low word Long.MAX_VALUE keeps its upper bits and its lowest 38 bits become
    // 5; with shift 2, the lowest 40 bits become 5 << 2 = 0x14; shift 26 is refused.
    assertEquals(0x7FFFFFC000000005L, Host.uuidTimeSequence(id, 5, 0));
    assertEquals(0x7FFFFF0000000014L, Host.uuidTimeSequence(id, 5 | 1L << 38, 2));
    assertThrows(IllegalArgumentException.class, () -> Host.uuidTimeSequence(id, 5, 26));
  }
}
