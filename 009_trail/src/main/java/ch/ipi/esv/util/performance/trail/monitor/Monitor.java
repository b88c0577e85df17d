/*
 * Base of a chain of trail analyzers: subclasses do their work in analyzeTrail and call invokeNext
 * to pass the trail on, and shutdown runs performShutdown guarded by the running flag, then
 * cascades down the chain.
 */
package ch.ipi.esv.util.performance.trail.monitor;

import ch.ipi.esv.util.performance.trail.Trail;

/**
 * <p>
 * Trail monitor.
 * </p>
 * 
 */
public abstract class Monitor implements Trail.Analyzer {

	private boolean running = true;

	private final Monitor next;

	protected Monitor(final Monitor next) {
		this.next = next;
	}

	@Override
	public abstract void analyzeTrail(Trail trail);

	protected void invokeNext(final Trail trail) {
		if (next != null) {
			next.analyzeTrail(trail);
		}
	}

	@Override
	public synchronized void shutdown() {
		if (running) {
			performShutdown();
			running = false;
		}
		if (next != null) {
			next.shutdown();
		}
	}

	protected abstract void performShutdown();
}
