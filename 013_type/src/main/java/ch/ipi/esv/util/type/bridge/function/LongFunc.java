package ch.ipi.esv.util.type.bridge.function;

import ch.ipi.esv.util.type.bridge.FunctionalInterface;

/**
 * Represents a function that accepts a long-valued argument and produces a result
 * @param <R> the result type
 */
@FunctionalInterface
public interface LongFunc<R> {

	/**
	 * Maps a long to an R; only the result is an object.
	 */
	R apply(long value);
}
