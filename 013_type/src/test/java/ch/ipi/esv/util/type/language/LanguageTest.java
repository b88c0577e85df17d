/*
 * Checks that languages are equal by their two-letter code, whether built from a code or a Locale,
 * and that unknown or three-letter codes are refused.
 */
package ch.ipi.esv.util.type.language;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class LanguageTest {

  @Test void languagesAreKnownTwoLetterCodesEqualByCode() {
    assertEquals(new LanguageImpl("de"), new LanguageImpl(Locale.GERMANY));
    assertEquals(IPLanguage.FRENCH, IPLanguage.GERMAN.valueToEnum(new LanguageImpl("fr")));

    assertThrows(IllegalArgumentException.class, () -> new LanguageImpl("deu"));
    assertThrows(IllegalArgumentException.class, () -> new LanguageImpl("xq"));
  }
}
