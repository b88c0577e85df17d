package ch.ipi.esv.util.type.bridge.iteration;

import ch.ipi.esv.util.type.bridge.function.Consu;

import javax.annotation.CheckForNull;

/**
 * Traverses and partitions the elements of a source, analog of {@link java.util.Spliterator} over {@link Consu}.
 * @param <T> item type
 */
public interface Splitr<T> {

	/** performs {@code action} on the next element, if any; @return whether there was one */
	boolean tryAdvance(Consu<? super T> action);

	/** performs {@code action} on each remaining element */
	void forEachRemaining(Consu<? super T> action);

	/** splits off a prefix of the remaining elements, or null if this splitr can't be split */
	@CheckForNull Splitr<T> trySplit();

	/** @return an estimate of the remaining elements */
	long estimateSize();

	/** @return the exact number of remaining elements, or -1 if unknown */
	long getExactSizeIfKnown();

	/** @return the characteristics, in {@link java.util.Spliterator} flag values */
	int characteristics();
}
