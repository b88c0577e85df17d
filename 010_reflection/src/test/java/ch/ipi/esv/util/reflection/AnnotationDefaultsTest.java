/*
 * Checks that AnnotationDefaults builds a usable annotation instance from element defaults alone,
 * and reports those defaults as a map and one element at a time.
 */
package ch.ipi.esv.util.reflection;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Default values of annotation elements.
 */
class AnnotationDefaultsTest {

    @Retention(RetentionPolicy.RUNTIME)
    @interface Sample {
        int size() default 3;
        String[] tags() default { "a", "b" };
        /**
         * No default here, so this element is left out of the defaults map and reads as null on
         * the built instance.
         */
        String name();
    }

    @Test
    void defaultsOfAnAnnotation() {
        Sample sample = AnnotationDefaults.of(Sample.class);
        assertEquals(3, sample.size());
        assertArrayEquals(new String[] { "a", "b" }, sample.tags());
        // an element without default has no value
        assertNull(sample.name());

        Map<String, Object> defaults = AnnotationDefaults.getDefaults(Sample.class);
        // Only size and tags declare defaults, hence two entries.
        assertEquals(2, defaults.size());
        assertEquals(3, defaults.get("size"));
        assertEquals(3, AnnotationDefaults.getDefault(Sample.class, "size"));
        assertNull(AnnotationDefaults.getDefault(Sample.class, "name"));
        // An element the annotation does not declare also gives null, not an exception.
        assertNull(AnnotationDefaults.getDefault(Sample.class, "unknown"));
    }
}
