/*
 * Runtime-kept JSR-305 nickname for SideEffect with when NEVER, so tools reading it treat the
 * element as free of side effects.
 */
package ch.ipi.esv.util.type.annotation.computation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.annotation.meta.TypeQualifierNickname;
import javax.annotation.meta.When;

@Documented
@SideEffect(when = When.NEVER)
@Retention(value = RetentionPolicy.RUNTIME)
@TypeQualifierNickname
public @interface NoSideEffect {
}
