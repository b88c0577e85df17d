package ch.ipi.esv.util.global.exception;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use this annotation to apply an {@link ExceptionProcessor} to all algorithm methods
 * in order to control which exceptions can be thrown.
 *
 *
 */
@Documented
@Inherited
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ExceptionStrategy
{
	/**
	 * Processors are tried in array order, and the first one that replaces the throwable wins.
	 */
	Class<? extends ExceptionProcessor>[] value();
}
