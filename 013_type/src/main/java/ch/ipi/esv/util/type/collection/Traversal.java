/*
 * Describes a service that queues submitted jobs, each an iterable of items, in a backlog and runs
 * workers on a given executor to consume them.
 */
package ch.ipi.esv.util.type.collection;

import com.google.common.util.concurrent.Service;

import java.util.concurrent.Executor;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nonnull;

public interface Traversal<T, S extends Iterable<? extends T>>
		extends
		Service {

	void startWorker(final Executor exec);

	@CheckReturnValue
	boolean submit(S job);

	@CheckReturnValue
	boolean submitAll(Iterable<? extends S> jobs);

	@Nonnull
	Iterable<? extends Iterable<T>> getBacklog();
}
