/*
 * Decouples trail analysis from the caller: each trail is submitted to an executor and passed to
 * the wrapped monitor on a pool thread. Shutdown stops the executor and waits up to a minute for
 * queued work before the base class shuts down the wrapped monitor.
 */
package ch.ipi.esv.util.performance.trail.monitor;

import ch.ipi.esv.util.global.tuneables.Tunables;
import ch.ipi.esv.util.performance.trail.Trail;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

/**
 * <p>
 * Monitor that executes analysis of a trail in a separate thread, typically for performing possibly
 * expensive I/O operations.
 * </p>
 * 
 * 
 */
public class AsyncMonitor extends Monitor {

	private static final long THREAD_IDLE_SECONDS = 8;

	private static final int PRIORITY = Tunables.getInteger(AsyncMonitor.class, "thread_priority", 4);

	private static final ThreadFactory THREAD_FACTORY =
			new BasicThreadFactory.Builder().namingPattern("TrailMonitor-%d")
					.wrappedFactory(Executors.defaultThreadFactory()).daemon(false).priority(PRIORITY).build();

	private final ExecutorService executor;

	private AsyncMonitor(final ExecutorService executor, final Monitor next) {
		super(next);
		this.executor = executor;
	}

	public static ExecutorService createExecutor(final int numThreads, final int queueLength) {
		// The pool has one core thread, and a second starts only once the queue is full; with
		// threads and queue both full, CallerRunsPolicy runs the analysis on the submitting
		// thread. With the defaults of 2 and 100, two running trails plus 100 queued means the
		// next one runs inline.
		return new ThreadPoolExecutor(1, numThreads, THREAD_IDLE_SECONDS, TimeUnit.SECONDS,
				new ArrayBlockingQueue<Runnable>(queueLength), THREAD_FACTORY,
				new ThreadPoolExecutor.CallerRunsPolicy());
	}

	public static Monitor wrap(final ExecutorService async, final Monitor monitor) {
		return new AsyncMonitor(async, monitor);
	}

	@Override
	public void analyzeTrail(final Trail trail) {
		Future<?> analysis = executor.submit(new Runnable() {
			@Override
			public void run() {
				AsyncMonitor.this.invokeNext(trail);
			}
		});
		assert analysis != null;
	}

	@Override
	protected void performShutdown() {
		executor.shutdown();
		try {
			executor.awaitTermination(1, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			// Restores the interrupt flag instead of propagating it, so shutdown of the rest of
			// the chain still proceeds.
			Thread.currentThread().interrupt();
		}
	}
}
