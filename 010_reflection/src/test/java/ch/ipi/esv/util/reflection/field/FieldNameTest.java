/*
 * Checks FieldName's conversions from upper-case underscore constants and from accessor methods to
 * camel-case field names, word lists, descriptions and I18N keys.
 */
package ch.ipi.esv.util.reflection.field;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Field constants to field names, descriptions and I18N keys.
 */
class FieldNameTest {

    enum CaseFields { FILE }

    enum PatentFields { PAT_REG_NUM }

    public static class Bean {
        public String getRegNum() { return null; }
        public boolean isActive() { return false; }
    }

    @Test
    void namesFromConstantsAndAccessors() throws Exception {
        assertEquals("regNum", FieldName.toFieldName("REG_NUM"));
        // After the first word, a word kept upper case (UID) stays upper case: "THE_UID_VALUE"
        // becomes "theUIDValue". The first word is always lowered, so "UID_VALUE" becomes
        // "uidValue".
        assertEquals("uidValue", FieldName.toFieldNameWithAcronyms("UID_VALUE"));
        assertEquals("theUIDValue", FieldName.toFieldNameWithAcronyms("THE_UID_VALUE"));
        assertEquals("reg num", FieldName.toFieldDescription("REG_NUM"));
        // Splits before each upper-case letter and keeps that letter with the word it starts.
        assertEquals(Arrays.asList("my", "Field", "Name"), FieldName.splitCamelCaseFieldName("myFieldName"));
        assertEquals("regNum", FieldName.toFieldName(Bean.class.getMethod("getRegNum")));
        // A boolean "is" accessor loses its prefix just as a "get" accessor does.
        assertEquals("active", FieldName.toFieldName(Bean.class.getMethod("isActive")));
    }

    @Test
    void i18nKeysFromFieldEnums() {
        assertEquals("esv.field.common.case.file", FieldName.toI18NKey(CaseFields.FILE));
        // FILE becomes "common.case.file" while PAT_REG_NUM maps word by word, so the key depends
        // on the enum type as well as the constant's words.
        assertEquals("esv.field.pat.reg.num", FieldName.toI18NKey(PatentFields.PAT_REG_NUM));
    }

    @Test
    void malformedInputIsRefused() {
        // Input that is already camel case, input ending in an underscore, and a method that is
        // not an accessor are all refused.
        assertThrows(IllegalArgumentException.class, () -> FieldName.toFieldName("regNum"));
        assertThrows(IllegalArgumentException.class, () -> FieldName.toFieldName("REG_"));
        assertThrows(IllegalArgumentException.class,
                () -> FieldName.toFieldName(Bean.class.getMethod("toString")));
    }
}
