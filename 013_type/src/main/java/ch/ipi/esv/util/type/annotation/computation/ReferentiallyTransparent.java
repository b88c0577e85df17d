/*
 * JSR-305 type qualifier kept at runtime that states referential transparency; when defaults to
 * ALWAYS, and nicknames such as ConsumesExternalState fix it.
 */
package ch.ipi.esv.util.type.annotation.computation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.annotation.meta.TypeQualifier;
import javax.annotation.meta.When;

@Documented
@TypeQualifier
@Retention(value = RetentionPolicy.RUNTIME)
public @interface ReferentiallyTransparent {
    /**
     * When the thing is referentially transparent.
     */
    When when() default When.ALWAYS;
}
