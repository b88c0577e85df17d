/*
 * Tests EnumHelper's lookups between enum constants and the values they carry, and the i18n keys
 * and ids derived from them, using project enums and the local Flag. Flag's UNSET constant carries
 * null and serves as its null instance, which exercises how lookups and key building treat a
 * missing value.
 */
package ch.ipi.esv.util.type.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.ipi.esv.util.type.BooleanInteger;
import ch.ipi.esv.util.type.language.ReportLanguage;

import java.util.Arrays;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class EnumHelperTest {

  /**
   * valueToEnum goes through EnumHelper, and UNSET is both the null instance and the only constant
   * whose isNull is true.
   */
  enum Flag implements NullableCharacterEnum {
    YES('y'), NO('n'), UNSET(null);

    private final Character c;

    Flag(Character c) { this.c = c; }

    @Override public Character getValue() { return c; }
    @Override public Flag valueToEnum(Character value) { return EnumHelper.valueToEnum(this, value); }
    @Override public Flag getNullInstance() { return UNSET; }
    @Override public boolean isNull() { return this == UNSET; }
  }

  @Test void valuesMapToTheirEnums() {
    assertEquals(Boolean.TRUE, BooleanInteger.toBoolean(1));
    assertEquals(BooleanInteger.FALSE, BooleanInteger.TRUE.valueToEnum(0));
    assertEquals(InformationValueType.STRING, EnumHelper.valueToEnum(InformationValueType.class, String.class));
    // Lookups go by the carried value: a Class for InformationValueType, an ISO code for
    // ReportLanguage.
    assertEquals(ReportLanguage.FRENCH, EnumHelper.valueToEnum(ReportLanguage.class, "fr"));
    assertEquals("de", EnumHelper.getISOCode(ReportLanguage.GERMAN));
    assertEquals(Locale.ITALIAN, EnumHelper.toLocale(ReportLanguage.ITALIAN));
    assertEquals(Flag.NO, EnumHelper.valueToEnum(Flag.class, "n"));
    // Given "", the lookup is expected to return the null instance UNSET, while "n" maps to the
    // constant carrying 'n'.
    assertEquals(Flag.UNSET, EnumHelper.valueToEnum(Flag.class, ""));
    // A null value gives null for BooleanInteger, whereas valueToNotNullEnum refuses null further
    // down.
    assertNull(EnumHelper.valueToEnum(BooleanInteger.class, null));
    // The value 1 is tried against both enum classes and resolves to BooleanInteger.TRUE.
    assertEquals(BooleanInteger.TRUE, EnumHelper.valueToNotNullEnum(Arrays.asList(BooleanInteger.class, InformationValueType.class), 1));
  }

  @Test void keysAndIdsAreDerivedFromNamesOrValues() {
    // From the name, the key is the prefix, a dot and the lower-cased constant name; from a value,
    // the value is appended to the prefix as given, trailing dot included.
    assertEquals("esv.type.string", EnumHelper.createI18NKeyFromEnum(InformationValueType.STRING, "esv.type"));
    assertEquals("esv.bool.1", EnumHelper.createI18NKeyFromValue(BooleanInteger.TRUE, "esv.bool."));
    // A null instance ignores the prefix and gets the shared null-value key.
    assertEquals("esv.field.generic.null.value", EnumHelper.createI18NKeyFromValue(Flag.UNSET, "esv.flag"));
    assertEquals(ReportLanguage.ENGLISH.getI18NKey(), EnumHelper.getI18NKeyFromValue(ReportLanguage.ENGLISH));
    // getID joins the enum's fully qualified class name and the constant name with '#'.
    assertEquals("ch.ipi.esv.util.type.BooleanInteger#TRUE", EnumHelper.getID(BooleanInteger.TRUE));
  }

  @Test void unknownOrMalformedValuesAreRefused() {
    assertThrows(IllegalArgumentException.class, () -> BooleanInteger.toBoolean(2));
    // The multi-character "yes" does not map to any Flag and is refused.
    assertThrows(IllegalArgumentException.class, () -> EnumHelper.valueToEnum(Flag.class, "yes"));
    assertThrows(IllegalArgumentException.class, () -> EnumHelper.valueToNotNullEnum(BooleanInteger.class, null));
    // A blank prefix is refused.
    assertThrows(IllegalArgumentException.class, () -> EnumHelper.createI18NKeyFromEnum(BooleanInteger.TRUE, ""));
    // getNotNullValue refuses a null instance with IllegalStateException rather than
    // IllegalArgumentException.
    assertThrows(IllegalStateException.class, () -> EnumHelper.getNotNullValue(Flag.UNSET));
  }
}
