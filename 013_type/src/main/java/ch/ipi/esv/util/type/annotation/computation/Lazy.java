package ch.ipi.esv.util.type.annotation.computation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The objects declared in the annotated context might be lazily computed (e. g. a stream saving the filter and applying it when made eager
 * through {@code collect}).
 */
@Documented
@Retention(value = RetentionPolicy.RUNTIME)
public @interface Lazy {
    /**
     * Indicates whether the result might be cached.
     */
    boolean cached() default false;
}
