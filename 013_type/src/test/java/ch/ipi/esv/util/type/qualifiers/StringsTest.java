/*
 * Checks the string qualifier helpers: each keyed factory returns a matching input unchanged and
 * passes null through, a mismatch throws IllegalArgumentException, and validate gives a function
 * that answers true or false instead of throwing.
 */
package ch.ipi.esv.util.type.qualifiers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StringsTest {

  @Test void keysAreCheckedAgainstTheirQualifierPattern() {
    assertEquals("2012000123", Strings.chpDossier("2012000123"));
    assertEquals("{urn:x}item", Strings.qname("{urn:x}item"));
    assertEquals("x:item", Strings.prefixQNname("x:item"));
    assertNull(Strings.tmDossier(null));
    assertTrue(Strings.validate(DesignDossierKey.class).apply("2012000123.1"));
    assertFalse(Strings.validate(Sid.class).apply("S-1-5"));

    // A slash-separated value fails the trademark key check; the message is "Invalid", the key
    // type name, a colon and the input as given.
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> Strings.tmDossier("1234/2012"));
    assertEquals("Invalid TrademarkDossierKey: 1234/2012", e.getMessage());
  }
}
