package ch.ipi.esv.util.type.annotation.computation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The objects declared in the annotated context are immediately computed (e. g. compute the list of {@code filter} when the stream is created).
 *
 * <p>In most cases not wrapping something lazily is <i>weak-eager</i> (i. e. this finishes immediately, but the values it provides are left
 * incomplete until pulled somewhere). If you want to emphasize it being <i>strong-eager</i>
 * (i. e. this finishes immediately and the values it provides are complete), use the {@link SideEffect} annotation with a description of its reason.</p>
 */
@Documented
@Retention(value = RetentionPolicy.RUNTIME)
public @interface Eager {
}
