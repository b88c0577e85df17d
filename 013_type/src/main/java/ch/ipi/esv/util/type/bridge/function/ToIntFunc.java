package ch.ipi.esv.util.type.bridge.function;

import ch.ipi.esv.util.type.bridge.FunctionalInterface;

/**
 * An int valued function
 * @param <T> the input type
 */
@FunctionalInterface
public interface ToIntFunc<T> {

	/**
	 * apply the function
	 * @param value the input
	 * @return the function result
	 */
	int applyAsInt(T value);
}
