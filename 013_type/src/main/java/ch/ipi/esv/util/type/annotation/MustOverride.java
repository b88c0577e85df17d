/*
 * Runtime method annotation holding a list of Returning values, ANY by default, that reflection
 * can read from an annotated method.
 */
package ch.ipi.esv.util.type.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Inherited
@Target (ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MustOverride
{
    static enum Returning
    {
        COVARIANT, OVERRIDING_TYPE, ANY,
        ;
    }

    Returning[] returning() default Returning.ANY;
}
