package ch.ipi.esv.util.type.bridge.iteration;

import ch.ipi.esv.util.type.bridge.function.BiConsu;
import ch.ipi.esv.util.type.bridge.function.BinaryOp;
import ch.ipi.esv.util.type.bridge.function.Func;
import ch.ipi.esv.util.type.bridge.function.Sup;

import javax.annotation.Nonnull;

/**
 * A Collector is a reduction operation that accumulates input elements into a mutable result container,
 * optionally transforming the accumulated result into a final representation after all input elements
 * have been processed.
 *
 * @param <T> the type of input elements to the reduction operation
 * @param <A> the mutable accumulation type of the reduction operation (often
 *            hidden as an implementation detail)
 * @param <R> the result type of the reduction operation
 */
public interface Collectr<T, A, R> {

	/**
	 * A function that creates and returns A new mutable result container.
	 *
	 * @return a function which returns a new, mutable result container
	 */
	@Nonnull
	public abstract Sup<A> supplier();

	/**
	 * A function that folds a value into a mutable result container.
	 *
	 * @return a function which folds a value into a mutable result container
	 */
	@Nonnull
	public abstract BiConsu<A, T> accumulator();

	/**
	 * A function that combines two partial result containers.
	 *
	 * @return a function which combines two partial results
	 */
	@Nonnull
	public abstract BinaryOp<A> combiner();

	/**
	 * Perform the final transformation from the intermediate accumulation type {@code A}
	 * to the final result type {@code R}.
	 *
	 * @return A function which transforms the intermediate result to the final
	 * result
	 */
	@Nonnull
	public abstract Func<A, R> finisher();
}
