package ch.ipi.esv.util.type.annotation.computation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Source retention, so this is documentation for readers only and never reaches class files.
 */
@Documented @Retention(value = RetentionPolicy.SOURCE)
public @interface Complexity {
    /**
     * How long does this method take according to the current input.
     * Use {@code n} and {@code m} as variables.
     */
    String value();
}
