/*
 * Throws configured exceptions at interception points so that exception handling can be tested. An
 * interceptor passes its context to induce, which checks a key of the form declaring class, dot,
 * method name, and then the target's class name. Each key is looked up in the tunable domain of
 * this class. A hit throws either an instance of the named Throwable class or a RuntimeException
 * that uses the value as its message, with an Induced cause naming the key.
 */
package ch.ipi.esv.util.global.exception;

import ch.ipi.esv.util.global.tuneables.Tunables;

import java.lang.reflect.Method;

import javax.interceptor.InvocationContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interface for testing exception-handling strategies.
 *
 *
 */
public class ExceptionInducer
{

	private static final Logger LOG = LoggerFactory.getLogger(ExceptionInducer.class);

	/**
	 * Evaluated once when the class is initialized; while false, every induce overload does
	 * nothing.
	 */
	private static final boolean ENABLED = Tunables.getBoolean(ExceptionInducer.class, "enable",
			false);

	private static final boolean VERBOSE = Tunables.getVerbose(ExceptionInducer.class,
			false);

	private static final Tunables.TunableDomain INDUCTIONS = Tunables.allOf(ExceptionInducer.class);

	private ExceptionInducer()
	{
	}

	@SuppressWarnings({ "ConstantConditions", "null" })
	public static void induce(InvocationContext ctx) throws Throwable
	{
		if (ENABLED)
		{
			// The method key is checked first, so an entry for the method takes effect before any
			// entry for the target class.
			induce(ctx.getMethod());
			induce(ctx.getTarget().getClass());
		}
	}

	@SuppressWarnings({ "ConstantConditions", "null" })
	public static void induce(Method method) throws Throwable
	{
		if (ENABLED)
		{
			// Example: method run declared in class a.B gives the key a.B.run.
			String key = method.getDeclaringClass().getName() + '.' + method.getName();
			induceWhenKeyPointsToClass(key);
		}
	}

	public static void induce(Class<?> clazz) throws Throwable
	{
		if (ENABLED)
		{
			String key = clazz.getName();
			induceWhenKeyPointsToClass(key);
		}
	}

	private static void induceWhenKeyPointsToClass(String key) throws Throwable
	{
		if (VERBOSE)
		{
			LOG.debug("looking for {}", key);
		}

		String classNameOrMessage = INDUCTIONS.get(key);
		if (classNameOrMessage != null)
		{
			throw buildException(key, classNameOrMessage);
		}
	}

	private static Throwable buildException(String key, String classNameOrMessage)
	{
		final Induced cause = new Induced("triggered by " + key);
		Throwable t;
		try
		{
			// The value is treated as the name of a Throwable class with a public no-argument
			// constructor, and the Induced marker becomes its cause.
			t = (Throwable) Class.forName(classNameOrMessage).newInstance();
			t.initCause(cause);
		}
		catch (ClassNotFoundException ex)
		{
			// The value names no loadable class, so it becomes the message of a plain
			// RuntimeException.
			t = new RuntimeException(classNameOrMessage);
			t.initCause(cause);
		}
		catch (InstantiationException ex)
		{
			// If the named class cannot be instantiated, the reflective exception itself is
			// returned and thrown, without an Induced cause.
			return ex;
		}
		catch (IllegalAccessException ex)
		{
			return ex;
		}
		return t;
	}

	public static class Induced extends RuntimeException
	{

		private static final long serialVersionUID = 1176485246L;

		public Induced(String message)
		{
			super(message);
		}
	}

}
