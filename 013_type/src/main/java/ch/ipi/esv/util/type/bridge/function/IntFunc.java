package ch.ipi.esv.util.type.bridge.function;

import ch.ipi.esv.util.type.bridge.FunctionalInterface;

/**
 * Represents a function that accepts an int-valued argument and produces a result
 * @param <R> the result type
 */
@FunctionalInterface
public interface IntFunc<R> {

	/**
	 * Maps an int to an R; only the result is an object.
	 */
	R apply(int value);
}
