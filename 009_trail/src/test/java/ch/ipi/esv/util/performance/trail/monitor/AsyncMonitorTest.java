/*
 * Checks that AsyncMonitor runs analyses on its worker thread. When that single worker is busy and
 * the one-slot queue is full, the caller's thread runs the analysis instead. On shutdown it waits
 * for queued work and shuts the wrapped monitor down exactly once.
 */
package ch.ipi.esv.util.performance.trail.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ipi.esv.util.performance.trail.StackTrailManager;
import ch.ipi.esv.util.performance.trail.Trail;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class AsyncMonitorTest {

	@Test
	void analyzesInTheBackgroundAndInTheCallerWhenTheQueueIsFull() throws Exception {
		final List<String> threads = new CopyOnWriteArrayList<>();
		final CountDownLatch release = new CountDownLatch(1);
		final AtomicInteger shutdowns = new AtomicInteger();
		// Records the name of each calling thread; on a worker thread it blocks until released, so
		// the queue fills up.
		Monitor last = new Monitor(null) {
			@Override
			public void analyzeTrail(final Trail trail) {
				String name = Thread.currentThread().getName();
				threads.add(name);
				try {
					// Worker threads are recognized by the TrailMonitor- prefix in their names.
					if (name.startsWith("TrailMonitor-"))
						release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}

			@Override
			protected void performShutdown() {
				shutdowns.incrementAndGet();
			}
		};
		Monitor async = AsyncMonitor.wrap(AsyncMonitor.createExecutor(1, 1), last);
		Trail t = new StackTrailManager().record("A");

		async.analyzeTrail(t); // taken by the single worker, which blocks
		async.analyzeTrail(t); // queued
		async.analyzeTrail(t); // queue full: runs in this thread
		assertTrue(threads.contains(Thread.currentThread().getName()), threads.toString());
		// Releasing the worker lets it finish the first analysis and the queued one.
		release.countDown();

		async.shutdown(); // waits for the queued analyses
		assertEquals(3, threads.size());
		// Two analyses ran on the worker and one in the test thread.
		assertEquals(2, threads.stream().filter(n -> n.startsWith("TrailMonitor-")).count());
		// A second shutdown must not shut the wrapped monitor down again.
		async.shutdown();
		assertEquals(1, shutdowns.get());
	}
}
