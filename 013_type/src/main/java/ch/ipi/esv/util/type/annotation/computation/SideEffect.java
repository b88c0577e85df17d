/*
 * JSR-305 type qualifier kept at runtime; MaybeSideEffect and NoSideEffect are nicknames that fix
 * when to MAYBE and NEVER.
 */
package ch.ipi.esv.util.type.annotation.computation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.annotation.meta.TypeQualifier;
import javax.annotation.meta.When;

/**
 * The annotated object may have side effects.
 */
@Documented
@TypeQualifier
@Retention(value = RetentionPolicy.RUNTIME)
public @interface SideEffect {
    /**
     * Free-text descriptions of the effects, defaulting to one empty string.
     */
    String[] value() default {""};
    When when() default When.ALWAYS;
}
