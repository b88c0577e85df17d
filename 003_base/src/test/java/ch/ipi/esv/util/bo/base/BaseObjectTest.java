/*
 * Checks that subclasses of BaseObject get equals and hashCode that compare every field value,
 * including fields added by a further subclass, without declaring these methods themselves.
 */
package ch.ipi.esv.util.bo.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class BaseObjectTest {

    /**
     * Declares no equals or hashCode; both come from BaseObject.
     */
    static class Person extends BaseObject {
        private static final long serialVersionUID = 1L;
        final String name;
        final int age;

        Person(final String name, final int age) {
            this.name = name;
            this.age = age;
        }
    }

    /**
     * Adds a field that must also take part in equality.
     */
    static class Employee extends Person {
        private static final long serialVersionUID = 1L;
        final String company;

        Employee(final String name, final int age, final String company) {
            super(name, age);
            this.company = company;
        }
    }

    @Test
    void equalityComparesAllFieldsReflectively() {
        final Person anna = new Person("Anna", 30);
        assertEquals(anna, new Person("Anna", 30));
        assertEquals(anna.hashCode(), new Person("Anna", 30).hashCode());
        assertNotEquals(anna, new Person("Anna", 31));
        assertNotEquals(anna, new Person("Berta", 30));
        // These differ only in the subclass field, so equality must reach beyond Person's fields.
        assertNotEquals(new Employee("Anna", 30, "IPI"), new Employee("Anna", 30, "EPO"));
        assertEquals(new Employee("Anna", 30, "IPI"), new Employee("Anna", 30, "IPI"));
        // Null and objects of an unrelated type are never equal.
        assertFalse(anna.equals(null));
        assertFalse(anna.equals("Anna"));
    }
}
