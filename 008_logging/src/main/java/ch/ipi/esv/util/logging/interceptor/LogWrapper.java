package ch.ipi.esv.util.logging.interceptor;

import ch.ipi.esv.util.logging.LogUtil;

import com.google.common.base.Function;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logging wrapper to enable interface method logging using finer granularity of fine-tuning. Use this wrapper
 * for {@link Runnable runnables}, {@link Callable callables} or {@link Function functions} when your entity
 * implementing this does not support interceptors.
 *
 */
public class LogWrapper
{
	private LogWrapper()
	{
	}

	/**
	 * Takes a runnable, examines the runnables run method for the existence of a {@link Logging} annotation
	 * and wraps in a logging wrapper.
	 *
	 * @param runnable must not be null
	 * @return a runnable, decorated with a logging wrapper, if {@link Logging} was found, or the given runnable otherwise.
	 */
	public static Runnable withLogging(final Runnable runnable)
	{
		Class<?> clazz = runnable.getClass();
		Method method = findMethod(clazz, "run");
		final Logging request = method.getAnnotation(Logging.class);
		// The logger is named after the wrapped object's runtime class, not after LogWrapper.
		final Logger logger = LoggerFactory.getLogger(clazz);

		// The decision is made once, when wrapping: if debug logging is off at that moment, the
		// unwrapped runnable is returned and never logs, even if debug is enabled later.
		if (request == null || !logger.isDebugEnabled())
			return runnable;

		final String name = method.getName();

		return new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					handleEnter(request, logger, name, null);
					// With timing off, start and stop are both 0 and the duration passed is 0.
					// handleExit only uses the duration when timing() is set.
					final long start = request.timing() ? System.nanoTime() : 0;

					runnable.run();

					final long stop = request.timing() ? System.nanoTime() : 0;
					handleExit(request, logger, name, null, stop - start);
				}
				catch (RuntimeException e)
				{
					handleExceptionalExit(request, logger, name, e);
					// Rethrown unchanged after logging. Errors are not caught, so they pass
					// through without an exit or exception log.
					throw e;
				}
			}
		};
	}

	/**
	 * Takes a callable, examines the callables call method for the existence of a {@link Logging} annotation
	 * and wraps in a logging wrapper.
	 *
	 * @param callable must not be null
	 * @return a callable, decorated with a logging wrapper, if {@link Logging} was found, or the given callable otherwise.
	 */
	public static <T> Callable<T> withLogging(final Callable<T> callable)
	{
		Class<?> clazz = callable.getClass();
		Method method = findMethod(clazz, "call");
		final Logging request = method.getAnnotation(Logging.class);
		final Logger logger = LoggerFactory.getLogger(clazz);

		if (request == null || !logger.isDebugEnabled())
			return callable;

		final String name = method.getName();

		return new Callable<T>()
		{
			@Override
			public T call() throws Exception
			{
				try
				{
					handleEnter(request, logger, name, null);
					final long start = request.timing() ? System.nanoTime() : 0;

					T result = callable.call();

					final long stop = request.timing() ? System.nanoTime() : 0;
					handleExit(request, logger, name, result, stop - start);
					return result;
				}
				catch (Exception e)
				{
					handleExceptionalExit(request, logger, name, e);
					// Checked exceptions from call() are logged and rethrown as they are.
					throw e;
				}
			}
		};
	}

	/**
	 * Takes a function, examines the functions apply method for the existence of a {@link Logging} annotation
	 * and wraps in a logging wrapper.
	 *
	 * @param function must not be null
	 * @return a function, decorated with a logging wrapper, if {@link Logging} was found, or the given function otherwise.
	 */
	public static <F, T> Function<F, T> withLogging(final Function<F, T> function)
	{
		Class<? extends Function> clazz = function.getClass();
		// apply takes one argument whose type varies by implementation, so it is looked up by name
		// instead of with the no-argument findMethod.
		Method method = findFunctionMethod(clazz);
		final Logging request = method.getAnnotation(Logging.class);
		final Logger logger = LoggerFactory.getLogger(clazz);

		if (request == null || !logger.isDebugEnabled())
			return function;

		final String name = method.getName();

		return new Function<F, T>()
		{
			@Override
			public T apply(@Nullable final F from)
			{
				try
				{
					// A null argument is still wrapped in a one-element array, so it is logged as
					// a parameter rather than falling back to the plain entering message.
					handleEnter(request, logger, name, request.parameters() ? new Object[] { from } : null);
					final long start = request.timing() ? System.nanoTime() : 0;

					T result = function.apply(from);

					final long stop = request.timing() ? System.nanoTime() : 0;
					handleExit(request, logger, name, result, stop - start);
					return result;
				}
				catch (RuntimeException e)
				{
					handleExceptionalExit(request, logger, name, e);
					throw e;
				}
			}
		};
	}

	/**
	 * Finds the possible apply method. Careful, this does not work for a second apply method
	 */
	private static Method findFunctionMethod(Class<? extends Function> clazz)
	{
		Validate.notNull(clazz);
		for (final Method method : clazz.getDeclaredMethods())
		{
			if (method.getName().equals("apply"))
				return method;
		}
		// Walks up the superclasses until some class declares apply. If none does, the top of the
		// hierarchy gives null and Validate.notNull fails.
		return findFunctionMethod((Class<? extends Function>)clazz.getSuperclass());
	}

	private static Method findMethod(final Class<?> clazz, final String wellknownMethod, final Class<?>... paramTypes)
	{
		try
		{
			// getMethod finds public methods only, including inherited ones, so the annotation is
			// read from whichever class actually declares run or call.
			return clazz.getMethod(wellknownMethod, paramTypes);
		}
		catch (final SecurityException e)
		{
			// Reflection failures are made unchecked so the withLogging methods need no throws
			// clause.
			throw new RuntimeException(e);
		}
		catch (final NoSuchMethodException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static void handleEnter(final Logging request, final Logger logger, final String name, final @Nullable Object[] params)
	{
		if (request.enter())
		{
			// Null params means no parameter logging was requested, not an empty argument list.
			if (params != null)
				LogUtil.enteringWithParams(logger, name, params);
			else
				LogUtil.entering(logger, name);
		}
	}

	/**
	 * durationNanos is ignored unless timing() is set.
	 */
	public static void handleExit(final Logging request, final Logger logger, final String name, final @Nullable Object result, final long durationNanos)
	{
		if (request.exit())
		{
			if (request.result())
			{
				if (request.timing())
					LogUtil.exitingWithDuration(logger, name, durationNanos, result);
				else
					LogUtil.exiting(logger, name, result);
			}
			else
			{
				if (request.timing())
					LogUtil.exitingWithDuration(logger, name, durationNanos);
				else
					LogUtil.exiting(logger, name);
			}
		}
	}

	public static void handleExceptionalExit(final Logging request, final Logger logger, final String name, final Exception e)
	{
		if (request.exception())
			LogUtil.exitingExceptionally(logger, name, e);
	}
}
