package ch.ipi.esv.util.logging.interceptor;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Requests debug logging of calls to the annotated method, done by {@link LoggingInterceptor} or
 * {@link LogWrapper}.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Documented
public @interface Logging
{
	/**
	 * Entry and exit are logged by default. Parameters, result, exceptions and timing are opt-in.
	 */
	boolean enter() default true;

	boolean exit() default true;

	/**
	 * Whether to log any parameters used for method call. Only works when {@link #enter()} is enabled.
	 */
	boolean parameters() default false;

	/**
	 * Whether to log the result of the method call. Only works when {@link #exit()} is enabled.
	 */
	boolean result() default false;

	/**
	 * Off by default, so failures are rethrown without any log entry unless this is set.
	 */
	boolean exception() default false;

	/**
	 * Whether to time the method call. Only works when {@link #exit()} is enabled.
	 */
	boolean timing() default false;
}
