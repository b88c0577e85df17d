package ch.ipi.esv.util.type.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>Indicate which type should be used in the generated database.</p>
 */
@Documented
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.FIELD})
public @interface Type {
    /**
     * <p>The name of the type to use in the database.</p>
     */
    String name() default "";
    // Runtime retention lets these be read reflectively; when left out they are Object.class and
    // false.
    Class<?> value() default Object.class;
    boolean nullable() default false;
}
