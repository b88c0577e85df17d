package ch.ipi.esv.util.type;

import ch.ipi.esv.util.type.collection.ThreadBindings;
import ch.ipi.esv.util.type.tuple.Tuple2;
import ch.ipi.esv.util.type.tuple.Tuples;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ComputationException;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Unchecked exception that carries every failure collected in one failure-collecting block as
 * (message, cause) pairs, in the order they were collected.
 */
public class MultiCauses extends RuntimeException
{
	private static final long serialVersionUID = 1018342160L;

	private static final Predicate<Object> IS_EXCEPTION = Predicates.instanceOf(Exception.class);
	private static final String FAILURES_KEY = "*failures*";
	private static final String MULTI_CAUSES = "multiple causes";

	/**
	 * Immutable copy taken at construction, so later changes to the source list do not show here.
	 */
	private final List<Tuple2<String, Throwable>> causes;

	public MultiCauses(Iterable<? extends Tuple2<String, Throwable>> causes)
	{
		this(MULTI_CAUSES, causes);
	}

	public MultiCauses(String message, Iterable<? extends Tuple2<String, Throwable>> causes)
	{
		// The standard cause stays null because there can be many causes. Callers must read
		// getCauses() instead of getCause().
		super(message, null);
		this.causes = ImmutableList.copyOf(causes);
	}

	public List<Tuple2<String, Throwable>> getCauses()
	{
		return causes;
	}

	@Override
	public String toString()
	{
		// Prints the message, then one "* message" line per failure, each followed by its stack
		// trace when the cause is non-null.
		final StringBuilder msg = new StringBuilder("Causes:\n");
		msg.append(getMessage()).append("\n");

		for (Tuple2<String, Throwable> c : causes)
		{
			msg.append("* ").append(c.getFirst()).append('\n');
			final Throwable cause = c.getSecond();
			if (cause != null)
			{
				msg.append(ExceptionUtils.getStackTrace(cause));
			}
		}
		return msg.toString();
	}

	/**
	 * An unchecked exception to abort the current collection block's flow.
	 */
	public static class AbortException extends RuntimeException
	{
		private static final long serialVersionUID = 1018342160L;

		private AbortException(@Nullable final String abortMessage)
		{
			super(abortMessage);
		}
	}

	/**
	 * Thrown into the enclosing collecting call, which catches it and throws a MultiCauses
	 * carrying this message.
	 */
	private static void abortCollection(final String abortMessage)
	{
		throw new AbortException(abortMessage);
	}

	/**
	 * Returns normally when nothing has been collected yet. Outside a collecting block this throws
	 * AssertionError.
	 */
	public static void abortIfFailures(@Nullable final String abortMessage)
	{
		if (hasFailures())
		{
			abortCollection(abortMessage);
		}
	}

	public static boolean hasFailures()
	{
		return !getFailureCollection().isEmpty();
	}

	@Nonnull
	public static List<Tuple2<String, Throwable>> getCollectedFailures()
	{
		return ImmutableList.copyOf(getFailureCollection());
	}

	/**
	 * The replacer sees an immutable snapshot, and its result must not be null. The list is
	 * cleared only after the replacer returns, so a throwing replacer leaves the failures
	 * unchanged.
	 */
	public static void replaceCollectedFailures(
			final Function<List<Tuple2<String, Throwable>>, ? extends Iterable<Tuple2<String, Throwable>>> replacer)
	{
		final List<Tuple2<String, Throwable>> failures = getFailureCollection();

		final List<Tuple2<String, Throwable>> argument = ImmutableList.copyOf(failures);
		final Iterable<Tuple2<String, Throwable>> replaced = replacer.apply(argument);
		Validate.notNull(replaced);

		failures.clear();
		Iterables.addAll(failures, replaced);
	}

	@Nonnull
	private static List<Tuple2<String, Throwable>> getFailureCollection()
	{
		// The list is bound under FAILURES_KEY by collecting. Null means the thread is not inside
		// any collecting block.
		final List<Tuple2<String, Throwable>> failures = ThreadBindings.get(FAILURES_KEY);
		if (failures == null)
		{
			throw new AssertionError("current thread is not collecting failures");
		}
		return failures;
	}

	public static void closeMany(final Object first, final Object... more) throws MultiCauses
	{
		closeMany(Lists.asList(first, more));
	}

	/**
	 * Tries to close every AutoCloseable even after one fails. Each failure is collected, and one
	 * MultiCauses is thrown once all have been tried.
	 */
	public static void closeMany(final Iterable<?> objs) throws MultiCauses
	{
		collecting(new Runnable() {
			@Override
			public void run()
			{
				for (final Object c : objs)
				{
					// only AutoCloseable instances are closed, others are skipped
					if (c instanceof AutoCloseable)
					{
						try
						{
							((AutoCloseable) c).close();
						}
						catch (Exception e)
						{
							collect("close failed", e);
						}
					}
				}
			}
		});
	}

	/**
	 * Collect a failure. If this method is called from a thread not enclosed by failure collection, then an
	 * {@link AssertionError} is thrown.
	 *
	 * At least one of <tt>msg</tt> or <tt>cause</tt> must not be <tt>null</tt>.
	 *
	 * @param msg
	 *          describes the failure that occurred
	 * @param cause
	 *          the error that occurred
	 */
	public static void collect(@Nullable final String msg, @Nullable final Throwable cause) throws ComputationException
	{
		final Tuple2<String, Throwable> failure = makeFailure(msg, cause);
		getFailureCollection().add(failure);
	}

