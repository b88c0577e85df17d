package ch.ipi.esv.util.type.annotation.computation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.annotation.meta.TypeQualifierNickname;

/**
 * The object of this annotation is always referentially transparent and has no side effects.
 */
@Documented
@NoSideEffect
@ReferentiallyTransparent
@Retention(value = RetentionPolicy.RUNTIME)
@TypeQualifierNickname
public @interface Pure {
}
