package ch.ipi.esv.util.type.bridge.function;

import ch.ipi.esv.util.type.bridge.FunctionalInterface;

/**
 * An int valued function producing a double result
 */
@FunctionalInterface
public interface IntToDoubleFunc {

	/**
	 * Apply the function
	 * @param value the int to use
	 * @return produced double
	 */
	double applyAsDouble(int value);
}
