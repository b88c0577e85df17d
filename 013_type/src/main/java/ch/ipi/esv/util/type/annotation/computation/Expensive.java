/*
 * Source-only marker for costly computations, with an optional free-text reason that defaults to
 * empty.
 */
package ch.ipi.esv.util.type.annotation.computation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Is expensive to compute.
 */
@Documented @Retention(value = RetentionPolicy.SOURCE)
public @interface Expensive {
    String reason() default "";
}
