/*
 * Marks an element as following a convention of the listed frameworks, with an optional
 * description; CLASS retention keeps it in class files but out of reach of runtime reflection.
 */
package ch.ipi.esv.util.type.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.CLASS)
@Target ({ ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.TYPE, ElementType.ANNOTATION_TYPE, ElementType.PACKAGE })
public @interface FrameworkConvention
{
    Framework[] value();

    String description() default "";
}
