/*
 * Applies a function to every item of jobs submitted to a Guava Service. submit turns each job
 * into a backlog entry and queues it while the service is new, starting or running. startWorker
 * starts the service if it is new, then runs a Traverser on the executor. The Traverser loops
 * while the service runs, polling the queue with a timeout and applying the function to each item
 * of each job. A runtime exception from any job marks the service failed, which ends every worker
 * loop. With stopIfEmptyBacklog set, a worker that finds the queue empty stops the service.
 */
package ch.ipi.esv.util.type.collection;

import ch.ipi.esv.util.global.tuneables.Tunables;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Queues;
import com.google.common.util.concurrent.AbstractService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Traversals {
	private Traversals() {
	}

	public static abstract class AbstractTraversal<T, S extends Iterable<? extends T>, B extends Iterable<T>>
			extends
			AbstractService
			implements
			Traversal<T, S> {

		private static final Logger			LOG								= LoggerFactory.getLogger(AbstractTraversal.class);
		private static final boolean		VERBOSE							= Tunables.getVerbose(AbstractTraversal.class, false);
		/**
		 * This is how long each poll waits, and so how often a worker rechecks whether the service
		 * still runs.
		 */
		private static final long			TRAVERSER_TIMEOUT_MILLIS		= Tunables.getLong(AbstractTraversal.class, "traverser_timeout_millis", 500L);
		/**
		 * Accepting jobs in NEW lets work be queued before any worker starts.
		 */
		private static final Set<State>		ACCEPT_SUBMIT_STATES			= EnumSet.of(State.NEW, State.STARTING, State.RUNNING);
		private final BlockingQueue<B>		backlog							= Queues.newLinkedBlockingQueue();
		private final Function<? super T, ?>	traversalFunction;
		private final boolean				stopIfEmptyBacklog;

		protected AbstractTraversal(final Function<? super T, ?> traversalFunction, final boolean stopIfEmptyBacklog) {
			this.traversalFunction = traversalFunction;
			this.stopIfEmptyBacklog = stopIfEmptyBacklog;
		}

		@Override
		protected void doStart() {
			notifyStarted();
		}

		@Override
		protected void doStop() {
			notifyStopped();
		}

		@Override
		public boolean submitAll(final Iterable<? extends S> jobs) {
			// After the first rejected job, the && skips submit for the remaining jobs and the
			// result stays false.
			boolean submitted = true;
			for (final S job : jobs) {
				submitted = submitted && submit(job);
			}
			return submitted;
		}

		@Override
		public boolean submit(final S job) {
			if (!ACCEPT_SUBMIT_STATES.contains(state())) {
				return false;
			}
			return backlog.offer(transformToBacklogEntry(job));
		}

		@Nonnull
		protected abstract B transformToBacklogEntry(S job);

		@Override
		public Iterable<? extends Iterable<T>> getBacklog() {
			return getBacklogAsList();
		}

		@Nonnull
		protected List<B> getBacklogAsList() {
			return Lists.newArrayList(backlog.iterator());
		}

		@Nonnull
		protected Optional<B> pollJob(final long timeout, final TimeUnit unit) {
			// The stop is requested before the running check. doStop notifies synchronously, so
			// the check below already sees the service as not running and returns absent.
			if (this.stopIfEmptyBacklog && backlog.peek() == null) {
				if (VERBOSE) {
					LOG.debug("backlog is empty, trigger stop");
				}
				stopAsync();
			}
			if (!isRunning()) {
				return Optional.absent();
			}
			try {
				final B job = backlog.poll(timeout, unit);
				if (VERBOSE) {
					LOG.debug("polled job: {}", job == null ? "null" : job.getClass().getName());
				}
				return Optional.fromNullable(job);
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
				return Optional.absent();
			}
		}

		/**
		 * The direct executor runs the worker on the calling thread. The call blocks until the
		 * service leaves RUNNING or the thread is interrupted, then rethrows any failure cause.
		 */
		public void traverse() {
			startWorker(MoreExecutors.directExecutor());
			if (State.FAILED.equals(state())) {
				Throwables.propagate(failureCause());
			}
		}

		@Override
		public void startWorker(final Executor exec) {
			// startAsync is called only from NEW, so several workers can share one service. A
			// worker started after the service has stopped exits at once.
			if (State.NEW.equals(state())) {
				startAsync();
			}
			exec.execute(createTraverser());
		}

		protected void traverseItems(final Iterable<? extends T> items) {
			for (final T item : items) {
				traversalFunction.apply(item);
			}
		}

		protected void handleSuccess(final Iterable<? extends T> job) {
			// ignore
		}

		/**
		 * notifyFailed moves the service to FAILED, which ends every worker's loop after its
		 * current job.
		 */
		protected void handleFailure(final Iterable<? extends T> job, final Throwable cause) {
			LOG.debug("traversal failed", cause);
			notifyFailed(cause);
		}

		@Nonnull
		protected Runnable createTraverser() {
			return new Traverser<>(this, TRAVERSER_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
		}

		protected static class Traverser<T, B extends Iterable<T>> implements Runnable {
			private final long					timeout;
			private final TimeUnit				timeoutUnit;
			private final AbstractTraversal<T, ?, B>	traversal;

			protected Traverser(final AbstractTraversal<T, ?, B> traversal, final long timeout, final TimeUnit timeoutUnit) {
				this.traversal = traversal;
				this.timeout = timeout;
				this.timeoutUnit = timeoutUnit;
			}

			@Nonnull
			protected Optional<? extends Iterable<T>> getNextJob() {
				return traversal.pollJob(this.timeout, this.timeoutUnit);
			}

			protected void traverseItems(final Iterable<? extends T> items) {
				traversal.traverseItems(items);
			}

			protected void handleSuccess(final Iterable<? extends T> items) {
				traversal.handleSuccess(items);
			}

			protected void handleFailure(final Iterable<? extends T> items, final Throwable cause) {
				traversal.handleFailure(items, cause);
			}

			@Override
			public void run() {
				if (VERBOSE) {
					LOG.debug("start traverser");
				}
				try {
					final Thread t = Thread.currentThread();
					// Only RuntimeExceptions from a job are routed to handleFailure; an Error
					// escapes run directly.
					while (this.traversal.isRunning()) {
						final Optional<? extends Iterable<T>> job = getNextJob();
						if (t.isInterrupted()) {
							LOG.debug("thread has interrupt flag set, aborting traversal");
							return; // end traversal
						}
						if (job.isPresent()) {
							final Iterable<T> j = job.get();
							try {
								traverseItems(j);
								handleSuccess(j);
							} catch (final RuntimeException e) {
								handleFailure(j, e);
							}
						}
					}
				} catch (final RuntimeException e) {
					LOG.debug("traversal failure", e);
					throw e;
				}
			}

		}
	}

	/**
	 * Each submitted job is copied into a KeyList when it is queued.
	 */
	public static class IntegerTraverser<S extends Iterable<Integer>> extends AbstractTraversal<Integer, S, KeyList> {

		protected IntegerTraverser(final Function<? super Integer, ?> traversalFunction, final boolean stopIfEmptyBacklog) {
			super(traversalFunction, stopIfEmptyBacklog);
		}

		@Override
		protected KeyList transformToBacklogEntry(final S job) {
			return KeyList.copyOf(job);
		}
	}

}
