/*
 * Covers FieldGetter and FieldSetter, which read and write fields directly by name or through a
 * TypedFieldEnum, or go through the bean getters and setters. They also resolve a field's type
 * from its accessors. Person inherits its name field from Base, so direct lookups must also search
 * superclasses. Box's setter takes a bounded type variable, which tests how a setter's generic
 * parameter is resolved.
 */
package ch.ipi.esv.util.reflection.field;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ipi.esv.util.type.enums.FieldEnum;
import ch.ipi.esv.util.type.enums.TypedFieldEnum;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Field access by name and by {@link FieldEnum}, and field types through getters and setters.
 */
class FieldAccessTest {

    public static class Base {
        private String name;
        public String getName() { return name; }
    }

    /**
     * The name field is private to Base, so setting it on a Person checks that the search goes up
     * the hierarchy.
     */
    public static class Person extends Base {
        private int age;
        private List<String> tags;
        /**
         * Its accessors are getUIDValue and setUIDValue, not getUidValue, so they are not found by
         * capitalising the field name's first letter.
         */
        private String uidValue;
        public int getAge() { return age; }
        public List<String> getTags() { return tags; }
        public void setTags(List<String> tags) { this.tags = tags; }
        public String getUIDValue() { return uidValue; }
        public void setUIDValue(String uidValue) { this.uidValue = uidValue; }
    }

    /**
     * The setter's parameter is the type variable T; its bound Number is what the setter-based
     * type lookup reports without a sample value.
     */
    public static class Box<T extends Number> {
        private T value;
        public void setValue(T value) { this.value = value; }
    }

    /**
     * Each constant pairs a field name with its expected type; VALUE is for Box, and MISSING names
     * a field none of these classes have.
     */
    enum PersonFields implements TypedFieldEnum {
        NAME("name", String.class), AGE("age", int.class), TAGS("tags", List.class),
        UID_VALUE("uidValue", String.class), VALUE("value", Number.class), MISSING("missing", String.class);

        private final String fieldName;
        private final Class<?> type;

        PersonFields(String fieldName, Class<?> type) {
            this.fieldName = fieldName;
            this.type = type;
        }

        @Override public String getFieldName() { return fieldName; }
        @Override public String getI18NKey() { return "esv.field." + fieldName; }
        @Override public Type getType() { return type; }
    }

    @Test
    void getAndSetByNameAndByFieldEnum() {
        Person person = new Person();
        // setFieldName returns the very object passed in, allowing chained calls.
        assertSame(person, FieldSetter.setFieldName(person, "name", "Anna"));
        FieldSetter.setFieldEnum(person, PersonFields.AGE, 42);
        // Goes through setUIDValue rather than writing the field.
        FieldSetter.setFieldEnumWithSetter(person, PersonFields.UID_VALUE, "u-1");

        Map<String, Object> values = FieldGetter.getFieldNames(person, Arrays.asList("name", "age"));
        // Map equality ignores order; age comes back boxed as Integer 42.
        assertEquals(Map.of("name", "Anna", "age", 42), values);
        assertEquals("Anna", FieldGetter.getFieldEnum(person, PersonFields.NAME));
        // getter starting with an acronym: getUIDValue
        assertEquals("u-1", FieldGetter.getFieldEnumWithGetter(person, PersonFields.UID_VALUE));
        assertEquals(42, FieldGetter.getFieldWithGetter(person, "age", false));
        // A null object gives a null result, not a NullPointerException.
        assertNull(FieldGetter.getFieldNames(null, Arrays.asList("name")));
    }

    @Test
    void wrongFieldsAndValuesAreRefused() {
        Person person = new Person();
        // An unknown field name fails with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> FieldGetter.getFieldName(person, "missing"));
        RuntimeException mismatch = assertThrows(RuntimeException.class,
                () -> FieldSetter.setFieldName(person, "name", 7));
        assertTrue(mismatch.getMessage().contains("Field/object mismatch"), mismatch.getMessage());
        // There is no setter for a field named missing, giving IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> FieldSetter.setFieldEnumWithSetter(person, PersonFields.MISSING, "x"));
        assertThrows(NullPointerException.class, () -> FieldGetter.getFieldEnum(person, null));
    }

    @Test
    void fieldTypesThroughGettersAndSetters() {
        // Reports the raw List, dropping the String argument; the int of age stays primitive.
        assertEquals(List.class, FieldGetter.getFieldType(Person.class, PersonFields.TAGS));
        assertEquals(int.class, FieldGetter.getFieldType(Person.class, PersonFields.AGE));
        // With no getter the result is null, whereas the setter lookup below throws.
        assertNull(FieldGetter.getFieldType(Person.class, PersonFields.MISSING));
        // parameterized setter type and type variable bound
        assertEquals(List.class, FieldGetter.getFieldTypeUsingSetter(Person.class, PersonFields.TAGS));
        // Without a value the bound Number is reported; with the sample value 3 the class of that
        // value, Integer, is reported.
        assertEquals(Number.class, FieldGetter.getFieldTypeUsingSetter(Box.class, PersonFields.VALUE));
        assertEquals(Integer.class, FieldGetter.getFieldTypeUsingSetter(Box.class, PersonFields.VALUE, 3));
        // Person has no setAge, so the setter-based lookup fails.
        assertThrows(IllegalArgumentException.class,
                () -> FieldGetter.getFieldTypeUsingSetter(Person.class, PersonFields.AGE));
        // Field tags and getTags both have type List<String>.
        assertTrue(FieldGetter.isSameTypeInFieldAndGetter(Person.class, PersonFields.TAGS));
    }
}
