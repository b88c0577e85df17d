/*
 * Logs debug-level entry, exit, duration and exceptions for intercepted calls whose method carries
 * Logging, and hands the choice of message to the handle methods of LogWrapper. Business calls
 * read the annotation from the invoked method. PostConstruct and PreDestroy callbacks instead
 * search the target's class hierarchy for the method bearing that lifecycle annotation and read
 * Logging from it. The call just proceeds without logging when the disabled flag is set, the
 * annotation is missing, or the declaring class's logger is below debug.
 */
package ch.ipi.esv.util.logging.interceptor;

import ch.ipi.esv.util.global.JEEInterceptor;
import ch.ipi.esv.util.global.tuneables.Tunables;

import com.google.common.base.Throwables;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import javax.annotation.CheckForNull;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingInterceptor implements JEEInterceptor
{
	private static final long serialVersionUID = 1717938652L;

	/**
	 * Read once at class initialization; when true, every interception only proceeds, with no
	 * reflection.
	 */
	private static final boolean	INTERCEPTOR_DISABLE	= Tunables.getDisabled(LoggingInterceptor.class);

	@PostConstruct
	public void logPostConstruction(final InvocationContext invocation)
	{
		withLogsForLifecycleCallback(PostConstruct.class, invocation);
	}

	@PreDestroy
	public void logPreDestroy(final InvocationContext invocation)
	{
		withLogsForLifecycleCallback(PreDestroy.class, invocation);
	}

	@AroundInvoke
	public Object logInvoke(final InvocationContext invocation) throws Exception
	{
		return withLogs(invocation);
	}


	/**
	 * Lifecycle callbacks are slightly different as the annotated method and the ctx method differ.<br>
	 * This method takes care of that.
	 */
	private void withLogsForLifecycleCallback(final Class<? extends Annotation> type, final InvocationContext invocation)
	{
		if (INTERCEPTOR_DISABLE)
			proceedWithoutCheckedExceptions(invocation);
		else
		{
			final Method method = findCallback(invocation.getTarget().getClass(), type);

			if (method == null)
			{
				proceedWithoutCheckedExceptions(invocation);
				return;
			}

			final String name = method.getName();
			final Logging request = method.getAnnotation(Logging.class);
			// The logger is named after the declaring class, so a callback inherited from a parent
			// logs under the parent's logger.
			final Logger logger = LoggerFactory.getLogger(method.getDeclaringClass());

			if (request == null || !logger.isDebugEnabled())
			{
				proceedWithoutCheckedExceptions(invocation);
				return;
			}

			try
			{
				LogWrapper.handleEnter(request, logger, name, null);
				// With timing off, start and stop are both zero, so the duration passed on is 0.
				final long start = request.timing() ? System.nanoTime() : 0;

				invocation.proceed();

				final long stop = request.timing() ? System.nanoTime() : 0;
				LogWrapper.handleExit(request, logger, name, null, stop - start);
			}
			catch (Exception e)
			{
				LogWrapper.handleExceptionalExit(request, logger, name, e);
				// Throwables.propagate rethrows runtime exceptions unchanged and wraps checked
				// ones in RuntimeException, since the lifecycle methods declare no checked
				// exceptions.
				throw Throwables.propagate(e);
			}
		}
	}

	private void proceedWithoutCheckedExceptions(final InvocationContext invocation)
	{
		try
		{
			invocation.proceed();
		}
		catch (Exception e)
		{
			Throwables.propagate(e);
		}
	}

	/**
	 * Find the effective {@link Method} marked with the given annotation. Parent classes will be examined if the
	 * given target class does not implement that method.
	 */
	@CheckForNull
	private Method findCallback(final Class<? extends Object> target, final Class<? extends Annotation> type)
	{
		for (final Method m : target.getDeclaredMethods())
		{
			// The first annotated method returned by getDeclaredMethods wins, so a subclass method
			// hides its parent's.
			if (m.getAnnotation(type) != null)
				return m;
		}
		final Class<?> parent = target.getSuperclass();
		// Object's superclass is null, which ends the search with null and makes the callback
		// proceed unlogged.
		return parent == null ? null : findCallback(parent, type);
	}

	private Object withLogs(final InvocationContext invocation) throws Exception
	{
		if (INTERCEPTOR_DISABLE)
			return invocation.proceed();

		final Method method = invocation.getMethod();
		final Logging request = method.getAnnotation(Logging.class);
		if (request == null)
			return invocation.proceed();

		final Logger logger = LoggerFactory.getLogger(method.getDeclaringClass());
		if (!logger.isDebugEnabled())
			return invocation.proceed();

		final String name = method.getName();

		try
		{
			// Parameters are passed only when requested; null makes handleEnter use the plain
			// entering message.
			LogWrapper.handleEnter(request, logger, name, request.parameters() ? invocation.getParameters() : null);
			final long start = request.timing() ? System.nanoTime() : 0;

			Object result = invocation.proceed();

			final long stop = request.timing() ? System.nanoTime() : 0;
			LogWrapper.handleExit(request, logger, name, result, stop - start);
			return result;
		}
		catch (Exception e)
		{
			LogWrapper.handleExceptionalExit(request, logger, name, e);
			throw e;
		}
	}
}
