/*
 * Documentation-only marker with no members, kept in source and dropped at compilation.
 */
package ch.ipi.esv.util.type.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented @Retention(value = RetentionPolicy.SOURCE)
public @interface Useless {
}
