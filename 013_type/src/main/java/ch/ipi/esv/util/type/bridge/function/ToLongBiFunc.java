package ch.ipi.esv.util.type.bridge.function;

import ch.ipi.esv.util.type.bridge.FunctionalInterface;

/**
 * A long valued biFunction
 * @param <T> the left type
 * @param <U> the right type
 */
@FunctionalInterface
public interface ToLongBiFunc<T, U> {

	/**
	 * Two-argument function whose primitive long result is never null.
	 */
	long applyAsLong(T t, U u);
}
