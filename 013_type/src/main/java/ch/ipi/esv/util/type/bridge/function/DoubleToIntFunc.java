package ch.ipi.esv.util.type.bridge.function;

import ch.ipi.esv.util.type.bridge.FunctionalInterface;

/**
 * A double valued function with an int as the result type
 */
@FunctionalInterface
public interface DoubleToIntFunc {

	/**
	 * applies the function
	 * @param value the arg
	 * @return the function result
	 */
	int applyAsInt(double value);
}
