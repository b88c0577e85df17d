/*
 * Checks how MDCHandler puts, reads and removes SLF4J MDC entries. Values can come directly, from
 * a supplier, or from an object's getter selected through a FieldEnum constant. The MDC is
 * thread-bound state shared by every test on the thread, so it is cleared after each test.
 */
package ch.ipi.esv.util.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ipi.esv.util.type.enums.FieldEnum;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

/**
 * Values, suppliers and object fields put into the MDC.
 */
class MDCHandlerTest {

    /**
     * Source object for field-based puts: LOGIN yields "anna", and EMAIL yields null to show that
     * null field values are not put.
     */
    public static class User {
        public String getLogin() { return "anna"; }
        public String getEmail() { return null; }
    }

    enum UserFields implements FieldEnum {
        LOGIN, EMAIL;

        /**
         * The field name is the lowercased constant, so LOGIN gives "login" and the test expects
         * the value of getLogin.
         */
        @Override public String getFieldName() { return name().toLowerCase(); }
        @Override public String getI18NKey() { return "esv.field.user." + getFieldName(); }
    }

    @AfterEach
    void clear() {
        MDC.clear();
    }

    @Test
    void setGetAndRemove() {
        // The integer 17 is stored and read back as the string "17".
        assertTrue(MDCHandler.set("UID", 17));
        assertTrue(MDCHandler.set("LOGIN", new User(), UserFields.LOGIN));
        assertTrue(MDCHandler.set("APP", () -> "esv"));
        assertEquals("17", MDCHandler.get("UID"));
        assertEquals("anna", MDC.get("LOGIN"));
        assertEquals("esv", MDCHandler.get("APP"));

        // The key already exists, so setIfNotExists returns false and "17" is kept.
        assertFalse(MDCHandler.setIfNotExists("UID", "18"));
        assertTrue(MDCHandler.setIfNotExists("REMOTE", "127.0.0.1"));
        assertEquals("17", MDCHandler.get("UID"));

        assertTrue(MDCHandler.remove("UID"));
        // Removing the same key a second time returns false.
        assertFalse(MDCHandler.remove("UID"));
        MDCHandler.removeAll();
        assertNull(MDCHandler.get("APP"));
        assertNull(MDCHandler.get("LOGIN"));
    }

    @Test
    void nullValuesAndBadKeysAreNotPut() {
        assertFalse(MDCHandler.set("UID", (Object) null));
        assertFalse(MDCHandler.set("EMAIL", new User(), UserFields.EMAIL));
        assertFalse(MDCHandler.set("EMAIL", null, UserFields.EMAIL));
        assertNull(MDCHandler.get("EMAIL"));
        // A blank key is rejected with an exception instead of being put.
        assertThrows(IllegalArgumentException.class, () -> MDCHandler.set(" ", "x"));
        assertThrows(NullPointerException.class, () -> MDCHandler.get(null));
    }
}
