/*
 * Exercises three lookups: ObjectFactory choosing a constructor that fits the runtime arguments,
 * Interfaces picking the most specific subinterface a class implements, and PackageClasses listing
 * the top-level classes of a package. The nested types give each lookup a known shape: Pair has
 * two constructors of different arity, and Both reaches Marker along two paths.
 */
package ch.ipi.esv.util.reflection.clazz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ipi.esv.util.global.GlobalException;

import com.google.common.base.Predicates;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Object creation by constructor arguments, most specific interfaces and the classes of a package.
 */
class ClassInspectionTest {

    /**
     * Static so it can be built reflectively without an enclosing instance; the constructors
     * differ in count, so the argument count alone picks one.
     */
    public static class Pair {
        public final String left;
        public final Integer right;

        public Pair(String left, Integer right) {
            this.left = left;
            this.right = right;
        }

        public Pair(String left) {
            // An empty string makes this constructor throw, which shows whether exceptions from
            // inside a constructor reach the caller as thrown.
            if (left.isEmpty()) {
                throw new GlobalException("esv.msg.empty");
            }
            this.left = left;
            this.right = null;
        }
    }

    interface Marker { }
    interface Left extends Marker { }
    interface Right extends Marker { }
    /**
     * Both reaches Marker through Left and through Right, so Marker has two equally specific
     * subinterfaces on this class.
     */
    static class Both implements Left, Right, Serializable { private static final long serialVersionUID = 1L; }

    @Test
    void objectFactoryFindsTheConstructor() {
        Pair pair = ObjectFactory.newInstance(Pair.class, "a", 1);
        assertEquals("a", pair.left);
        assertEquals(1, pair.right);
        // A null argument fits the Integer parameter, so the two-argument constructor is still
        // chosen.
        Pair withNull = ObjectFactory.newInstance(Pair.class, "b", null);
        assertEquals("b", withNull.left);
        assertNull(withNull.right);
        StringBuilder byName = ObjectFactory.newInstance("java.lang.StringBuilder", "xyz");
        assertEquals("xyz", byName.toString());
    }

    @Test
    void objectFactoryRefusesWrongArguments() {
        // (1, 2) fits neither constructor because the first parameter is a String; likewise (null,
        // "x") fails because "x" is not an Integer.
        assertThrows(IllegalArgumentException.class, () -> ObjectFactory.newInstance(Pair.class, 1, 2));
        assertThrows(IllegalArgumentException.class, () -> ObjectFactory.newInstance(Pair.class, null, "x"));
        // An unknown class name is reported as IllegalArgumentException, not as
        // ClassNotFoundException.
        assertThrows(IllegalArgumentException.class, () -> ObjectFactory.newInstance("no.such.Clazz"));
        // a GlobalException thrown by the constructor is passed on unwrapped
        GlobalException e = assertThrows(GlobalException.class, () -> ObjectFactory.newInstance(Pair.class, ""));
        assertEquals("esv.msg.empty", e.getGlobalMessage().getI18NKey());
    }

    @Test
    void mostSpecificInterface() {
        // ArrayList implements List, which extends Collection, so List is the closest subinterface
        // of Collection.
        assertSame(List.class, Interfaces.getMostSpecificInterface(ArrayList.class, Collection.class));
        // Both implements Left directly, so Left itself is the answer.
        assertSame(Left.class, Interfaces.getMostSpecificInterface(Both.class, Left.class));
        // two equally specific candidates: none
        assertNull(Interfaces.getMostSpecificInterface(Both.class, Marker.class));
        // ArrayList has no Map among its interfaces, giving null.
        assertNull(Interfaces.getMostSpecificInterface(ArrayList.class, Map.class));
    }

    @Test
    void classesOfAPackage() throws Exception {
        List<Class<?>> classes = PackageClasses.getClasses("ch.ipi.esv.util.reflection.clazz");
        assertTrue(classes.contains(ObjectFactory.class), classes.toString());
        assertTrue(classes.contains(Interfaces.class));
        assertTrue(classes.contains(ClassInspectionTest.class));
        // Pair is nested in this test class, and getClasses keeps top-level classes only.
        assertFalse(classes.contains(Pair.class), "nested classes are not top level");
        // Guava's package lies in a jar on the context class loader's path, so jars are searched
        // as well as directories.
        assertTrue(PackageClasses.getClasses("com.google.common.base").contains(Predicates.class), "from a jar");
        // A package with no classes yields an empty list rather than an exception.
        assertTrue(PackageClasses.getClasses("ch.ipi.esv.util.no.such").isEmpty());
    }
}
