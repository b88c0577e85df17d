package ch.ipi.esv.util.type.bridge.function;

import ch.ipi.esv.util.type.bridge.FunctionalInterface;

/**
 * An int valued bi function
 * @param <T> the left type
 * @param <U> the right type
 */
@FunctionalInterface
public interface ToIntBiFunc<T, U> {

	/** apply functions */
	int applyAsInt(T t, U u);
}
