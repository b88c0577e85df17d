package ch.ipi.esv.util.type.bridge.function;

import ch.ipi.esv.util.type.bridge.FunctionalInterface;

/**
 * A function valued as a long
 * @param <T> the input type
 */
@FunctionalInterface
public interface ToLongFunc<T> {

	/** apply the function */
	long applyAsLong(T value);
}