	/**
	 * Begin a failure-collecting block.
	 *
	 * @param r
	 *          the runnable block in which failures may be collected
	 */
	public static void collecting(final Runnable r) throws MultiCauses
	{
		// Executors.callable yields a null result, so this overload returns nothing.
		collecting(Executors.callable(r));
	}

	/**
	 * Begin a failure-collecting block.
	 *
	 * @param <T>
	 *          the result type, see {@link #collecting(String, String, Predicate, Callable)}
	 * @param c
	 *          the callable block in which failures may be collected
	 * @return the result of the block
	 */
	public static <T> T collecting(final Callable<T> c) throws MultiCauses
	{
		// Defaults: no messages, and only Exception instances are collected as call failures.
		// Errors and other Throwables propagate as ComputationException.
		return collecting(null, null, IS_EXCEPTION, c);
	}

	/**
	 * Begin a failure-collecting block.
	 *
	 * @param multiMessage
	 *          optional message describing the multi-causes failure
	 * @param callFailureMessage
	 *          optional message describing a failure of the <tt>Callable</tt>'s <tt>call</tt> method
	 * @param shouldCollectCallFailure
	 *          determines whether an abnormal completion of the <tt>Callable</tt>'s <tt>call</tt> method is to be collected
	 *          as failure
	 * @param r
	 *          the runnable block in which failures may be collected
	 */
	public static void collecting(@Nullable final String multiMessage, @Nullable final String callFailureMessage,
			final Predicate<? super Throwable> shouldCollectCallFailure, final Runnable r) throws MultiCauses,
			ComputationException
	{
		collecting(multiMessage, callFailureMessage, shouldCollectCallFailure, Executors.callable(r));
	}

	/**
	 * Begin a failure-collecting block.
	 *
	 * @param <T>
	 *          the result type, see {@link #collecting(String, String, Predicate, Callable)}
	 * @param multiMessage
	 *          optional message describing the multi-causes failure
	 * @param callFailureMessage
	 *          optional message describing a failure of the <tt>Callable</tt>'s <tt>call</tt> method
	 * @param shouldCollectCallFailure
	 *          determines whether an abnormal completion of the <tt>Callable</tt>'s <tt>call</tt> method is to be collected
	 *          as failure
	 * @param c
	 *          the callable block in which failures may be collected
	 * @return the result of the block
	 */
	public static <T> T collecting(@Nullable final String multiMessage, @Nullable final String callFailureMessage,
			final Predicate<? super Throwable> shouldCollectCallFailure, final Callable<T> c) throws MultiCauses,
			ComputationException
	{
		T result = null;
		AbortException aborting = null;
		boolean rethrowCallFailure = false;
		// Each block gets its own list, bound only while the callable runs.
		final List<Tuple2<String, Throwable>> failures = Lists.newLinkedList();

		try
		{
			result = ThreadBindings.withBindings(ImmutableMap.<String, List<Tuple2<String, Throwable>>> of(FAILURES_KEY,
					failures), c);
		}
		// abort collecting
		catch (final AbortException e)
		{
			// An abort is not collected as a failure. Its message replaces multiMessage in the
			// thrown MultiCauses.
			aborting = e;
		}
		catch (final Throwable t)
		{
			// collect the call failure
			if (shouldCollectCallFailure.apply(t))
			{
				final Tuple2<String, Throwable> callFailure = makeFailure(callFailureMessage, t);
				failures.add(callFailure);
			}
			// obtain a computation exception
			else
			{
				rethrowCallFailure = true;
				// Always throws. The finally block then sees rethrowCallFailure and skips
				// MultiCauses, so the ComputationException propagates.
				throwAsComputationException(t);
			}
		}
		finally
		{
			// propagate the failures
			if (rethrowCallFailure || failures.isEmpty())
			{
				// Aborting with no failures is a contract breach. abortIfFailures only aborts when
				// failures exist.
				if (aborting != null)
				{
					throw new AssertionError("should not abort when no failures are present");
				}
			}
			else
			{
				final String msg = aborting == null ? multiMessage : aborting.getMessage();
				// Throwing from finally discards the pending result and any pending exception. The
				// abort message takes precedence over multiMessage.
				throw msg == null ? new MultiCauses(failures) : new MultiCauses(msg, failures);
			}
		}
		// Reached only when no failures were collected.
		return result;
	}

	private static Tuple2<String, Throwable> makeFailure(@Nullable final String msg, @Nullable final Throwable cause)
	{
		Validate.isTrue(msg != null || cause != null, "at least the message or the cause must be given");
		// With msg null and cause new IOException("disk"), the message becomes "IOException:
		// disk". With cause null, a RuntimeException is created, so every pair holds a non-null
		// Throwable.
		final String message = msg == null ? ExceptionUtils.getMessage(cause) : msg;
		final Throwable t = cause == null ? new RuntimeException(message) : cause;
		return Tuples.pair(message, t);
	}

	/**
	 * Throw the given throwable as a <tt>ComputationException</tt>.
	 *
	 * @param t
	 *          the exception to cast and throw
	 */
	private static void throwAsComputationException(final Throwable t)
	{
		// An existing ComputationException is thrown as is, so it is not wrapped twice.
		throw t instanceof ComputationException ? (ComputationException) t : new ComputationException(t);
	}
}
