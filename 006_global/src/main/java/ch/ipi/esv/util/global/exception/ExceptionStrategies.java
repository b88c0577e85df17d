/*
 * Resolves an ExceptionProcessor for an intercepted target's class from its ExceptionStrategy
 * annotation, caches it per class, and applies it to a caught throwable. A class with no
 * annotation, or whose lookup fails, gets no processor, and apply then returns the original
 * throwable. Several processor classes are combined into a Chain, where the first processor that
 * replaces the throwable decides the result.
 */
package ch.ipi.esv.util.global.exception;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ComputationException;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.interceptor.InvocationContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExceptionStrategies
{

	private static final Logger LOG = LoggerFactory.getLogger(ExceptionStrategies.class);

	/**
	 * A sentinel for classes without a strategy; it is cached so the annotation lookup runs once
	 * per class, and getExceptionProcessor maps it to null.
	 */
	private static final ExceptionProcessor NONE = new ExceptionProcessor()
	{
		@Override
		public Throwable apply(Throwable t, long id)
		{
			return null;
		}
	};

	/**
	 * Failures to instantiate processor classes are wrapped in ComputationException, which
	 * getExceptionProcessor catches and logs.
	 */
	private static final CacheLoader<Class<?>, ExceptionProcessor> LOOKUP_PROCESSOR =
			new CacheLoader<Class<?>, ExceptionProcessor>()
			{
				@SuppressWarnings("ConstantConditions")
				@Override
				public ExceptionProcessor load(Class<?> target)
				{
					assert (target != null);
					try
					{
						ExceptionStrategy strategy =
								target.getAnnotation(ExceptionStrategy.class);
						if (strategy == null)
						{
							return NONE;
						}
						else
						{
							return chain(strategy.value());
						}
					}
					catch (InstantiationException ex)
					{
						throw new ComputationException(ex);
					}
					catch (IllegalAccessException ex)
					{
						throw new ComputationException(ex);
					}
				}
			};

	/**
	 * Weak keys let an entry be dropped once its class is no longer referenced, and lookups
	 * compare classes by identity.
	 */
	private static final LoadingCache<Class<?>, ExceptionProcessor> PROCESSORS_BY_TARGET =
			CacheBuilder.newBuilder()
					.weakKeys()
					.build(LOOKUP_PROCESSOR);

	private ExceptionStrategies()
	{
	}

	@Nonnull
	@SuppressWarnings("ConstantConditions")
	public static Throwable apply(InvocationContext ctx, Throwable t, long id)
	{
		ExceptionProcessor processor = getExceptionProcessor(ctx);
		if (processor == null)
		{
			return t;
		}
		else
		{
			Throwable processed = processor.apply(t, id);
			// A null result means the original is rethrown, so this method always returns a
			// non-null Throwable.
			return processed == null ? t : processed;
		}
	}

	@CheckForNull
	public static ExceptionProcessor getExceptionProcessor(InvocationContext ctx)
	{
		Class<?> target = ctx.getTarget().getClass();
		return getExceptionProcessor(target);
	}

	@CheckForNull
	public static ExceptionProcessor getExceptionProcessor(Class<?> target)
	{
		try
		{
			ExceptionProcessor processor = PROCESSORS_BY_TARGET.getUnchecked(target);
			// Example: a target without the annotation loads NONE, so null is returned and apply
			// hands back t unchanged.
			return NONE == processor ? null : processor;
		}
		catch (ComputationException ex)
		{
			LOG.debug("Failed to get exception processor strategy for {}. {}",
					target, ex.getCause().getMessage());
			return null;
		}
	}

	private static ExceptionProcessor chain(
			Class<? extends ExceptionProcessor>[] processors)
			throws InstantiationException, IllegalAccessException
	{
		switch (processors.length)
		{
			// An empty annotation value behaves like having no annotation at all.
			case 0:
				return NONE;
			case 1:
				// A single class is instantiated directly, without the Chain wrapper.
				return processors[0].newInstance();
			default:
				return new Chain(processors);
		}
	}

	private static class Chain implements ExceptionProcessor
	{

		private final ExceptionProcessor[] processors;

		@SuppressWarnings("ConstantConditions")
		private Chain(Class<? extends ExceptionProcessor>[] processorClasses)
				throws InstantiationException, IllegalAccessException
		{
			this.processors = new ExceptionProcessor[processorClasses.length];
			for (int i = 0; i < processorClasses.length; i++)
			{
				processors[i] = processorClasses[i].newInstance();
			}
		}

		@CheckForNull
		@Override
		public Throwable apply(Throwable t, long id)
		{
			for (ExceptionProcessor proc : processors)
			{
				Throwable result = proc.apply(t, id);
				// Processors run in their declared order; the first one that returns something
				// other than null or t decides, and the rest are skipped.
				if (result != null && result != t)
				{
					return result;
				}
			}
			// No processor replaced the throwable, so apply rethrows the original.
			return null;
		}
	}

}
