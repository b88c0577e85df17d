package ch.ipi.esv.util.type.bridge.function;

import ch.ipi.esv.util.type.bridge.FunctionalInterface;

/**
 * A long valued function producing a double result
 */
@FunctionalInterface
public interface LongToDoubleFunc {

	/**
	 * apply the function
	 * @param value the long value
	 * @return resulting double
	 */
	double applyAsDouble(long value);
}
