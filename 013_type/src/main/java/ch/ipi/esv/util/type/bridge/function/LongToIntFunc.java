package ch.ipi.esv.util.type.bridge.function;

import ch.ipi.esv.util.type.bridge.FunctionalInterface;

/**
 * Represents a function that accepts a long-valued argument and produces an int-valued result
 */
@FunctionalInterface
public interface LongToIntFunc {

	/**
	 * apply the function
	 * @param value the long input value
	 * @return the int result of the function
	 */
	int applyAsInt(long value);
}
