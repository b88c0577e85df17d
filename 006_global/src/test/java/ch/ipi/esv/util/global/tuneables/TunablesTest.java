/*
 * Checks that Tunables reads typed values stored per class with put, using defaults when a value
 * is absent or unparsable. It also checks the CharacterSet and LineSeparator text helpers.
 */
package ch.ipi.esv.util.global.tuneables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ipi.esv.util.global.charset.CharacterSet;
import ch.ipi.esv.util.global.text.LineSeparator;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TunablesTest {

  @Test void tunablesComeFromSystemPropertiesOfTheirDomain() {
    // Nothing has been put yet, so the default 3 is returned.
    assertEquals(3, Tunables.getInteger(TunablesTest.class, "retries", 3));
    Tunables.put(TunablesTest.class, "retries", "5");
    Tunables.put(TunablesTest.class, "unit", "SECONDS");
    Tunables.put(TunablesTest.class, "verbose", "true");
    Tunables.put(TunablesTest.class, "timeout", "soon");
    assertEquals(5, Tunables.getInteger(TunablesTest.class, "retries", 3));
    assertEquals(TimeUnit.SECONDS, Tunables.getEnum(TunablesTest.class, "unit", TimeUnit.MINUTES));
    assertTrue(Tunables.getVerbose(TunablesTest.class, false));
    // No "disabled" value was put, and getDisabled reports false.
    assertFalse(Tunables.getDisabled(TunablesTest.class));
    // an unparsable value falls back to the default
    assertEquals(30L, Tunables.getLong(TunablesTest.class, "timeout", 30L));
    // allOf returns the raw string values, keyed by their short names.
    assertEquals("5", Tunables.allOf(TunablesTest.class).get("retries"));
  }

  @Test void charsetsAndLineSeparators() {
    assertEquals("ISO-8859-15", CharacterSet.ISO_8859_15.toString());
    // In ISO-8859-15 the byte 0xA4 decodes to the euro sign.
    assertEquals("€", new String(new byte[] {(byte) 0xa4}, CharacterSet.ISO_8859_15.toCharset()));
    char[] invalid = CharacterSet.getInvalidCharacters();
    assertEquals(65, invalid.length);
    // Newline is not among the invalid characters, so multi-line text passes.
    assertFalse(new String(invalid).contains("\n"));

    // CRLF and a lone CR each become a single LF.
    assertEquals("a\nb\nc", LineSeparator.toUnixLineSeparators("a\r\nb\rc"));
    assertEquals("a<br/>b", LineSeparator.toHtmlLineSeparator("a\nb"));
    // A CRLF pair collapses to one space, not two.
    assertEquals("a b", LineSeparator.toSingleLine("a\r\nb"));
  }
}
